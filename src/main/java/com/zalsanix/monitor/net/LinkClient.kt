/*
 * Probes a tablet over HTTP with a GET to /ping, optionally tagged with this device's id, camera
 * and name, and wraps the outcome in a Pong. ping builds the query, stamps local wall-clock
 * milliseconds before and after the request, and parses the reply body as JSON. Any failure is
 * caught and logged, and it returns a Pong with ok false and null json. Pong's properties read
 * fields from that JSON on each access with fixed defaults, so a failed probe gives the same
 * values as a missing field, except gate, which becomes "" instead of "none".
 */
package com.zalsanix.monitor.net

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 平板 HTTP 客户端。/ping 是平板的健康探测端点。*/
object LinkClient {
    data class Pong(
        val ok: Boolean,
        val json: JSONObject?,
        val t0: Long,          // 请求发出时本机毫秒时间
        val t1: Long,          // 响应到达
        val msg: String
    ) {
        /**
         * Round trip in local millis, or -1 on failure; e.g. t0=1000, t1=1085 gives 85.
         */
        val rttMs: Long get() = if (ok) t1 - t0 else -1
        val serverTs: Long get() = json?.optLong("ts", 0) ?: 0
        val recv: Int get() = json?.optInt("recv", -1) ?: -1
        val tabletMatch: String get() = json?.optString("match", "") ?: ""
        val tabletCourt: String get() = json?.optString("court", "") ?: ""
        val tabletCams: String get() = json?.optString("cams", "") ?: ""
        val routeErr: String get() = json?.optString("routeErr", "") ?: ""
        val recvErr: String get() = json?.optString("recvErrMsg", "") ?: ""
        val accepting: Boolean get() = json?.optBoolean("accepting", true) ?: true
        val held: Int get() = json?.optInt("held", 0) ?: 0

        /** 本机是否已在平板被批准上画面(未返回该字段时为 true) */
        val approved: Boolean get() = json?.optBoolean("approved", true) ?: true

        /** 平板是否要求批准(未返回该字段时为 false) */
        val needApproval: Boolean get() = json?.optBoolean("needApproval", false) ?: false

        /** 平板配置的登录门槛;未返回该字段时为 "none",无响应内容时为 "" */
        val gate: String get() = json?.optString("gate", "none") ?: ""

        /** 平板 RTSP 槽位总数,平板未报时返 -1 */
        fun getCamCount(): Int = json?.optInt("camCount", -1) ?: -1

        /** cam → takenBy(仅保留数字键) */
        fun getTakenBy(): Map<Int, String> {
            // With no response or no "taken" object this yields an empty map; key "2" maps to cam
            // 2, and non-numeric keys are skipped.
            val o = json?.optJSONObject("taken") ?: return emptyMap()
            val m = mutableMapOf<Int, String>()
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                k.toIntOrNull()?.let { cam -> m[cam] = o.optString(k) }
            }
            return m
        }

        /** 被拒的 cam(0 = 无拦截) */
        fun getDeniedCam(): Int = json?.optInt("denied", 0) ?: 0

        /** 网通且平板未报路由错误和接收错误 */
        val healthy: Boolean get() = ok && routeErr.isEmpty() && recvErr.isEmpty()
    }

    fun ping(
        baseUrl: String,
        timeoutMs: Int = 4000,
        selfId: String = "",
        selfCam: Int = 0,
        selfName: String = ""
    ): Pong {
        if (baseUrl.isBlank() || baseUrl.endsWith("://")) {
            return Pong(false, null, -1, -1, "未连接平板")
        }
        // 带上本机身份(可选),无身份时为不带参数的 /ping
        val q = mutableListOf<String>()
        if (selfId.isNotEmpty()) q += "self=${enc(selfId)}"
        if (selfCam > 0) q += "cam=$selfCam"
        if (selfName.isNotEmpty()) q += "name=${enc(selfName)}"
        // E.g. selfId "a b" and selfCam 2 give "/ping?self=a+b&cam=2", since URLEncoder turns
        // spaces into "+".
        val url = if (q.isEmpty()) "$baseUrl/ping" else "$baseUrl/ping?${q.joinToString("&")}"
        val t0 = System.currentTimeMillis()
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "GET"
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            try {
                val body = c.inputStream.bufferedReader().readText()
                val t1 = System.currentTimeMillis()
                // A body that is not a JSON object makes JSONObject throw into the catch below, so
                // ok is true only for parseable replies.
                Pong(true, JSONObject(body), t0, t1, "")
            } finally { c.disconnect() }
        } catch (e: Exception) {
            Log.w("LinkClient", "ping fail $baseUrl: ${e.message}")
            // msg falls back to the exception class name when the exception has no message.
            Pong(false, null, t0, System.currentTimeMillis(), e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * On encoding failure the raw string is used unchanged.
     */
    private fun enc(s: String): String = try {
        java.net.URLEncoder.encode(s, "UTF-8")
    } catch (e: Exception) { s }

}
