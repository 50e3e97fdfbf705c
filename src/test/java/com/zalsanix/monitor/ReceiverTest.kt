/*
 * Covers the tablet's receiving side: phone uploads and pings through UploadClient and LinkClient,
 * the /connect route, UDP discovery both ways, and TabletReceiver's HTTP body parsing and
 * camera-claim expiry. Most tests run the full activity; the last two start a bare TabletReceiver
 * on port 8080 with their own callbacks.
 */
package com.zalsanix.monitor

import android.widget.LinearLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zalsanix.monitor.net.DiscoveryClient
import com.zalsanix.monitor.net.DiscoveryServer
import com.zalsanix.monitor.net.HttpUtil
import com.zalsanix.monitor.net.LinkClient
import com.zalsanix.monitor.server.TabletReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReceiverTest : AppTest() {

    @Test
    fun firstFragmentsAdoptMatchAndShowOneTilePerCamera() {
        start()
        val r1 = upload(1)
        val r2 = upload(2)
        // Code 0 means accepted, and recv counts fragments received so far: 2 after the second.
        assertEquals(0, r1.code); assertEquals(0, r2.code); assertEquals(2, r2.recv)
        await("two tiles") { rows() == listOf(2) }
        // The first fragment's match code is adopted and written into the match field.
        assertEquals(MATCH, text("etMatch"))
        assertTrue(toasts().contains("已自动接入比赛 $MATCH（手机端来流）"))
        await("courts") { host.pump(300); rows() == listOf(2) && text("tvRecv").contains("场地1 机位[1,2]") }
    }

    @Test
    fun fragmentThatFailsIsDroppedAndPlayedOnesKept() {
        start()
        val player = { host.tiles().single().findViewById<PlayerView>(R.id.playerView).player as ExoPlayer }
        // Each accepted fragment is a frag_ file in the cache and one media item in the tile's
        // ExoPlayer.
        fun frags() = activity.cacheDir.listFiles()!!.filter { it.name.startsWith("frag_") }.toSet()
        upload(1)
        await("first") { host.tiles().size == 1 && player().mediaItemCount == 1 }
        val played = frags().single()
        upload(1)
        await("second") { player().mediaItemCount == 2 }
        (frags() - played).single().delete()     // the second fragment cannot be read
        // The unreadable item is removed from the player, while the file already played stays on
        // disk.
        await("dropped") { player().mediaItemCount == 1 }
        assertTrue(played.exists())
    }

    @Test
    fun otherMatchIsRejectedAndOtherCourtCached() {
        start()
        upload(1)
        await("tile") { rows() == listOf(1) }
        upload(2, match = "OTHER")
        upload(3, court = "2")
        // Another match's fragment is rejected and counted, while another court's is cached, so
        // the grid keeps one tile and ping reports one rejection.
        await("counted") { text("tvRecv").contains("拒收1") }
        assertEquals(listOf(1), rows())
        assertEquals(1, LinkClient.ping(TABLET).json!!.getInt("rejected"))
    }

    @Test
    fun cameraClaimedByAnotherPhoneIsRefused() {
        start()
        LinkClient.ping(TABLET, selfId = "phoneA", selfCam = 1, selfName = "甲")
        val r = upload(1, self = "phoneB")
        // Once a ping claims camera 1 for phoneA, phoneB's upload to that camera gets code 4 with
        // the claimant's name.
        assertEquals(4, r.code)
        assertEquals("甲", r.takenBy)
        assertTrue(r.camTaken)
    }

    @Test
    fun pingClaimsCameraAndReportsScreenStatus() {
        start()
        upload(2)
        await("tile") { rows() == listOf(1) }
        val a = LinkClient.ping(TABLET, selfId = "phoneA", selfCam = 1, selfName = "甲")
        assertTrue(a.ok && a.rttMs >= 0)
        assertTrue(Math.abs(a.serverTs - System.currentTimeMillis()) < 5000)
        assertEquals(MATCH, a.tabletMatch); assertEquals("1", a.tabletCourt); assertEquals("2", a.tabletCams)
        // getDeniedCam is 0 when the claim stands and the camera number when another phone holds
        // it; getTakenBy maps that camera to the holder's name.
        assertEquals(0, a.getDeniedCam())
        val b = LinkClient.ping(TABLET, selfId = "phoneB", selfCam = 1, selfName = "乙")
        assertEquals(1, b.getDeniedCam())
        assertEquals(mapOf(1 to "甲"), b.getTakenBy())
        assertTrue(a.accepting && a.healthy)
    }

    @Test
    fun connectListsTerminalAndRefusesClaimedCamera() {
        start()
        val body = JSONObject().put("self", "phoneA").put("name", "甲").put("cam", 2).put("ip", "10.0.0.7")
            .put("match", MATCH).put("court", "1")
        val (code, resp) = HttpUtil.postJsonBody("$TABLET/connect", body)
        assertEquals(200, code); assertEquals(0, JSONObject(resp).getInt("code"))
        await("terminal") { text("tvTerminals") == "已连接终端(1): 甲(10.0.0.7) 机位2 比赛$MATCH/1" }
        assertTrue(toasts().contains("📱 终端已连接: 甲(10.0.0.7) 机位2 比赛$MATCH/1"))
        // put changes the same body, so this request differs only in sender id and name, and it
        // gets code 3 for the held camera.
        val other = HttpUtil.postJsonBody("$TABLET/connect", body.put("self", "phoneB").put("name", "乙"))
        assertEquals(3, JSONObject(other.second).getInt("code"))
        assertEquals(404, HttpUtil.postJson("$TABLET/nothing", JSONObject()))
    }

    @Test
    fun discoveryServerAnswersQueriesAndClientHearsServers() {
        start()
        DatagramSocket().use { peer ->
            peer.soTimeout = 3000
            val q = JSONObject().put("t", "zalsanix-monitor").put("role", "client-query").toString().toByteArray()
            peer.send(DatagramPacket(q, q.size, InetAddress.getLoopbackAddress(), DiscoveryServer.PORT))
            val buf = ByteArray(1024)
            val reply = DatagramPacket(buf, buf.size).also { peer.receive(it) }
            val j = JSONObject(String(reply.data, 0, reply.length))
            // A client-query datagram gets a server reply naming the HTTP port.
            assertEquals("server", j.getString("role")); assertEquals(8080, j.getInt("port"))
        }
        host.close()   // the tablet's discovery server leaves port 7006 to the client below
        val found = CountDownLatch(1)
        var servers: List<DiscoveryClient.ServerInfo> = emptyList()
        // discover listens for 2.5 s and calls back once; five announcements 300 ms apart keep one
        // inside that window, and the repeats collapse to one entry.
        DiscoveryClient.discover(2500) { servers = it; found.countDown() }
        DatagramSocket().use { peer ->
            val hello = JSONObject().put("t", "zalsanix-monitor").put("role", "server").put("ip", "10.0.0.9")
                .put("port", 8080).put("name", "台3").toString().toByteArray()
            repeat(5) {
                Thread.sleep(300)
                peer.send(DatagramPacket(hello, hello.size, InetAddress.getLoopbackAddress(), DiscoveryClient.PORT))
            }
        }
        assertTrue(found.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(DiscoveryClient.ServerInfo("10.0.0.9", 8080, "台3")), servers)
    }

    /** Raw HTTP to a bare receiver: the body rules the phones' clients rely on. */
    private fun raw(request: String): String = Socket("127.0.0.1", 8080).use { s ->
        s.getOutputStream().write(request.toByteArray())
        // readBytes waits for end of stream, so this relies on the receiver closing the connection
        // after its response.
        s.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    @Test
    fun receiverReadsFixedChunkedAndContinuedBodies() {
        val got = ArrayList<String>()
        val rx = TabletReceiver({ _, _, _, b, ts -> got.add("${String(b)}@$ts") }, { _, _, _, _, _ -> }, 8080)
        rx.start()
        try {
            // The bodies arrive with Content-Length, with chunked encoding that has a chunk
            // extension to skip, and with Expect: 100-continue, which needs an interim 100 before
            // the final 200.
            assertTrue(raw("POST /upload/M/1/1?ts=5 HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello").contains("\"bytes\":5"))
            raw("POST /upload/M/1/1?ts=6 HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2;x=y\r\nde\r\n0\r\n\r\n")
            val cont = raw("POST /upload/M/1/1?ts=7 HTTP/1.1\r\nExpect: 100-continue\r\nContent-Length: 2\r\n\r\nok")
            assertTrue(cont.startsWith("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK"))
            // The callback gets each body and its ts query value, in order.
            assertEquals(listOf("hello@5", "abcde@6", "ok@7"), got)
            assertTrue(raw("GET /nothing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"))
        } finally { rx.stop() }
    }

    @Test
    fun cameraClaimExpiresWhenNotRenewed() {
        val rx = TabletReceiver({ _, _, _, _, _ -> }, { _, _, _, _, _ -> }, 8080)
        rx.start()
        try {
            LinkClient.ping(TABLET, selfId = "phoneA", selfCam = 1, selfName = "甲")
            // The claim is made at 0 s, renewed at 7 s, still held at 16 s and free by 23.5 s. So
            // a claim outlives 9 s but not 16.5 s after its last ping, and renewing restarts that
            // time.
            Thread.sleep(7000)
            LinkClient.ping(TABLET, selfId = "phoneA", selfCam = 1, selfName = "甲")   // renewed
            Thread.sleep(9000)
            assertEquals(1, LinkClient.ping(TABLET, selfId = "phoneB", selfCam = 1).getDeniedCam())
            Thread.sleep(7500)
            assertEquals(0, LinkClient.ping(TABLET, selfId = "phoneB", selfCam = 1).getDeniedCam())
        } finally { rx.stop() }
    }
}
