/*
 * Sends a JSON object as a UTF-8 POST body and reports the HTTP status, optionally with the
 * response text. postJson takes only the status from postJsonBody, which streams the payload,
 * reads the reply and disconnects in finally. Any exception, including no network, becomes (-1,
 * message).
 */
package com.zalsanix.monitor.net

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 原生 POST JSON。返回 HTTP 状态码；失败 / 无网返回 -1。 */
object HttpUtil {

    fun postJson(url: String, body: JSONObject): Int = postJsonBody(url, body).first

    /** 同 postJson，但把响应 body 一并返回。
     *  失败返回 (-1, 异常信息或 "")。 */
    fun postJsonBody(url: String, body: JSONObject): Pair<Int, String> {
        return try {
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                // The fixed length is the UTF-8 byte count, not the string length, so multibyte
                // characters keep the declared size exact.
                setFixedLengthStreamingMode(payload.size)
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                conn.outputStream.write(payload)
                val code = conn.responseCode
                // Non-2xx replies make inputStream throw, so the text is empty while the status
                // code is kept.
                val resp = try { conn.inputStream.bufferedReader().readText() } catch (_: Exception) { "" }
                code to resp
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.w("HttpUtil", "postJson fail ${e.message}")
            -1 to (e.message ?: "")
        }
    }
}
