/*
 * Covers loading a match by code and finding one by location or venue name, along with the courts
 * spinner, the score poller, the tile grid per camera count and the focus border. Tests set the
 * location and grant permission through host.perform, then wait on view text or chooser items.
 */
package com.zalsanix.monitor

import android.Manifest
import android.app.Notification
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.zalsanix.monitor.net.RegistryClient
import com.zalsanix.monitor.net.ScoreClient
import com.zalsanix.monitor.util.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MatchTest : AppTest() {
    private fun spinner() = host.view("spinnerCourt") as Spinner
    private fun courts() = (0 until spinner().count).map { spinner().getItemAtPosition(it).toString() }
    /**
     * Returns null while no dialog is open, so waits can tell "no chooser yet" from an empty one.
     */
    private fun dialogItems() = host.openDialog()?.let { shadowOf(it).items.map(CharSequence::toString) }
    private fun findColor() = (host.view("tvFind") as TextView).currentTextColor

    @Test
    fun loadingMatchKeepsAliveRegistersFillsCourtsAndPollsScore() {
        start()
        host.perform("click btnLoad")   // an empty code does nothing
        assertTrue(toasts().isEmpty())
        host.perform("type etMatch $MATCH")
        host.perform("click btnLoad")
        assertTrue(toasts().contains("已加载比赛 $MATCH"))
        val keepAlive = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, keepAlive.component!!.className)
        // The started service does not run by itself, so it is built from the captured intent to
        // read its foreground notification.
        val service = Robolectric.buildService(KeepAliveService::class.java, keepAlive).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("后台保持运行中（tablet）", note.extras.getString(Notification.EXTRA_TEXT))
        await("courts") { courts() == listOf("场地 1", "场地 2", "场地 3") }
        await("score") { text("tvScoreCompact") == "飞羽队 3:2 雷霆队 · 发球:陈晨" }
        val reg = RegistryClient.getServer(MATCH)!!
        // The tablet registers its own local address and receiver port under the match code.
        assertEquals(RegistryClient.ServerEP(Device.getLocalIp(activity), 8080, true), reg)
    }

    @Test
    fun unknownMatchOffersCourtsOneToEight() {
        start()
        host.perform("type etMatch NOPE")
        host.perform("click btnLoad")
        // A code the server does not know yields no courts, so the spinner offers courts 1 to 8
        // and the score line waits on court 1.
        await("courts") { courts() == (1..8).map { "场地 $it" } }
        await("waiting score") { text("tvScoreCompact") == "比赛 NOPE · 场地 1 · 等待比分" }
    }

    @Test
    fun reloadingKeepsOneScorePoller() {
        val hits = AtomicInteger()
        val referee = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                if (ex.requestURI.path == "/api/current-matchup") hits.incrementAndGet()
                val body = if (ex.requestURI.path == "/api/courts") """{"ok":true,"courts":[1]}""" else """{"ok":false}"""
                ex.sendResponseHeaders(200, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            start()
            com.zalsanix.monitor.net.CourtsClient.refereeBaseUrl = "http://127.0.0.1:${referee.address.port}"
            ScoreClient.refereeBaseUrl = com.zalsanix.monitor.net.CourtsClient.refereeBaseUrl
            host.perform("type etMatch $MATCH")
            host.perform("click btnLoad")
            await("courts") { courts() == listOf("场地 1") }
            host.perform("click btnLoad")
            host.perform("click btnLoad")
            // Reset after the reloads so only the steady polling is counted.
            hits.set(0)
            host.pump(8200)
            // Two or three requests in 8.2 s fit a single poller; three pollers left running would
            // roughly triple the count.
            assertTrue("polls: ${hits.get()}", hits.get() in 2..3)
        } finally { referee.stop(0) }
    }

    @Test
    fun switchingCourtFeedsItsCachedFragments() {
        start()
        upload(1)
        await("courts") { courts().size == 3 && rows() == listOf(1) }
        val now = System.currentTimeMillis()
        // Seventeen court-2 fragments with distinct timestamps are cached while court 1 is shown,
        // and the grid stays at one tile.
        for (i in 1..17) upload(2, court = "2", ts = now + i)
        host.pump(300)
        assertEquals(listOf(1), rows())
        spinner().onItemSelectedListener!!.onItemSelected(spinner(), null, 1, 1)   // the user picks 场地 2
        val frags = activity.cacheDir.listFiles()!!.count { it.name.startsWith("frag_") }
        assertEquals(15, frags)    // at most 15 fragments per camera are kept for another court
        // After the switch, only court 2's camera is on screen.
        assertEquals("机位 2", host.tiles().single().findViewById<TextView>(R.id.tvCam).text)
        await("status") { text("tvRecv").contains("场地2 机位[2]") }
    }

    @Test
    fun autoFindAsksPermissionThenOffersNearbyLiveVenues() {
        start()
        host.perform("click btnAutoFind")
        assertEquals("需要定位权限；也可用「🔍 搜球馆」按名字找", text("tvFind"))
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        host.perform("location 31.2304 121.4737")
        host.perform("grant-location")
        // The chooser lists each venue's live count and distance; the distances 0 and 1713 m
        // appear as 0m and 1.7km.
        await("chooser") { dialogItems() == listOf("星河羽毛球馆 ·2场比赛（0m）", "江湾体育中心 ·1场比赛（1.7km）") }
        host.perform("tap 星河羽毛球馆 ·2场比赛（0m）")
        await("loaded") { text("tvFind") == "已自动加载：比赛ZX2612 · 第3场 场地1 · 冬季公开赛" }
        assertEquals(MATCH, text("etMatch"))
        assertEquals(Color.parseColor("#3fb950"), findColor())
    }

    @Test
    fun autoFindLoadsTheOnlyNearbyLiveVenueOnItsCourt() {
        start()
        host.perform("location 31.2424 121.5000")
        host.perform("grant-location")
        host.perform("click btnAutoFind")
        // With one live venue nearby no chooser opens; the match is loaded and the spinner moves
        // to the court returned for it.
        await("loaded") { text("tvFind").startsWith("已自动加载：比赛JW0901 · 第1场 场地5") }
        await("court 5") { spinner().selectedItem == "场地 5" }
        assertNull(dialogItems())
    }

    @Test
    fun autoFindWithNothingNearSaysSoInRed() {
        start()
        host.perform("location 31.1900 121.3500")
        host.perform("grant-location")
        host.perform("click btnAutoFind")
        await("none") { text("tvFind") == "附近 2 公里内没有正在比赛的球馆 · 可用「🔍 搜球馆」找别的馆" }
        // Failure shows red where a successful load shows green.
        assertEquals(Color.parseColor("#f85149"), findColor())
    }

    @Test
    fun autoFindWithoutFixListsAllLiveVenues() {
        start()
        host.perform("grant-location")
        host.perform("click btnAutoFind")
        // The longer 12 s limit leaves time for the location attempt to end before the fallback
        // list appears, with a title saying so and no distances.
        check(host.until(12_000) { dialogItems() != null })
        assertEquals("正在比赛的球馆（未取到定位，请手动选择）", shadowOf(host.openDialog()).title)
        assertEquals(listOf("星河羽毛球馆 ·2场比赛", "江湾体育中心 ·1场比赛"), dialogItems())
    }

    @Test
    fun venueSearchListsLiveVenuesOrLoadsTheOneFound() {
        start()
        host.perform("click btnVenueSearch")
        await("chooser") { dialogItems() == listOf("星河羽毛球馆 ·2场比赛", "江湾体育中心 ·1场比赛") }
        host.perform("tap 取消")
        host.perform("type etVenueQ 江湾")
        host.perform("click btnVenueSearch")
        // A query matching one venue with a live match loads it without a chooser.
        await("loaded") { text("tvFind").startsWith("已自动加载：比赛JW0901") }
    }

    @Test
    fun venueSearchReportsNoMatchAndNoLiveMatch() {
        start()
        host.perform("type etVenueQ 不存在")
        host.perform("click btnVenueSearch")
        await("none") { text("tvFind") == "没搜到「不存在」，换个关键词" }
        host.perform("type etVenueQ 西郊")
        host.perform("click btnVenueSearch")
        // A venue that is found but has nothing live gives a different message, ending with the
        // reason discoverLive returns with ok=false.
        await("no live") { text("tvFind") == "「西郊网球馆」暂无进行中的比赛：附近没有进行中的比赛" }
    }

    @Test
    fun tilesFollowCameraCountAndFocus() {
        start()
        val shapes = (1..5).map { cam -> upload(cam); host.until { rows().sum() == cam }; rows() }
        // Tiles go two per row, so one to five cameras give the row shapes 1, 2, 2+1, 2+2 and
        // 2+2+1. Each upload waits until the tiles add up to that camera count.
        assertEquals(listOf(listOf(1), listOf(2), listOf(2, 1), listOf(2, 2), listOf(2, 2, 1)), shapes)
        host.perform("tap 机位 2")          // the tile
        assertEquals(listOf(1), rows())
        val border = host.tiles().single().findViewById<android.view.View>(R.id.selBorder).background as GradientDrawable
        // The focused tile is shown alone, with a stroke 6 wide in #f0b429.
        assertEquals(6, shadowOf(border).strokeWidth)
        assertEquals(Color.parseColor("#f0b429"), shadowOf(border).strokeColor)
        host.perform("tap 机位2")           // its camera-bar button: back to all
        assertEquals(listOf(2, 2, 1), rows())
        host.perform("tap 机位3")
        assertEquals(listOf(1), rows())
        host.perform("tap ⊞ 全部")
        assertEquals(listOf(2, 2, 1), rows())
    }
}
