/*
 * Drives the activity through its clear-views, clear-cache, exit and back actions with
 * host.perform. Each test then checks the video area, the receive status line, toasts and dialogs.
 */
package com.zalsanix.monitor

import android.widget.LinearLayout
import android.widget.TextView
import com.zalsanix.monitor.net.DiscoveryServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LifecycleTest : AppTest() {
    /**
     * The first child is a TextView only while the placeholder is shown; otherwise the null text
     * becomes the string null.
     */
    private fun videoText() = (activity.findViewById<LinearLayout>(R.id.videoContainer).getChildAt(0) as? TextView)?.text.toString()
    private fun dialogMessage() = host.openDialog()?.let { shadowOf(it).message.toString() }

    @Test
    fun clearViewsDropsTilesAndCachesUntilTheNextFragment() {
        start()
        upload(1); upload(2)
        await("tiles") { host.tiles().size == 2 && text("tvRecv").contains("机位[1,2]") }
        // A court-2 fragment is cached rather than shown, so the count reaches 3 while two tiles
        // remain.
        upload(3, court = "2")
        await("cached") { text("tvRecv").startsWith("已收 3 段") }
        host.perform("click btnClearViews")
        assertTrue(videoText().startsWith("等待机位信号"))
        assertTrue(toasts().contains("已清空画面（新分段到达会自动重建窗口）"))
        upload(2)
        await("rebuilt") { host.tiles().size == 1 }
        host.perform("select spinnerCourt 1")   // court 2's cached fragment was dropped
        assertTrue(videoText().startsWith("等待机位信号"))
    }

    @Test
    fun clearCacheDeletesTempFilesOnlyAndResetsCount() {
        start()
        upload(1)
        await("count") { text("tvRecv").startsWith("已收 1 段") }
        val cache = activity.cacheDir
        // The two frag_ and replay_ files, 3000 bytes in all, are deleted and reported as 0MB. A
        // file with another prefix and a frag_ directory are kept, and the received count drops to
        // 0.
        File(cache, "frag_left.mp4").writeBytes(ByteArray(1000))
        File(cache, "replay_left.mp4").writeBytes(ByteArray(2000))
        val other = File(cache, "other.txt").apply { writeText("keep") }
        val folder = File(cache, "frag_dir").apply { mkdirs() }
        host.perform("click btnClearCache")
        awaitToast("🗑 已清空 2 个临时文件（释放 0MB），收段计数已清零")
        assertTrue(other.exists() && folder.isDirectory)
        assertFalse(cache.list()!!.any { (it.startsWith("frag_") || it.startsWith("replay_")) && File(cache, it).isFile })
        await("reset") { text("tvRecv").startsWith("已收 0 段") }
    }

    @Test
    fun exitAsksFirstAndDestroyStopsEverything() {
        start()
        host.perform("click btnExit")
        assertEquals("确定要退出场边监控吗？", dialogMessage())
        host.perform("tap 取消")
        assertFalse(activity.isFinishing)
        // Once a match is loaded, back asks with a longer message that names the match.
        host.perform("type etMatch $MATCH")
        host.perform("click btnLoad")
        host.perform("back")
        assertEquals("退出后将停止接收画面与比分刷新（比赛「$MATCH」）。\n确定要退出吗？", dialogMessage())
        host.perform("tap 退出")
        assertTrue(activity.isFinishing)
        host.close()
        // Binding the receiver port and DiscoveryServer.PORT again succeeds only because closing
        // the host released both sockets.
        ServerSocket(8080).close()
        DatagramSocket(DiscoveryServer.PORT).close()
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun backWithoutMatchLeavesAtOnce() {
        start()
        host.perform("back")
        assertTrue(activity.isFinishing)
        assertEquals(null, host.openDialog())
    }
}
