/*
 * Sends a diagnostic snapshot to a server in one synchronous POST. The URL path is built from
 * device and match, with "android" and "nomatch" standing in for blank values. The JSON body holds
 * the reason, the raw device and match, the send time, the DiagLog header, the extra map as
 * context and the last 250 log lines. On a 2xx status it returns ok with the server-reported file
 * name. Otherwise it returns ok false with the HTTP status or the exception message, and every
 * exception is caught.
 */
package com.zalsanix.monitor.net

import android.util.Log
import com.zalsanix.monitor.util.DiagLog
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 诊断日志一键上传:POST 到服务器 /api/log/...,内容为头部/上下文/日志片段。*/
object LogUploader {
    data class Result(val ok: Boolean, val file: String, val msg: String)

    /** match/device 用于拼上传路径(空则 nomatch/android);reason=用户原始描述;
     *  extra=额外上下文键值。同步执行。*/
    fun upload(
        baseUrl: String, device: String, match: String,
        reason: String, extra: Map<String, String> = emptyMap()
    ): Result {
        if (baseUrl.isBlank()) return Result(false, "", "未配置服务器地址")
        val d = device.ifBlank { "android" }
        val m = match.ifBlank { "nomatch" }
        /**
         * E.g. device "" and match "A 1" give "/api/log/android/A+1", while the body still carries
         * the raw empty device.
         */
        val url = "$baseUrl/api/log/${enc(d)}/${enc(m)}"
        return try {
            val body = JSONObject().apply {
                put("reason", reason)
                put("device", device)
                put("match", match)
                put("sent_at", System.currentTimeMillis())
                put("header", DiagLog.header)
                put("context", JSONObject(extra))
                put("lines", JSONArray(DiagLog.tail(250)))
            }.toString().toByteArray(Charsets.UTF_8)
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 6000
            c.readTimeout = 6000
            c.doOutput = true
            // Fixed-length mode needs the exact byte count, so the body is encoded to bytes before
            // the connection is opened.
            c.setFixedLengthStreamingMode(body.size)
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            try {
                c.outputStream.write(body)
                c.outputStream.flush()
                val code = c.responseCode
                // Read errors, which can occur on error statuses, give an empty string, so the
                // status check below still runs.
                val resp = try { c.inputStream.bufferedReader().readText() } catch (_: Exception) { "" }
                if (code !in 200..299) return Result(false, "", "HTTP $code")
                // A missing "file" field or an unparseable reply gives "", and the call still
                // counts as success.
                val file = try { JSONObject(resp).optString("file", "") } catch (_: Exception) { "" }
                Result(true, file, "")
            } finally { c.disconnect() }
        } catch (e: Exception) {
            Log.w("LogUploader", "upload fail ${e.message}")
            Result(false, "", e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * On encoding failure this returns "android" whatever the input was.
     */
    private fun enc(s: String): String = try {
        java.net.URLEncoder.encode(s, "UTF-8")
    } catch (_: Exception) { "android" }
}
