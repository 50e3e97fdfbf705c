/*
 * Fetches a tournament's court numbers and name from the referee server with an HTTP GET, turning
 * every failure into null instead of an exception. fetchCourts builds the query URL from
 * refereeBaseUrl, reads the whole response body, and parses the JSON into a CourtsResult.
 */
package com.zalsanix.monitor.net

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 拉取本赛事 code 的所有场次编号.
 *
 * API: GET /api/courts?code=...
 *   → { ok, courts: [91,8,16], tournament: {name} }
 */
object CourtsClient {
    private const val TAG = "CourtsClient"
    /**
     * This is mutable so callers can point it at another server before fetching. The path is
     * appended directly, so it must not end with a slash.
     */
    var refereeBaseUrl: String = "http://203.0.113.10:6003"

    data class CourtsResult(val name: String, val courts: List<Int>)

    /** 拉取指定 code 的 courts 列表; code 为空/服务端返回非 ok/网络失败/解析失败返回 null. */
    fun fetchCourts(code: String): CourtsResult? {
        if (code.isEmpty()) return null
        return try {
            val url = URL("$refereeBaseUrl/api/courts?code=${URLEncoder.encode(code, "UTF-8")}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000; readTimeout = 5000
            }
            // The connection is closed even when reading throws. A non-2xx response makes
            // inputStream throw, which the outer catch turns into null.
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val root = JSONObject(text)
            if (!root.optBoolean("ok", false)) {
                Log.w(TAG, "fetchCourts not ok: ${root.optString("error")}"); null
            } else {
                val name = root.optJSONObject("tournament")?.optString("name").orEmpty()
                val arr: JSONArray = root.optJSONArray("courts") ?: JSONArray()
                // 只保留正数场次, 去重后升序
                val list = (0 until arr.length()).map { arr.optInt(it) }.filter { it > 0 }.distinct().sorted()
                CourtsResult(name, list)
            }
        } catch (e: Exception) { Log.w(TAG, "fetchCourts fail: ${e.message}"); null }
    }
}
