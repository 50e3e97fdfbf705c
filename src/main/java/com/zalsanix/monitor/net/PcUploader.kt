/*
 * Listens on the local network for UDP JSON announcements from PCs, and uploads a file to a chosen
 * PC as a multipart/form-data POST. Discovery and upload are independent blocking calls, so
 * callers keep them off the main thread. Upload lays out the request body twice. multipartLength
 * first sums the byte size of every part, then the writer emits exactly those parts. This lets
 * HttpURLConnection send a fixed Content-Length while streaming the file instead of buffering it.
 */
package com.zalsanix.monitor.net

import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL

/** 把文件以 multipart 投到 PC 端。Content-Length 精确预算、定长流式(避免大文件 OOM)。 */
object PcUploader {
    private const val TAG = "PcUploader"
    private const val CONNECT_TIMEOUT = 5_000
    private const val READ_TIMEOUT = 30_000
    private const val MAX_RETRY = 3
    private const val DISCOVERY_PORT = 6091

    /**
     * On success, path holds the path the server reported and msg is empty. On failure, msg holds
     * the last error seen.
     */
    data class Result(val ok: Boolean, val path: String, val msg: String)
    /** 局域网发现到的电脑;name 来自电脑广播,没有则空 */
    data class Pc(val url: String, val name: String, val port: Int)

