/*
 * Robolectric tests of what the monitor shows on launch and of the generated view bindings. Tests
 * that need a special registry build their own MonitorHost and point RegistryClient.baseUrl at it
 * before launch; the others call start(). The tvRecv status line reports in turn whether the port
 * is ready or taken, whether the clock synced with the registry, and, once a second, the fragments
 * received.
 */
package com.zalsanix.monitor

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.zalsanix.monitor.databinding.ActivityModeSelectBinding
import com.zalsanix.monitor.databinding.ActivityRecorderBinding
import com.zalsanix.monitor.databinding.SpinnerDropdownItemBinding
import com.zalsanix.monitor.databinding.TileCameraBinding
import com.zalsanix.monitor.net.RegistryClient
import com.zalsanix.monitor.util.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import host.MonitorHost
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    /**
     * Before any camera, the first child of videoContainer is a TextView holding the waiting
     * message.
     */
    private fun videoText() = ((activity.findViewById<LinearLayout>(R.id.videoContainer)).getChildAt(0) as TextView).text.toString()

    @Test
    fun startShowsReceiverReadyAndWaitingForCameras() {
        // a registry that never answers keeps the clock sync from overwriting the first report
        ServerSocket(0).use { silent ->
            host = MonitorHost(data(), tmp.newFolder(), apk)
            // Port 0 takes any free port; nothing accepts on this socket, so a request connects
            // but gets no answer.
            RegistryClient.baseUrl = "http://127.0.0.1:${silent.localPort}"
            host.launch()
            assertEquals("接收端口 8080 已就绪，等待手机上传…", text("tvRecv"))
            assertTrue(videoText().startsWith("等待机位信号"))
            assertEquals("本机IP: ${Device.getLocalIp(activity)}", text("tvIp"))
        }
    }

    @Test
    fun takenPortIsReportedAsListeningFailure() {
        // Holding port 8080 first makes the receiver's bind fail; use closes both sockets when the
        // block ends.
        ServerSocket(8080).use {
            ServerSocket(0).use { silent ->
                host = MonitorHost(data(), tmp.newFolder(), apk)
                RegistryClient.baseUrl = "http://127.0.0.1:${silent.localPort}"
                host.launch()
                assertEquals("⚠ 接收端口 8080 监听失败（被占用？）", text("tvRecv"))
            }
        }
    }

    @Test
    fun clockSyncsWithRegistryOrWarns() {
        start()
        await("sync") { text("tvRecv").startsWith("时钟已对齐服务器") }
        host.close()
        host = MonitorHost(data(), tmp.newFolder(), apk)
        // Port 1 on loopback is expected to refuse the connection, which brings the sync warning.
        RegistryClient.baseUrl = "http://127.0.0.1:1"
        host.launch()
        await("sync warning") { text("tvRecv") == "⚠ 时钟同步失败，仍用本机时间" }
    }

    @Test
    fun statusLineCountsFragmentsEverySecond() {
        start()
        upload(1)
        await("count") { text("tvRecv").startsWith("已收 1 段 · 场地1 机位[1]") }
    }

    @Test
    fun bindingsInflateTheirLayouts() {
        start()
        val inflater = LayoutInflater.from(activity)
        assertEquals(activity.getString(R.string.check_update), ActivityModeSelectBinding.inflate(inflater).btnCheckUpdate.text)
        assertEquals(R.id.controlScroll, ActivityRecorderBinding.inflate(inflater).controlScroll.id)
        assertTrue(SpinnerDropdownItemBinding.inflate(inflater).root is TextView)
        val tile = TileCameraBinding.inflate(inflater)
        assertEquals("无信号", tile.tvSignal.text)
        val broken = LinearLayout(activity).apply { addView(TextView(activity)) }
        // The binding throws naming the first required view it cannot find, here playerView.
        val e = assertThrows(NullPointerException::class.java) { TileCameraBinding.bind(broken) }
        assertEquals("Missing required view with ID: com.zalsanix.monitor:id/playerView", e.message)
    }
}
