package com.zalsanix.monitor.util

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 本机时钟 ↔ 平板时钟的校准器。
 *
 * 算法：NTP 式 offset = 平板ts - (端发+端收)/2；
 * 只信最小 RTT 轮(RTT 才是误差上界)。本机 now = System.currentTimeMillis() + offsetMs。
 */
object TimeSync {

    // 本机时间→平板时钟的偏移(ms): uploadClock = local + offsetMs
    @Volatile var offsetMs: Long = 0L
        private set

    // 是否已成功校准过(校准前 offset=0)
    @Volatile var synced: Boolean = false
        private set

    // 采信那轮的往返 RTT(ms),供对比
    @Volatile var lastRttMs: Long = -1L
        private set

    fun now(): Long = System.currentTimeMillis() + offsetMs

    /**
     * 拉 GET {url},取多轮**往返 RTT 最小**那轮算 offset 成功返回 true。
     * 全失败返回 false(保留上次 offset)。
     */
    fun sync(url: String, rounds: Int = 3): Boolean {
        var bestRtt = Long.MAX_VALUE
        var bestOffset = 0L
        var got = false
        repeat(rounds) {
            val t0 = System.currentTimeMillis()
            // A failed round is skipped. If every round fails, offset, RTT and synced are left
            // unchanged.
            val ts = fetchServerMs(url) ?: return@repeat
            val t1 = System.currentTimeMillis()
            val rtt = t1 - t0
            // Example: t0=1000, t1=1040, ts=5030 gives offset = 5030 - 1020 = 4010 ms, with error
            // bounded by the 40 ms RTT.
            if (rtt < bestRtt) { bestRtt = rtt; bestOffset = ts - (t0 + t1) / 2; got = true }
        }
        if (!got) return false
        // These are separate volatile writes, so a reader may briefly see the new offset with the
        // old RTT.
        offsetMs = bestOffset; lastRttMs = bestRtt; synced = true
        Log.i(TAG, "sync ok url=$url offset=${bestOffset}ms rtt=${bestRtt}ms")
        return true
    }

    /** GET {url},取平板 ts(ms)。失败返回 null。 */
    private fun fetchServerMs(url: String): Long? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000; readTimeout = 3000
            }
            try {
                val j = JSONObject(conn.inputStream.bufferedReader().readText())
                // A missing, zero or negative ts counts as a failed round.
                j.optLong("ts", 0L).takeIf { it > 0 }
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.w(TAG, "fetch fail $url: ${e.message}"); null
        }
    }

    /**
     * 用外部采到的一次平板 ts + 端发/端收时刻持续自校准:
     * 未校准过,或本次 RTT 不差于已采信的 RTT 时才采信。
     * @param serverMs 平板 ts(ms)
     * @param t0       端发时(ms)
     * @param t1       端收时(ms)
     */
    fun calibrate(serverMs: Long, t0: Long, t1: Long) {
        val rtt = t1 - t0
        // On equal RTT the newer sample wins. lastRttMs only drops here, but sync() may raise it
        // again.
        if (!synced || rtt <= lastRttMs) {
            offsetMs = serverMs - (t0 + t1) / 2
            lastRttMs = rtt
            synced = true
        }
    }

    private const val TAG = "TimeSync"
}
