/*
 * Queries two HTTP services for venues and live matches, and turns their JSON into Kotlin data
 * objects for the app. venuesNearby and venuesSearch build a GET URL, send it through the private
 * get helper, and map each object of the response's "venues" array into a Venue. discoverLive
 * instead posts a JSON body through HttpUtil.postJsonBody and flattens the nested venue,
 * tournament and matchup objects into one Live. The two base URLs are mutable shared state read at
 * call time, so changing them redirects later calls. Every call blocks on network I/O and turns
 * failures into an empty list or ok=false rather than throwing.
 */
package com.zalsanix.monitor.net

import android.util.Log
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 球馆查询与在场比赛发现客户端（POST 复用 HttpUtil）：
 *   - venuesNearby：按定位找附近球馆（默认 5000m）；
 *   - venuesSearch：按关键词搜球馆；
 *   - discoverLive：当前位置是否有比赛。
 * 离线/网络异常一律降级（返回空列表 / ok=false）。
 */
object FollowClient {

    private const val TAG = "FollowClient"

    // venuesNearby 使用的服务
    var venuesBaseUrl = "http://203.0.113.10:6002"
    // venuesSearch 与 discoverLive 使用的服务
    var refereeBaseUrl = "http://203.0.113.10:6003"

    /** 球馆信息；distM < 0 表示距离未知。 */
    data class Venue(
        val id: Int,
        val name: String,
        val address: String,
        val distM: Int,
        val lat: Double,
        val lng: Double,
        val liveCount: Int = 0,   // >0 = 该馆正有比赛
    ) {
        /**
         * Builds the display string from the name, a live marker when liveCount is positive, and a
         * distance suffix; for example distM 1500 gives "（1.5km）", 850 gives "（850m）", and a
         * negative distM drops the suffix entirely.
         */
        fun label(): String {
            val tag = if (liveCount > 0) " ·有比赛" else ""
            if (distM < 0) return "$name$tag"
            val d = if (distM >= 1000) "（${"%.1f".format(distM / 1000.0)}km）" else "（${distM}m）"
            return "$name$tag$d"
        }
    }

