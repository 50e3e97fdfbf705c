/*
 * Shared base of the outside-server stand-ins (referee, venues, registry, PC receiver, update
 * server): a small HTTP server on loopback with routes by method and path prefix, JSON replies,
 * the query and body of a request, and the distance between two coordinates.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
    constructor(status: Int, json: JSONObject) : this(status, json.toString().toByteArray())
}

class Request(val method: String, val path: String, val query: Map<String, String>,
              val headers: Map<String, String>, val body: ByteArray) {
    fun json(): JSONObject = JSONObject(String(body, Charsets.UTF_8))
    /** The path segments after the route's prefix, URL-decoded. */
    fun tail(prefix: String): List<String> =
        path.removePrefix(prefix).split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
}

abstract class StandInServer : AutoCloseable {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = ArrayList<Triple<String, String, (Request) -> Reply>>()

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    protected fun route(method: String, prefix: String, handler: (Request) -> Reply) {
        routes.add(Triple(method, prefix, handler))
    }

    open fun start(): StandInServer {
        http.createContext("/") { ex -> serve(ex) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, javaClass.simpleName).apply { isDaemon = true } }
        http.start()
        return this
    }

    override fun close() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val req = Request(ex.requestMethod, path, query, headers, ex.requestBody.readBytes())
            val handler = routes.firstOrNull { (m, p, _) -> m == ex.requestMethod && (path == p || path.startsWith("$p/")) }?.third
            handler?.invoke(req) ?: Reply(404, fail("no route ${ex.requestMethod} $path"))
        } catch (e: Exception) {
            Reply(500, fail("${e.javaClass.simpleName}: ${e.message}"))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    companion object {
        fun ok(build: JSONObject.() -> Unit = {}): JSONObject = JSONObject().put("ok", true).apply(build)
        fun fail(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)

        /** Great-circle distance in metres. */
        fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 2 * r * asin(sqrt(a))
        }

        fun loadData(file: File): JSONObject = JSONObject(file.readText())
    }
}
