/*
 * Asks the referee service which matchup is on a court and turns its JSON into a Scoreboard
 * ordered by team rather than by side. fetchCurrentMatchup sends a GET with the code URL-encoded
 * and reads the body. It returns null for bad input, a response whose ok flag is false, a missing
 * matchup object or any exception, so callers see a board or null and never an error. Missing
 * fields fall back to empty strings, zeros or empty lists, and arr2strings turns player arrays
 * into lists.
 */
package com.zalsanix.monitor.net

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the current matchup and score of a court.
 */
object ScoreClient {
    private const val TAG = "ScoreClient"
    /**
     * Read on every fetch, so it can be reassigned between calls.
     */
    var refereeBaseUrl: String = "http://203.0.113.10:6003"

    data class Scoreboard(
        val matchNo: Int?,
        val status: String,
        val teamAName: String,
        val teamBName: String,
        val teamAPlayers: List<String>,
        val teamBPlayers: List<String>,
        val scoreA: Int,
        val scoreB: Int,
        val serverName: String,
        val matchupId: String = "",
    )

    fun fetchCurrentMatchup(code: String, court: Int): Scoreboard? {
        /**
         * An empty code or a court of 0 or below returns null before any network call.
         */
        if (code.isEmpty() || court <= 0) return null
        return try {
            val encoded = URLEncoder.encode(code, "UTF-8")
            val url = URL("$refereeBaseUrl/api/current-matchup?code=$encoded&court=$court")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
            }
            // The connection is closed whether reading succeeds or throws; a read failure still
            // reaches the outer catch and returns null.
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val j = JSONObject(text)
            // A missing ok flag counts as false, so only an explicit true continues.
            if (!j.optBoolean("ok", false)) {
                Log.w(TAG, "fetchCurrentMatchup not ok: ${j.optString("error")}")
                return null
            }
            val m = j.optJSONObject("matchup") ?: return null

            // left_team 决定 score_left/score_right 对应 A 还是 B
            val leftTeam = m.optString("left_team", "A")
            val scoreLeft = m.optInt("score_left", 0)
            val scoreRight = m.optInt("score_right", 0)
            // Any left_team other than "A" is treated as B on the left: left_team "B", score_left
            // 7, score_right 11 gives scoreA 11 and scoreB 7.
            val sa = if (leftTeam == "A") scoreLeft else scoreRight
            val sb = if (leftTeam == "A") scoreRight else scoreLeft
            // isNull is true for an absent key as well as JSON null, so matchNo is null in both
            // cases; matchupId tries matchup_id, then id, then "".
            Scoreboard(
                matchNo = if (m.isNull("match_no")) null else m.optInt("match_no"),
                status = m.optString("status", ""),
                teamAName = m.optString("team_a_name", ""),
                teamBName = m.optString("team_b_name", ""),
                teamAPlayers = arr2strings(m.optJSONArray("team_a_players")),
                teamBPlayers = arr2strings(m.optJSONArray("team_b_players")),
                scoreA = sa,
                scoreB = sb,
                serverName = m.optJSONObject("server")?.optString("name") ?: "",
                matchupId = m.optString("matchup_id", m.optString("id", "")),
            )
        } catch (e: Exception) {
            Log.w(TAG, "fetchCurrentMatchup fail: ${e.message}")
            null
        }
    }

    private fun arr2strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until a.length()) {
            // Empty strings are skipped, so blank slots in the array do not become player names.
            val s = a.optString(i)
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }
}