    /**
     * 局域网发现电脑端:只收不广播。
     * 绑 UDP [DISCOVERY_PORT] 收探活包,持续 [scanMs](默认 4s)收集,按 url 去重返回。
     * 阻塞调用,调用方放后台线程。
     */
    @Throws(SocketException::class)
    fun discover(scanMs: Long = 4_000): List<Pc> {
        /**
         * Insertion order keeps PCs in the order they were first heard.
         */
        val found = LinkedHashMap<String, Pc>() // url → Pc,去重
        // Address reuse is set before binding, where it applies.
        val sock = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(DISCOVERY_PORT)) }
        try {
            // Because of this timeout, the scan can run up to one timeout past the deadline: a
            // scanMs of 4000 ends within about 4.4 s.
            sock.soTimeout = 400 // 短超时轮询,方便按 scanMs 截止
            try {
                sock.broadcast = true
            } catch (_: Throwable) {} // 开广播,失败忽略(SO_REUSEADDR 已在绑定前开)
            val buf = ByteArray(2048)
            val deadline = System.currentTimeMillis() + scanMs
            while (System.currentTimeMillis() < deadline) {
                try {
                    val p = DatagramPacket(buf, buf.size)
                    sock.receive(p)
                    // A packet that is not JSON becomes null and then an empty url, so it is
                    // skipped instead of ending the scan.
                    val obj = try { JSONObject(String(p.data, 0, p.length, Charsets.UTF_8)) } catch (_: Exception) { null }
                    val url = obj?.optString("url", "")?.trim().orEmpty()
                    if (url.isEmpty() || found.containsKey(url)) continue
                    val name = obj?.optString("name", "")?.trim().orEmpty()
                    // Only the url string is the dedup key, so one host announcing two different
                    // urls yields two entries.
                    val port = obj?.optInt("port", 6090) ?: 6090
                    found[url] = Pc(url, name, port)
                } catch (_: SocketTimeoutException) {
                    // 这 400ms 没包,继续等到 deadline
                } catch (e: Exception) {
                    // Any error other than a timeout stops listening early, but the PCs collected
                    // so far are still returned.
                    Log.w(TAG, "discover fail: ${e.message}")
                    break
                }
            }
        } finally {
            try { sock.close() } catch (_: Throwable) {}
        }
        return found.values.toList()
    }

    /** 上传文件到 PC 的 /api/upload;失败(含 HTTP 非 2xx、服务端拒收)最多尝试 MAX_RETRY 次。 */
    fun upload(pcBaseUrl: String, file: File, rel: String, kind: String, mime: String): Result {
        val base = pcBaseUrl.trim().trimEnd('/')
        if (base.isEmpty() || !base.startsWith("http")) return Result(false, "", "未配置电脑地址")
        // One boundary serves every attempt. The header, the body and the length sum must all use
        // the same value.
        val boundary = "----bisaimon" + System.currentTimeMillis()
        var lastErr = ""
        repeat(MAX_RETRY) { attempt ->
            val url = URL("$base/api/upload")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            // 精确算 multipart 总长 → 定长流式传输,避免大文件 OOM
            val fields = mapOf(
                "rel" to rel,
                "filename" to file.name,
                "kind" to kind,
            )
            // Every write below must be mirrored in multipartLength. If one side adds a byte the
            // other lacks, the written count differs from the declared length and the attempt
            // fails.
            val totalLen = multipartLength(file, fields, boundary, mime)
            conn.setFixedLengthStreamingMode(totalLen)
            try {
                conn.outputStream.use { out ->
                    val crlf = "\r\n".toByteArray()
                    // Kotlin's toByteArray defaults to UTF-8, the same encoding u() counts in
                    // multipartLength.
                    fun writeUtf8(s: String) { out.write(s.toByteArray()) }

                    fields.forEach { (k, v) ->
                        writeUtf8("--$boundary\r\n")
                        writeUtf8("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
                        writeUtf8(v)
                        out.write(crlf)
                    }
                    writeUtf8("--$boundary\r\n")
                    writeUtf8("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                    writeUtf8("Content-Type: $mime\r\n\r\n")
                    FileInputStream(file).use { it.copyTo(out) } // 流式写文件体
                    out.write(crlf)
                    writeUtf8("--$boundary--\r\n")
                    out.flush()
                }

                val code = conn.responseCode
                // For error statuses, inputStream throws, so the body is read from errorStream
                // instead.
                val body = try { conn.inputStream.bufferedReader().readText() }
                           catch (_: Exception) { conn.errorStream?.bufferedReader()?.readText().orEmpty() }
                // A non-2xx status, a 2xx body without ok:true, and an exception all fall through
                // to the retry delay below.
                if (code !in 200..299) {
                    lastErr = "HTTP $code" // 重试
                } else {
                    val obj = try { JSONObject(body) } catch (_: Exception) { null }
                    if (obj?.optBoolean("ok", false) == true) {
                        // repeat is inline, so this return leaves upload itself on the first
                        // success.
                        return Result(true, obj.optString("path", ""), "")
                    }
                    // Uses the server's error text, or a fixed message when it is absent or blank.
                    lastErr = obj?.optString("error", "").orEmpty().ifBlank { "服务端拒收" } // 重试
                }
            } catch (e: Exception) {
                lastErr = e.message ?: e.javaClass.simpleName
                // 重试
            } finally {
                conn.disconnect()
            }
            // Delays grow linearly: 1 s after the first failure, 2 s after the second, and none
            // after the last.
            if (attempt < MAX_RETRY - 1) {
                try { Thread.sleep(1000L * (attempt + 1)) } catch (_: InterruptedException) {}
            }
        }
        // Reached only after every attempt failed, carrying the final attempt's error.
        return Result(false, "", lastErr)
    }

    /** 精确预算 multipart 总长(字段 name/value + 文件块头 + 文件长 + 尾)以便定长流式传输 */
    private fun multipartLength(file: File, fields: Map<String, String>,
                                boundary: String, mime: String): Long {
        // Counts bytes rather than characters, so a two-character Chinese value adds 6, matching
        // what the writer sends.
        fun u(s: String) = s.toByteArray().size.toLong()
        var total = 0L
        fields.forEach { (k, v) ->
            total += u("--$boundary\r\n")
            total += u("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
            total += u(v)
            total += 2L // CRLF
        }
        total += u("--$boundary\r\n")
        total += u("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
        total += u("Content-Type: $mime\r\n\r\n")
        total += file.length()
        // This is the CRLF that the writer emits after the file body.
        total += 2L
        total += u("--$boundary--\r\n")
        return total
    }
}
