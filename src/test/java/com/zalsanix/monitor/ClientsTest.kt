/*
 * Calls each network client and helper directly against the servers a MonitorHost brings up,
 * without launching the activity. Each test checks answers from the loaded data and a not-found or
 * empty input. It then points the client's base URL at a loopback port with no listener to check
 * the failure value: an empty list, null, false, -1 or an error text.
 */
package com.zalsanix.monitor

import com.sun.net.httpserver.HttpServer
import com.zalsanix.monitor.net.CourtsClient
import com.zalsanix.monitor.net.FollowClient
import com.zalsanix.monitor.net.HttpUtil
import com.zalsanix.monitor.net.LogUploader
import com.zalsanix.monitor.net.RegistryClient
import com.zalsanix.monitor.net.ScoreClient
import com.zalsanix.monitor.util.TimeSync
import host.MonitorHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

/** The public calls, made as their callers make them, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest : AppTest() {
    /**
     * Port 1 has no listener, so every request fails at connect.
     */
    private val down = "http://127.0.0.1:1"

    @Before fun servers() { host = MonitorHost(data(), tmp.newFolder(), apk) }

    @Test
    fun venuesNearbyAndSearch() {
        // Nearby venues come sorted by whole-metre distance; search results carry no position, so
        // every distance is -1.
        val near = FollowClient.venuesNearby(31.2304, 121.4737, 2000)
        assertEquals(listOf("星河羽毛球馆" to 0, "江湾体育中心" to 1713), near.map { it.name to it.distM })
        val live = FollowClient.venuesSearch("", onlyLive = true)
        assertEquals(listOf(2, 1), live.map { it.liveCount })
        assertTrue(live.all { it.distM == -1 })
        assertEquals(listOf("西郊网球馆"), FollowClient.venuesSearch("西郊").map { it.name })
        assertTrue(FollowClient.venuesSearch("西郊", onlyLive = true).isEmpty())
        // With both base URLs unreachable, nearby and search return empty lists instead of
        // throwing.
        FollowClient.venuesBaseUrl = down; FollowClient.refereeBaseUrl = down
        assertTrue(FollowClient.venuesNearby(31.0, 121.0).isEmpty() && FollowClient.venuesSearch("").isEmpty())
    }

    @Test
    fun discoverLiveFindsTheMatchAtTheVenue() {
        val m = FollowClient.discoverLive(31.2304, 121.4737, 2)
        assertEquals(listOf(true, "ZX2612", 2, 4, "MU-20261216-0032", listOf(1, 2, 3)),
            listOf(m.ok, m.accessCode, m.court, m.matchNo, m.matchupId, m.courts))
        // Asking for court 0 yields court 1, the first in the courts list.
        assertEquals(1, FollowClient.discoverLive(31.2304, 121.4737, 0).court)
        val none = FollowClient.discoverLive(31.19, 121.35, 0)
        assertFalse(none.ok); assertEquals("附近没有进行中的比赛", none.err)
        FollowClient.refereeBaseUrl = down
        // An unreachable server turns into ok=false with the error HTTP -1, the same -1 that
        // postJsonBody returns when no response arrives.
        assertEquals(Pair(false, "HTTP -1"), FollowClient.discoverLive(31.2, 121.4, 0).let { it.ok to it.err })
    }

    @Test
    fun courtsAndScoreboard() {
        assertEquals(CourtsClient.CourtsResult("冬季公开赛", listOf(1, 2, 3)), CourtsClient.fetchCourts(MATCH))
        // null covers unknown codes, empty codes and an unreachable server alike.
        assertNull(CourtsClient.fetchCourts("NOPE"))
        assertNull(CourtsClient.fetchCourts(""))
        val b = ScoreClient.fetchCurrentMatchup(MATCH, 1)!!      // left_team B: the left score is B's
        assertEquals(listOf(3, 2, "陈晨", 3, "MU-20261216-0031"), listOf(b.scoreA, b.scoreB, b.serverName, b.matchNo, b.matchupId))
        val a = ScoreClient.fetchCurrentMatchup(MATCH, 2)!!      // left_team A
        assertEquals(11 to 9, a.scoreA to a.scoreB)
        assertNull(ScoreClient.fetchCurrentMatchup(MATCH, 7))    // ok=false
        CourtsClient.refereeBaseUrl = down; ScoreClient.refereeBaseUrl = down
        assertNull(CourtsClient.fetchCourts(MATCH)); assertNull(ScoreClient.fetchCurrentMatchup(MATCH, 1))
    }

    @Test
    fun registryKeepsServersAndHeartbeats() {
        RegistryClient.registerServer(MATCH, "10.0.0.5", 8080, "Tab")
        assertEquals(RegistryClient.ServerEP("10.0.0.5", 8080, true), RegistryClient.getServer(MATCH))
        assertNull(RegistryClient.getServer("NOPE"))
        // The two null arguments are left out of the stored heartbeat, which keeps only recording,
        // resolution and ts.
        RegistryClient.camHeartbeat(MATCH, "1", 2, null, true, "1080p", null)
        val beat = JSONObject(URL("${RegistryClient.baseUrl}/api/cam/$MATCH/1/2").readText()).getJSONObject("cam")
        assertEquals(setOf("recording", "resolution", "ts"), beat.keys().asSequence().toSet())
        RegistryClient.baseUrl = down
        RegistryClient.registerServer(MATCH, "10.0.0.5", 8080, "Tab")    // fails quietly
        // The earlier registration is still held, but getServer against the dead URL returns null.
        assertNull(RegistryClient.getServer(MATCH))
    }

    @Test
    fun timeSyncTrustsTheFastestRound() {
        // Every round but round 1 answers after 300 ms with a 50 s skew. Round 1 answers at once
        // with a 10 s skew, so sync must keep the round with the shortest round trip.
        var round = 0
        val clock = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/time") { ex ->
                val slow = round++ != 1
                if (slow) Thread.sleep(300)
                val body = """{"ts":${System.currentTimeMillis() + if (slow) 50_000 else 10_000}}"""
                ex.sendResponseHeaders(200, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            assertTrue(TimeSync.sync("http://127.0.0.1:${clock.address.port}/api/time"))
            assertTrue(TimeSync.offsetMs in 9_900..10_100)
            assertTrue(TimeSync.lastRttMs < 300)
            TimeSync.calibrate(serverMs = 1_000_000, t0 = 0, t1 = 1000)         // slower than trusted: ignored
            assertTrue(TimeSync.offsetMs in 9_900..10_100)
            TimeSync.calibrate(serverMs = 1_000_000, t0 = 0, t1 = 0)            // faster: taken
            // With send and receive times both 0, the round trip is 0 and the offset is exactly
            // serverMs.
            assertEquals(1_000_000, TimeSync.offsetMs)
            // A failed sync returns false and leaves the offset as it was.
            assertFalse(TimeSync.sync("$down/api/time"))
            assertEquals(1_000_000, TimeSync.offsetMs)
        } finally { clock.stop(0) }
    }

    @Test
    fun logUploadAndPostJson() {
        val r = LogUploader.upload(RegistryClient.baseUrl, "tab 1", "", "manual", mapOf("cam" to "2"))
        assertTrue(r.ok)
        // The space in the device name becomes an underscore, and the empty match becomes nomatch
        // in the stored path.
        assertTrue(r.file.startsWith("tab_1/nomatch/"))
        val log = JSONObject(File(tmp.root.listFiles()!!.single { it.isDirectory }, "logs/${r.file}").readText())
        assertEquals("manual", log.getString("reason")); assertEquals("2", log.getJSONObject("context").getString("cam"))
        // An empty server URL fails with its own message before any request is made.
        assertEquals("未配置服务器地址", LogUploader.upload("", "d", "m", "x").msg)
        assertFalse(LogUploader.upload(down, "d", "m", "x").ok)
        assertEquals(200, HttpUtil.postJson("${RegistryClient.baseUrl}/api/server/M1", JSONObject().put("ip", "1.2.3.4")))
        assertEquals(-1, HttpUtil.postJsonBody("$down/x", JSONObject()).first)
    }
}
