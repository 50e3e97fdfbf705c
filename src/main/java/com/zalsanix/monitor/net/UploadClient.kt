/*
 * Posts one clip's raw bytes to a tablet over HTTP and turns every outcome into a Result instead
 * of throwing. upload checks the base URL, builds the query string, and streams the body with a
 * fixed length. On a 2xx reply it parses the JSON body; on any other status it reads the error
 * stream. Exceptions from any step are turned into a readable message by describe. Callers read
 * ok, code and the derived flags on Result to choose what to do next.
 */
package com.zalsanix.monitor.net

import android.util.Log
import org.json.JSONObject
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * 上传器：把一条片段推给平板。
 *
 * 协议：
 *   POST /upload/{matchId}/{court}/{cam}?seq=&ts=&dur=1&kf=1[&self=]
 *   Header：Content-Type: application/octet-stream
 *   Body  ：片段原始字节
 * 返回(JSON)：{"code":..,"recv":实收字节,"takenBy":".."}
 *
 * 网络错误返回带原因的 [Result]，由调用方决定是重试/排队/告警。
 */
object UploadClient {

    private const val TAG = "UploadClient"

    /**
     * ok is true only for a 2xx reply. httpCode, code and recv are -1 when no usable reply
     * arrived.
     */
    data class Result(
        val ok: Boolean,
        val httpCode: Int,
        val code: Int,
        val recv: Int,
        val msg: String,
        val takenBy: String = "",
    ) {
        /**
         * Each flag also requires ok, so a failed request never counts as held, taken or waiting.
         */
        val heldByTablet get() = ok && code == 2
        val camTaken get() = ok && code == 4   // 该机位名额被另一台占了
        val waitAccept get() = ok && code == 7 // 等待平板接受
    }

    /** @param baseUrl 平板 baseUrl，如 http://192.168.1.9:8080 */
    fun upload(
        baseUrl: String,
        match: String,
        court: String,
        cam: Int,
        seq: Int,
        ts: Long,
        bytes: ByteArray,
        selfId: String = "",
    ): Result {
        // 未配置地址：不发请求
        if (baseUrl.isBlank() || !baseUrl.contains("://") || baseUrl.endsWith("://")) {
            return Result(false, -1, -1, -1, "未连接平板（地址为空）")
        }
        // selfId 为设备码，空则不带
        val url =
            "$baseUrl/upload/$match/$court/$cam?seq=$seq&ts=$ts&dur=1&kf=1" + (if (selfId.isEmpty()) "" else "&self=$selfId")
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            // Sends the body length up front and streams the bytes without buffering them. If the
            // number of bytes written differs, the write throws and the outer catch handles it.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            try {
                conn.outputStream.write(bytes)
                conn.outputStream.flush()
                val code = conn.responseCode
                if (code in 200..299) {
                    val body = try {
                        conn.inputStream.bufferedReader().readText()
                    } catch (_: Exception) {
                        ""
                    }
                    // A missing or non-JSON body still gives ok=true, with code 0, recv -1 and an
                    // empty takenBy.
                    val j = try {
                        JSONObject(body)
                    } catch (_: Exception) {
                        null
                    }
                    return Result(
                        true,
                        code,
                        j?.optInt("code", 0) ?: 0,
                        j?.optInt("recv", -1) ?: -1,
                        "",
                        j?.optString("takenBy", "") ?: "",
                    )
                } else {
                    val err = try {
                        // errorStream may be null, which leaves the detail empty. Only the first
                        // 80 characters of the detail go into msg.
                        conn.errorStream?.bufferedReader()?.readText() ?: ""
                    } catch (_: Exception) {
                        ""
                    }
                    return Result(false, code, -1, -1, "平板返回 $code ${err.take(80)}")
                }
            } finally {
                // Runs on both return paths, and also when the write or the read throws.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "upload fail: ${e.message}")
            return Result(false, -1, -1, -1, describe(e))
        }
    }

    /**
     * Exception types are checked before the message text. For example, a ConnectException is
     * reported as a connection failure even if its message mentions cleartext.
     */
    private fun describe(e: Exception): String {
        val m = e.message ?: ""
        return when {
            e is SocketTimeoutException -> "超时（平板无响应，检查是否同网段/平板在运行）"
            e is ConnectException -> "连不上平板（IP 变了/平板未监听 8080）"
            e is UnknownHostException -> "地址无效"
            m.contains("Cleartext") -> "明文 HTTP 被系统拦截"
            else -> "${e.javaClass.simpleName}: ${m.take(80)}"
        }
    }
}
