/*
 * Talks to the registry over plain HTTP with JSON bodies: one lookup returns a match's server
 * endpoint, and two fire-and-forget POSTs announce a server and report camera status. Every call
 * builds its URL from the mutable baseUrl, so reassigning it redirects all later requests. Reads
 * go through getJson, which throws on any failure and leaves getServer to turn that into null.
 * Writes go through postJson, which logs and swallows errors, so callers never learn whether a
 * POST landed. Each call opens and disconnects its own connection, with 4-second connect and read
 * timeouts.
 */
package com.zalsanix.monitor.net

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * registry 客户端。
 *
 * - GET  /api/server/<match_code>          返回当前 server 入口（ip/port/online）
 * - POST /api/server/<match_code>          注册 server
 * - POST /api/cam/<match_code>/<court>/<n> cam 心跳
 *
 * 注意：用 Java HttpURLConnection，无第三方依赖。
 */
object RegistryClient {
    private const val TAG = "RegistryClient"
    /**
     * Read at each call rather than captured, so it can be changed at runtime.
     */
    var baseUrl: String = "http://203.0.113.10:6006"

    data class ServerEP(val ip: String, val port: Int, val online: Boolean)

    fun getServer(match: String): ServerEP? {
        return try {
            val obj = getJson("$baseUrl/api/server/$match")
            // A body without a "server" object yields null, the same as a failure; missing fields
            // inside it fall back to "", 0 and false through the opt getters.
            val s = obj.optJSONObject("server") ?: return null
            ServerEP(s.optString("ip"), s.optInt("port"), s.optBoolean("online"))
        } catch (e: Exception) {
            Log.w(TAG, "getServer fail: ${e.message}"); null
        }
    }

    fun registerServer(match: String, ip: String, port: Int, model: String) {
        postJson("$baseUrl/api/server/$match",
            mapOf("ip" to ip, "port" to port, "model" to model))
    }

    fun camHeartbeat(
        match: String, court: String, cam: Int,
        battery: Int?, recording: Boolean, resolution: String?, model: String?,
    ) {
        // Nullable values go in as they are and postJson drops them, so with battery = null and
        // model = null only recording and resolution are sent.
        postJson("$baseUrl/api/cam/$match/$court/$cam", mutableMapOf(
            "battery" to battery, "recording" to recording,
            "resolution" to resolution, "model" to model,
        ))
    }

    private fun getJson(u: String): JSONObject {
        val conn = URL(u).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"; conn.connectTimeout = 4000; conn.readTimeout = 4000
        try {
            // Reads the whole body as one JSON object; a non-object body or an error status throws
            // to getServer.
            return JSONObject(conn.inputStream.bufferedReader().readText())
        } finally { conn.disconnect() }
    }

    private fun postJson(u: String, body: Map<String, Any?>) {
        val conn = URL(u).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.connectTimeout = 4000; conn.readTimeout = 4000
        conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json")
        try {
            // null 值不发送，手动过滤
            val filtered = body.filterValues { it != null }
            // recording is a non-null Boolean, so the heartbeat body always carries it.
            val payload = JSONObject(filtered)
            conn.outputStream.write(payload.toString().toByteArray())
            conn.responseCode  // 触发请求
        } catch (e: Exception) {
            Log.w(TAG, "postJson fail: ${e.message}")
        } finally { conn.disconnect() }
    }
}