    /** 附近球馆。失败/网络异常返回空列表。 */
    fun venuesNearby(lat: Double, lng: Double, radiusM: Int = 5000): List<Venue> {
        // Every failure path returns this list, and at those points it is still empty.
        val out = mutableListOf<Venue>()
        try {
            // The coordinates are written with Double.toString, so 31.2 becomes "31.2". A
            // transport failure arrives here as code -1, which the range check below rejects.
            val (code, body) = get("$venuesBaseUrl/api/venues/nearby?lat=$lat&lng=$lng&radius=$radiusM")
            if (code !in 200..299) { Log.w(TAG, "venuesNearby http=$code"); return out }
            // A body that is not JSON throws in the JSONObject constructor and lands in the catch;
            // a body without a "venues" array yields an empty list.
            val arr = JSONObject(body).optJSONArray("venues") ?: return out
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped instead of aborting the whole list.
                val v = arr.optJSONObject(i) ?: continue
                // live_count is not read for this endpoint, so liveCount stays 0 and label never
                // shows the live marker for these results; a missing distance becomes -1.
                out.add(Venue(
                    id = v.optInt("id"),
                    name = v.optString("name"),
                    address = v.optString("address"),
                    distM = v.optInt("distance", -1),
                    lat = v.optDouble("lat", 0.0),
                    lng = v.optDouble("lng", 0.0),
                ))
            }
            Log.i(TAG, "venuesNearby ${out.size} 个球馆")
        } catch (e: Exception) {
            Log.w(TAG, "venuesNearby fail: ${e.message}")
        }
        return out
    }

    /**
     * 关键词搜球馆。
     *   onlyLive=true → 请求带 having=1，只看正有比赛的馆；
     *   onlyLive=false → 全部。可选给定经纬度一并上传。
     * 失败/网络异常返回空列表。
     */
    fun venuesSearch(
        q: String,
        onlyLive: Boolean = false,
        limit: Int = 50,
        lat: Double? = null,
        lng: Double? = null,
    ): List<Venue> {
        val out = mutableListOf<Venue>()
        try {
            // limit is always sent, and the other parameters are appended only when present; for
            // example q "ab c" with onlyLive true gives "?limit=50&q=ab+c&having=1".
            val sb = StringBuilder("$refereeBaseUrl/api/venues?limit=$limit")
            // A blank query adds no q parameter at all. A non-blank one is trimmed and
            // form-encoded so that spaces and non-ASCII characters survive in the query string.
            if (q.isNotBlank()) sb.append("&q=").append(encode(q.trim()))
            if (onlyLive) sb.append("&having=1")
            // The coordinates are sent only as a pair; giving just one of them omits both.
            if (lat != null && lng != null) sb.append("&lat=$lat&lng=$lng")
            val (code, body) = get(sb.toString())
            if (code !in 200..299) { Log.w(TAG, "venuesSearch http=$code"); return out }
            val arr = JSONObject(body).optJSONArray("venues") ?: return out
            for (i in 0 until arr.length()) {
                val v = arr.optJSONObject(i) ?: continue
                // Unlike venuesNearby, this reads live_count, so label can mark venues that have a
                // running match.
                out.add(Venue(
                    id = v.optInt("id"),
                    name = v.optString("name"),
                    address = v.optString("address"),
                    // distance 可能为 null，此时记为 -1
                    distM = if (v.isNull("distance")) -1 else v.optInt("distance", -1),
                    lat = v.optDouble("lat", 0.0),
                    lng = v.optDouble("lng", 0.0),
                    liveCount = v.optInt("live_count", 0),
                ))
            }
            Log.i(TAG, "venuesSearch q=\"$q\" onlyLive=$onlyLive → ${out.size} 个球馆")
        } catch (e: Exception) {
            Log.w(TAG, "venuesSearch fail: ${e.message}")
        }
        return out
    }

    /**
     * Uses URLEncoder with an explicit UTF-8 charset name; form encoding turns spaces into "+"
     * rather than "%20".
     */
    @Throws(UnsupportedEncodingException::class)
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** 在场 discover 结果。 */
    data class Live(
        val ok: Boolean,
        val venueName: String = "",
        val accessCode: String = "",
        val tournamentName: String = "",
        val matchupId: String = "",
        val matchNo: Int = 0,
        val court: Int = 0,
        val status: String = "",
        val courts: List<Int> = emptyList(),
        val err: String = "",
    )

    /** POST /api/recorder/discover。失败→ok=false。 */
    fun discoverLive(lat: Double, lng: Double, court: Int): Live {
        // Every outcome returns a Live. A non-2xx status, including -1 when the post itself
        // failed, gives ok=false with "HTTP <code>", and parsing exceptions fall to the catch.
        return try {
            val body = JSONObject().apply {
                put("lat", lat)
                put("lng", lng)
                // court is added only when positive, so 0 or a negative value sends just the
                // coordinates.
                if (court > 0) put("court", court)
            }
            val (code, resp) = HttpUtil.postJsonBody("$refereeBaseUrl/api/recorder/discover", body)
            if (code !in 200..299) {
                return Live(false, err = "HTTP $code")
            }
            val j = JSONObject(resp)
            val venue = j.optJSONObject("venue")
            val tmnt = j.optJSONObject("tournament")
            val matchup = j.optJSONObject("matchup")
            val courts = mutableListOf<Int>()
            // Array entries that are not numbers become 0 through optInt rather than being
            // skipped.
            j.optJSONArray("courts")?.let { a -> for (i in 0 until a.length()) courts.add(a.optInt(i)) }
            // ok comes from the body's own flag, not from the HTTP status, so a 200 reply without
            // ok:true still yields ok=false; missing nested objects leave their fields as empty
            // strings or 0.
            Live(
                ok = j.optBoolean("ok", false),
                venueName = venue?.optString("name").orEmpty(),
                accessCode = tmnt?.optString("access_code").orEmpty(),
                tournamentName = tmnt?.optString("name").orEmpty(),
                matchupId = matchup?.optString("id").orEmpty(),
                matchNo = matchup?.optInt("match_no", 0) ?: 0,
                court = matchup?.optInt("court", 0) ?: 0,
                status = matchup?.optString("status").orEmpty(),
                courts = courts,
                err = j.optString("error").orEmpty(),
            )
        } catch (e: Exception) {
            Log.w(TAG, "discoverLive fail: ${e.message}")
            // A null exception message falls back to a fixed network-error text.
            Live(false, err = e.message ?: "网络异常")
        }
    }

    /** GET 返回 (code, body)；失败 code=-1。 */
    private fun get(url: String): Pair<Int, String> {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 6000
            }
            val code = conn.responseCode
            // For error statuses, inputStream throws, so the body becomes empty while code still
            // carries the status; both timeouts are 6 seconds.
            val body = try { conn.inputStream.bufferedReader().readText() } catch (_: Exception) { "" }
            conn.disconnect()
            code to body
        } catch (e: Exception) {
            Log.w(TAG, "get fail ${e.message}")
            -1 to (e.message ?: "")
        }
    }
}
