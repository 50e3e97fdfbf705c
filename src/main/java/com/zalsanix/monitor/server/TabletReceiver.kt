/*
 * Runs a small HTTP/1.1 server for tablets, handling one request per connection. start() binds the
 * port on the caller's thread, then an accept thread starts one thread per connection, and each
 * runs serve(). serve() parses the request line, headers and body, then dispatches on method and
 * path segments. Uploads pass the accepting gate and the camera-claim check before they reach
 * onFragment, while /connect and /ping register or renew exclusive camera claims through tryClaim.
 * Counters and the claim map are shared by all connection threads, so they use atomics, a
 * concurrent map and a synchronized claim method.
 */
package com.zalsanix.monitor.server

import com.zalsanix.monitor.util.TimeSync
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 平板「接收器」：在本机端口上提供一个极简 HTTP 服务，接收平板的上传与探测。
 *
 * - POST /upload/{比赛}/{场地}/{机位}：body 交给 onFragment。
 * - POST /connect           ：JSON body，注册摄像头占用并回调 onTerminal。
 * - GET/POST /ping?self=<id>&name=<名> ：探测在线；带 self 与摄像头号即注册摄像头占用，并回占用名单与被拒的摄像头号。
 * - 其余请求一律回 404。
 */
class TabletReceiver(
    private val onFragment: (match: String, court: String, cam: Int, body: ByteArray, tsMs: Long) -> Unit,
    private val onTerminal: (name: String, ip: String, cam: Int, match: String, court: String) -> Unit,
    private val port: Int,
    /** 可选：把扩展状态并入 /ping 回包。 */
    private val statusProvider: (() -> JSONObject?)? = null,
    /** 门闸：true=正常处理；false=暂停处理（上传回 code 2「server-hold」）。默认恒 true（无门闸）。 */
    private val accepting: () -> Boolean = { true }
) {
    // Lets start() return early when the server is already running, and ends the accept loop;
    // stop() clears it before closing the socket so the loop can tell shutdown from a transient
    // error.
    private val running = AtomicBoolean(false)
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var acceptThread: Thread? = null
    @Volatile var listening = false
        private set
    // Incremented for each upload request before the gate and claim checks, so held and cam-taken
    // uploads are counted too; resetCounters zeroes this and heldCount but not routeErrCount.
    private val recvCount = AtomicInteger(0)
    private val heldCount = AtomicInteger(0)    // 门闸关闭时被暂拒的上传数
    // 路由层异常计数：onFragment 抛出的异常被捕获计数，经 /ping 的 recvErr/recvErrMsg 上报，请求照常回复。
    private val routeErrCount = AtomicInteger(0)
    // Only the latest failure is kept, formatted as simple class name plus message, and each new
    // one overwrites it.
    @Volatile private var lastRouteErr = ""
    private fun now() = System.currentTimeMillis()

    // ===== 一键定位：摄像头「排他绑定」注册表 =====
    // 某 cam 一旦被某设备绑定，有效期内仅该设备可续期/上传；他者同 cam 一律拒（不覆盖）。
    data class CamClaim(val ownerId: String, val ownerName: String, val lastSeen: Long)
    // Keyed by cam number; entries are never removed, and an expired one fails claimFresh until
    // the next tryClaim overwrites it.
    private val camClaims = ConcurrentHashMap<Int, CamClaim>()
    private val CLAIM_TTL_MS = 15_000L   // 摄像头绑定有效期，期间未续期即视为过期
    // A null claim is never fresh. A claim last seen at t=1000 is fresh through t=15999 and
    // expired from t=16000, because the comparison is strict.
    private fun claimFresh(c: CamClaim?) = c != null && now() - c.lastSeen < CLAIM_TTL_MS
    /** 抢占/续期：同机或过期则归我；已被他者有效占用则**仅拒不覆盖**。返回占用者（拒）；归我或 cam 不在 1..4 返回 null。 */
    @Synchronized private fun tryClaim(cam: Int, selfId: String, name: String): CamClaim? {
        // Out-of-range cams and blank ids return null, the same result as a successful claim, so
        // callers cannot tell a claim from an ignored request.
        if (cam !in 1..4 || selfId.isBlank()) return null
        val c = camClaims[cam]
        if (claimFresh(c) && c!!.ownerId != selfId) return c
        // Reached when the cam is free, expired or already held by selfId; the new entry refreshes
        // lastSeen and replaces the stored name.
        camClaims[cam] = CamClaim(selfId, name, now())
        return null
    }
    /** 仅查：该 cam 是否已被**他者**有效占用（返回占用者）。 */
    private fun takenByOther(cam: Int, selfId: String): CamClaim? {
        // Does no range check, so cam 7 simply finds no claim. An empty selfId never matches an
        // owner, because tryClaim refuses blank ids, so any fresh claim blocks it.
        val c = camClaims[cam]
        return if (claimFresh(c) && c!!.ownerId != selfId) c else null
    }

    // Only values are URL-decoded, keys are kept raw. A repeated key keeps its last value, and a
    // bare key such as "a" maps to "". A malformed percent escape throws into serve's catch, and
    // the connection closes with no reply.
    private fun parseQuery(query: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val eqPos = pair.indexOf('=')
            val k = if (eqPos >= 0) pair.substring(0, eqPos) else pair
            val v = if (eqPos >= 0) URLDecoder.decode(pair.substring(eqPos + 1), "UTF-8") else ""
            result[k] = v
        }
        return result
    }

    fun receivedCount() = recvCount.get()
    fun resetCounters() { recvCount.set(0); heldCount.set(0) }

    fun start() {
        if (running.get()) return
        running.set(true)
        // Bound here, before start() returns, so the caller can read listening right away.
        try {
            // If the bind fails, for example because the port is taken, running is reset,
            // listening stays false and the exception is dropped.
            serverSocket = ServerSocket(port)
            listening = true
        } catch (e: Exception) {
            running.set(false)
            listening = false
            return
        }
        acceptThread = Thread({
            while (running.get()) {
                try {
                    // A null serverSocket after stop() ends the loop.
                    val s = serverSocket?.accept() ?: break
                    Thread({ handle(s) }, "TabletReceiver-Conn").start()
                } catch (e: SocketException) {
                    // After stop() closes the socket, accept throws and the loop exits; while
                    // still running, any error is ignored and accept is retried.
                    if (!running.get()) break
                } catch (e: Exception) {
                    if (!running.get()) break
                }
            }
        }, "TabletReceiver-Accept").apply { isDaemon = true; start() }
    }

    fun stop() {
        running.set(false)
        listening = false
        try { serverSocket?.close() } catch (e: Exception) {}
        serverSocket = null
        acceptThread = null
    }

    /** 一个连接只处理 1 个请求（Connection: close），处理完即关闭 socket。 */
    private fun handle(sock: Socket) { try { serve(sock) } finally { try { sock.close() } catch (e2: Exception) {} } }
    private fun serve(sock: Socket) {
        try {
            // A client silent for 20 s triggers a read timeout that the outer catch swallows, so
            // the connection closes with no response.
            sock.soTimeout = 20000
            val input = sock.getInputStream()
            val output = sock.getOutputStream()

            val reqLine = readLine(input) ?: run { sock.close(); return }
            val parts = reqLine.split(" ")
            // A request line such as "GET" alone gets 400; the protocol version is never checked.
            if (parts.size < 2) { send(output, 400, "{\"code\":1,\"msg\":\"bad request\"}"); return }
            val method = parts[0]
            val target = parts[1]

            val headers = LinkedHashMap<String, String>()
            while (true) {
                val l = readLine(input) ?: break
                if (l.isEmpty()) break
                val ci = l.indexOf(':')
                // Names are lowercased so lookups use lowercase keys. A repeated header keeps its
                // last value, and lines with no colon or a leading colon are skipped.
                if (ci > 0) headers[l.substring(0, ci).trim().lowercase()] = l.substring(ci + 1).trim()
            }
            // Expect: 100-continue → 先回 100 Continue，客户端收到后才发送请求体。
            headers["expect"]?.let {
                if (it.equals("100-continue", true)) {
                    output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()); output.flush()
                }
            }

            val qi = target.indexOf('?')
            val path = if (qi >= 0) target.substring(0, qi) else target
            val query = if (qi >= 0) target.substring(qi + 1) else ""
            // "/upload/m/c/2/" trims to [upload, m, c, 2]; "/" becomes [""], which matches no
            // route and gets 404.
            val segs = path.trim('/').split("/")

            // POST /upload/{match}/{court}/{cam}
            if (method.equals("POST", true) && segs.size >= 4 && segs[0] == "upload") {
                val match = segs[1]
                val court = segs[2]
                // A non-numeric cam segment falls back to 1.
                val cam = segs[3].toIntOrNull() ?: 1
                // ts is parsed raw; if it is missing or not numeric, the server clock is used
                // instead.
                val ts = parseLong(query, "ts") ?: System.currentTimeMillis()
                val self = parseQuery(query)["self"] ?: ""
                // The body is read before the gate and claim checks, so every reply follows a
                // fully consumed request.
                val body = readBody(input, headers)
                val recv = recvCount.incrementAndGet()
                // 【门闸·暂停接收】false 时不回调 onFragment，回 code 2
                if (!accepting()) {
                    heldCount.incrementAndGet()
                    send(output, 200, "{\"code\":2,\"recv\":$recv,\"held\":${heldCount.get()},\"msg\":\"server-hold\"}"); return
                }
                // 【摄像头排他】该 cam 已被**他者**占用 → 拒收，回 code 4 与占用者名
                takenByOther(cam, self)?.let {
                    // Answers with code 4 here, while the same conflict on /connect answers with
                    // code 3.
                    send(output, 200, "{\"code\":4,\"recv\":$recv,\"msg\":\"cam-taken\",\"takenBy\":${JSONObject.quote(camClaims[cam]?.ownerName ?: "")}}"); return
                }
                // Catches Throwable, Errors included; the client still gets code 0 with the body
                // size.
                try { onFragment(match, court, cam, body, ts) } catch (e: Throwable) {
                    routeErrCount.incrementAndGet(); lastRouteErr = "${e.javaClass.simpleName}: ${e.message}"  // 路由异常只计数，请求照常回复
                }
                send(output, 200, "{\"code\":0,\"recv\":$recv,\"bytes\":${body.size}}")
                return
            }

            // POST /connect  body 为 JSON：按 self/name 注册摄像头占用，并回调 onTerminal。
            if (method.equals("POST", true) && segs.size == 1 && segs[0] == "connect") {
                val body = readBody(input, headers)
                var conflictName: String? = null
                try {
                    val obj = JSONObject(String(body, Charsets.UTF_8))
                    val self = obj.optString("self", ""); val cam = obj.optInt("cam", 1); val nm = obj.optString("name", "")
                    // A missing cam defaults to 1, and an out-of-range cam never conflicts. On a
                    // conflict, onTerminal is still called.
                    if (self.isNotEmpty()) tryClaim(cam, self, nm)?.let { conflictName = it.ownerName }  // 冲突时仍回调 onTerminal
                    // Invalid JSON throws above and skips onTerminal, and conflictName stays null,
                    // so the reply is code 0. Exceptions thrown by onTerminal are swallowed the
                    // same way.
                    onTerminal(nm, obj.optString("ip", ""), cam, obj.optString("match", ""), obj.optString("court", ""))
                } catch (e: Exception) {
                    // 非法 JSON 也回 code 0
                }
                if (conflictName != null) send(output, 200, "{\"code\":3,\"msg\":\"cam-taken\",\"takenBy\":${JSONObject.quote(conflictName ?: "")}}")
                else send(output, 200, "{\"code\":0,\"recv\":${recvCount.get()}}")
                return
            }

            // GET 或 POST /ping  一键定位探测/摄像头注册：带 self+name+摄像头号 即绑定摄像头（无则仅探测）。
            // 回 code:0 + 在线状态 + 他者的摄像头占用（taken）+ 本机被拒的摄像头号（denied）。
            if ((method.equals("GET", true) || method.equals("POST", true)) && segs.size == 1 && segs[0] == "ping") {
                val qp = parseQuery(query)
                val self = qp["self"] ?: ""
                // A missing or non-numeric cam becomes 0, which makes this a probe only, with no
                // claim.
                val ownCam = (qp["cam"] ?: "").toIntOrNull() ?: 0
                val nm = qp["name"] ?: ""
                var deniedSelf = 0
                // 注册/续期：排他绑定（已被他者占 → 拒，不覆盖）
                if (self.isNotEmpty() && ownCam in 1..4) {
                    // denied carries the refused cam number; 0 means nothing was refused.
                    if (tryClaim(ownCam, self, nm) != null) { deniedSelf = ownCam }  // 拒绑 → 回 denied
                }
                // 摄像头占用名单：仅有效期内、且排除自己
                val takenObj = JSONObject()
                // The caller's own claims are left out; with an empty self, every fresh claim is
                // listed.
                for ((c, cl) in camClaims) {
                    if (claimFresh(cl) && cl.ownerId != self) takenObj.put(c.toString(), cl.ownerName)
                }
                val o = JSONObject()
                o.put("code", 0); o.put("ts", TimeSync.now()); o.put("recv", recvCount.get()); o.put("listening", listening)
                o.put("raw_ts", System.currentTimeMillis()); o.put("offset", TimeSync.offsetMs)
                o.put("recvErr", routeErrCount.get()); o.put("recvErrMsg", lastRouteErr)
                o.put("accepting", accepting()); o.put("held", heldCount.get())  // 门闸：是否接收中 + 暂拒计数
                o.put("taken", takenObj); o.put("denied", deniedSelf)            // 排他：他者占用名单 + 本机被拒的摄像头号
                // Provider keys are written after the built-in fields, so a same-named key such as
                // code overwrites them. Provider exceptions are ignored and the reply is still
                // sent.
                try { statusProvider?.invoke()?.let { e -> e.keys().forEach { k -> o.put(k, e.get(k)) } } } catch (e: Exception) {}
                send(output, 200, o.toString())
                return
            }

            // 其余请求一律 404
            send(output, 404, "{\"code\":1,\"msg\":\"not found\"}")
        } catch (e: Exception) {
        } finally {
            try { sock.close() } catch (e: Exception) {}
        }
    }

    private fun readBody(input: InputStream, headers: Map<String, String>): ByteArray {
        // Content-Length takes priority over chunked encoding; a non-numeric value falls through
        // to the transfer-encoding check. A stream that ends early yields a shorter body without
        // any error.
        val len = headers["content-length"]?.toIntOrNull()
        if (len != null) {
            if (len <= 0) return ByteArray(0)
            val out = ByteArrayOutputStream()
            readUpTo(input, len, out)
            return out.toByteArray()
        }
        val te = headers["transfer-encoding"]?.lowercase() ?: ""
        if (te.contains("chunked")) return readChunked(input)
        val bos = ByteArrayOutputStream()
        val tmp = ByteArray(8192)
        // With no length and no chunking, the body is read until the peer closes its side. A
        // client that keeps the connection open blocks here until the 20 s timeout drops the
        // request.
        while (true) { val r = input.read(tmp); if (r <= 0) break; bos.write(tmp, 0, r) }
        return bos.toByteArray()
    }

    private fun readChunked(input: InputStream): ByteArray {
        val bos = ByteArrayOutputStream()
        while (true) {
            val sizeLine = readLine(input) ?: break
            // The size is hex, and extensions after ';' are dropped, so "1a;x=y" reads 26 bytes.
            // An unparsable size stops reading, and size 0 ends the chunks.
            val size = sizeLine.trim().substringBefore(';').toIntOrNull(16) ?: break
            if (size <= 0) break
            readUpTo(input, size, bos)
            readLine(input) // consume trailing CRLF
        }
        // Skips trailer headers up to the blank line that ends the message.
        while (true) { val l = readLine(input) ?: break; if (l.isEmpty()) break }
        return bos.toByteArray()
    }

    /** 按实际到达的数据分块读取至多 len 字节写入 out，返回实际读到的字节数。 */
    private fun readUpTo(input: InputStream, len: Int, out: ByteArrayOutputStream): Int {
        val tmp = ByteArray(minOf(len, 8192))
        var off = 0
        while (off < len) {
            // Asks for no more than the bytes still missing, so data after the body stays unread.
            val r = input.read(tmp, 0, minOf(tmp.size, len - off))
            if (r < 0) break
            out.write(tmp, 0, r)
            off += r
        }
        return off
    }

    // Unlike parseQuery, the first matching key wins and the value is not URL-decoded.
    private fun parseLong(query: String, key: String): Long? {
        for (pair in query.split('&')) {
            val p = pair.indexOf('=')
            val k = if (p >= 0) pair.substring(0, p) else pair
            if (k == key) {
                val v = if (p >= 0) pair.substring(p + 1) else ""
                return v.toLongOrNull()
            }
        }
        return null
    }

    // Accepts CRLF or a bare LF as the line end; a CR followed by any other byte is kept in the
    // text. Each byte becomes one char, so non-ASCII bytes in headers are not decoded as UTF-8.
    // Returns null only when the stream ends before any byte; a blank line returns "", which ends
    // the header block.
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        var c = -1
        while (true) {
            c = input.read()
            if (c == -1) break
            if (c == '\r'.code) {
                val n = input.read()
                if (n == '\n'.code || n == -1) break
                sb.append('\r'); sb.append(n.toChar())
            } else if (c == '\n'.code) {
                break
            } else {
                sb.append(c.toChar())
            }
        }
        if (c == -1 && sb.isEmpty()) return null
        return sb.toString()
    }

    private fun send(output: OutputStream, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Only 200, 400 and 404 are passed in; any other code would get an empty reason phrase.
        val status = when (code) { 200 -> "OK"; 400 -> "Bad Request"; 404 -> "Not Found"; else -> "" }
        val resp = "HTTP/1.1 $code $status\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n"
        output.write(resp.toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }
}
