/*
 * Sends a saved replay to a PC on the LAN. savedReplay receives fragments, waits for the score,
 * checks that upload is refused before anything is saved, then saves a challenge replay. The tests
 * drive the upload button through scan, chooser, remembered address and manual entry, checking the
 * files a PcReceiver wrote and the result toasts.
 */
package com.zalsanix.monitor

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.PcReceiver
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PcUploadTest : AppTest() {
    private val done = "✅ 上传完成："

    /** A replay of camera 1 saved as 20xx_2612_1_3_0031.mp4. */
    private fun savedReplay(data: JSONObject = data()) {
        start(data)
        repeat(2) { upload(1) }
        await("queued") { text("tvRecv").contains("缓存2s") }
        await("score") { text("tvScoreCompact").startsWith("飞羽队") }
        host.perform("click btnRpUpload")
        assertTrue(toasts().contains("还没有已保存的视频（请先在回看时点「保存」）"))
        host.perform("click btnChallenge")
        await("replay") { text("tvReplayCam").isNotEmpty() }
        host.perform("click btnRpSave")
        awaitToast("已保存回看视频")
    }

    @Test
    fun uploadsToChosenPcAndRemembersIt() {
        savedReplay()
        host.perform("click btnRpUpload")
        assertTrue(toasts().contains("正在扫描局域网电脑（约4秒）…"))
        await("chooser") { host.openDialog() != null }
        val pc = host.pcs.single()
        // The chooser entry is the PC's name, two spaces, then its base URL.
        assertEquals(listOf("裁判席电脑  ${pc.baseUrl}"), shadowOf(host.openDialog()).items.map { it.toString() })
        host.perform("tap 裁判席电脑  ${pc.baseUrl}")
        awaitToast("${done}成功 1 / 失败 0（共 1 个）")
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // The PC keeps the video with a .json beside it, in folders under today's yyyyMMdd built
        // from the same parts as the file name.
        val dir = File(tmp.root, "work/pc0/$date/2612/1/3_0031")
        assertEquals(listOf("${date}_2612_1_3_0031.mp4", "${date}_2612_1_3_0031.mp4.json"), dir.list()!!.sorted())
        host.perform("click btnRpUpload")      // the remembered PC: no scan
        awaitToast("${done}成功 1 / 失败 0（共 1 个）")
        assertEquals(1, toasts().count { it.startsWith("正在扫描") })
        host.pcs.single().close()                // gone from that address: the next upload scans again
        host.perform("click btnRpUpload")
        // With the remembered PC gone, this upload fails once, and only the following one scans
        // again, for two scans in all.
        awaitToast("${done}成功 0 / 失败 1（共 1 个）")
        host.perform("click btnRpUpload")
        assertEquals(2, toasts().count { it.startsWith("正在扫描") })
    }

    @Test
    fun withoutPcsTheAddressIsTypedAndCheckedAndRefusalsCount() {
        savedReplay(data().put("pcs", JSONArray()))
        host.perform("click btnRpUpload")
        await("manual") { host.openDialog() != null }
        // An empty pcs list makes the scan find nothing, so the manual-address dialog opens; a
        // non-HTTP address is refused as invalid.
        assertEquals("未扫到电脑，手动输入地址", shadowOf(host.openDialog()).title)
        host.perform("tap 手动输入")
        host.perform("type dialog ftp://127.0.0.1:1")
        host.perform("tap 确定")
        assertTrue(toasts().contains("地址无效"))
        // A receiver whose folder is a plain file cannot store the upload, so it counts as one
        // failure.
        val blocked = File(tmp.root, "not-a-folder").apply { writeText("x") }
        PcReceiver(blocked, "坏电脑").also { it.start() }.use { pc ->
            host.perform("click btnRpUpload")
            await("manual") { host.openDialog() != null }
            host.perform("tap 手动输入")
            host.perform("type dialog ${pc.baseUrl}")
            host.perform("tap 确定")
            check(host.until(15_000) { toasts().any { it.startsWith(done) } })
            assertTrue(toasts().contains("${done}成功 0 / 失败 1（共 1 个）"))
        }
    }
}
