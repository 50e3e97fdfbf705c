/*
 * Robolectric tests of instant replay on the monitor screen, driven through the host field.
 * receiving starts the app, has cameras 1 and 2 upload fragments, and waits for the buffer and the
 * score. challenge presses the challenge button and waits until both tiles report a ready replay,
 * so tests call the two in that order. The tests then check the hold on reception, the ten-second
 * cut, the segment-playlist fallback, playback controls, saving with JSON sidecars, backfilling,
 * sharing, screenshots and casting.
 */
package com.zalsanix.monitor

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zalsanix.monitor.util.DiagLog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReplayTest : AppTest() {
    /**
     * Matches the camera label exactly, space included; first throws NoSuchElementException until
     * that camera's tile exists.
     */
    private fun tile(cam: Int) = host.tiles().first { it.findViewById<TextView>(R.id.tvCam).text == "机位 $cam" }
    private fun label(cam: Int, id: Int) = tile(cam).findViewById<TextView>(id)
    /**
     * The cast throws unless the tile's PlayerView holds an ExoPlayer.
     */
    private fun player(cam: Int) = tile(cam).findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
    private fun saveDir() = File(activity.getExternalFilesDir("Movies"), "zalsanix_replay")
    private fun shown(id: String) = host.view(id).visibility == View.VISIBLE

    /** Two phones upload n fragments each; the score of court 1 has been read. */
    private fun receiving(n: Int = 3, bytes: (Int) -> ByteArray = { c -> "frag $c ${System.nanoTime()}".toByteArray() }) {
        start()
        repeat(n) { upload(1, bytes = bytes(1)); upload(2, bytes = bytes(2)) }
        // Each fragment counts as one second of buffer, so n = 3 shows 缓存3s with cameras 1 and 2
        // listed.
        await("queued") { text("tvRecv").contains("机位[1,2] · 缓存${n}s") }
        await("score") { text("tvScoreCompact").startsWith("飞羽队") }
    }

    private fun challenge() {
        host.view("btnChallenge").performClick()
        // This is read right after the click without waiting, so the 0% label is set before any
        // replay is built.
        assertEquals("生成中 0%", label(1, R.id.tvGen).text)
        await("ready") { listOf(1, 2).all { label(it, R.id.tvGen).text == "✓ 已就绪 · 点击播放" } }
    }

    @Test
    fun challengeHoldsReceivingAndOpensReplayOfFirstCamera() {
        receiving()
        challenge()
        // While replay holds reception, an upload is answered with 2; after resuming or a failed
        // challenge it is answered with 0.
        assertEquals(2, upload(1).code)
        assertTrue(shown("tvHoldBanner") && shown("replayBar"))
        assertEquals("⏪ 回看: 机位1", text("tvReplayCam"))
        assertEquals("⏪ 回看中", label(1, R.id.tvStat).text)
        assertEquals("⏸ 已停录", label(2, R.id.tvStat).text)
        assertTrue(toasts().contains("⚡ 挑战就绪：2 路已回退到 10 秒前。点画面放大播放，或用面板切机位"))
        assertEquals(3000, player(1).duration)    // three one-second fragments, one after another
    }

    @Test
    fun challengeWithoutCamerasOrUsableVideoResumes() {
        start()
        host.perform("click btnChallenge")
        assertTrue(toasts().contains("还没有机位画面，无法挑战"))
        upload(1, ts = System.currentTimeMillis() - 8000)     // too old to be played
        // The tile must exist so that the second challenge reaches the merge and fails there, not
        // at the camera check.
        await("tile") { host.tiles().size == 1 }
        host.perform("click btnChallenge")
        awaitToast("挑战失败：没有可用的回看内容（画面时长不足）")
        assertFalse(shown("tvHoldBanner"))
        assertEquals(0, upload(1).code)
        // The diagnostic report is written asynchronously; the first file under work/logs is
        // parsed as JSON.
        await("diag log") { File(tmp.root, "work/logs").walk().any { it.isFile } }
        val log = JSONObject(File(tmp.root, "work/logs").walk().first { it.isFile }.readText())
        assertEquals("tablet-replay-merge-fail", log.getString("reason"))
        assertEquals("1", log.getJSONObject("context").getString("cam"))
        assertEquals("暂无回看内容（还没收够视频）", log.getJSONObject("context").getString("error"))
        assertTrue(log.getJSONArray("lines").toString().contains("REPLAY"))
    }

    @Test
    fun onlyTheLastTenSecondsAreCut() {
        receiving(2)
        // After eleven seconds only camera 1 sends two more fragments; its replay keeps just those
        // two (2000 ms) of the four buffered, while camera 2 still replays its two older ones.
        host.pump(11_000)
        upload(1); upload(1)
        await("queued") { text("tvRecv").contains("缓存4s") }
        challenge()
        assertEquals(2000, player(1).duration)
        assertEquals(2000, player(2).duration)
    }

    @Test
    fun emptyFragmentsFallBackToSegmentPlaylist() {
        // With empty fragments each tile replays a playlist of segments, one media item per
        // upload, and DiagLog records the fallback.
        receiving(bytes = { ByteArray(0) })
        challenge()
        assertEquals(3, player(1).mediaItemCount)
        assertTrue(DiagLog.tail().any { "走分段列表回退" in it })
        host.perform("click btnRpExit")          // the played-back segments leave with the replay
        // Only the two fragments sent after leaving count for the next challenge, and they play as
        // one 2000 ms item.
        repeat(2) { upload(1); upload(2) }
        await("queued") { text("tvRecv").contains("缓存2s") }
        challenge()
        assertEquals(2000, player(1).duration)
    }

    @Test
    fun replayControlsFollowThePlayer() {
        receiving()
        challenge()
        host.pump(400)
        assertFalse(player(1).playWhenReady)
        assertEquals("▶ 播放", text("btnRpPlayPause"))
        host.perform("click btnSpd05")
        assertEquals(0.5f, player(1).playbackParameters.speed)
        // Only the chosen speed button takes the second colour; the other three share the first.
        val colors = listOf("btnSpd025", "btnSpd05", "btnSpd075", "btnSpd1").map { ((host.view(it) as Button).background as ColorDrawable).color }
        assertEquals(listOf(0xff21262d, 0xff1f6feb, 0xff21262d, 0xff21262d).map { it.toInt() }, colors)
        host.perform("seek 1 500")
        assertEquals(1500, player(1).currentPosition)
        host.perform("click btnRpPlayPause")
        assertEquals("⏸ 暂停", text("btnRpPlayPause"))
        await("ended") { text("btnRpPlayPause") == "▶ 播放" }    // 1.5 s at half speed
        // At the end the player is rewound to 0 and left paused, matching the ▶ label.
        assertEquals(0, player(1).currentPosition)
        assertFalse(player(1).playWhenReady)
        host.perform("tap 机位 2")          // focusing a camera in replay plays it
        assertEquals("⏪ 回看: 机位2", text("tvReplayCam"))
        assertEquals("⏸ 暂停", text("btnRpPlayPause"))
        assertTrue(player(2).playWhenReady)
    }

    @Test
    fun resumingLeavesReplayOnEveryCamera() {
        receiving()
        challenge()
        host.perform("click btnRpExit")
        assertFalse(shown("replayBar") || shown("tvHoldBanner"))
        assertEquals(listOf("● 直播", "● 直播"), listOf(1, 2).map { label(it, R.id.tvStat).text.toString() })
        assertTrue(toasts().contains("已恢复实时接收"))
        assertEquals(0, upload(1).code)
    }

    @Test
    fun savedReplayIsNamedAndHasSidecar() {
        receiving()
        challenge()
        host.perform("click btnRpSave")
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // The name's parts are the date, match 2612, court 1, match number 3 and the tail 0031, as
        // the backfill test parses them.
        val video = File(saveDir(), "${date}_2612_1_3_0031.mp4")
        awaitToast("已保存回看视频:\n${video.name}\n📄 已生成详情 JSON（同名 .json）")
        val json = JSONObject(File(video.path + ".json").readText())
        assertEquals(MATCH, json.getString("match_id")); assertEquals("1", json.getString("court")); assertEquals(1, json.getInt("cam"))
        assertEquals(3, json.getInt("match_no")); assertEquals(3000, json.getLong("duration_ms"))
        assertEquals("""{"name":"飞羽队","players":["李明","王强"]}""", json.getJSONObject("team_a").toString())
        assertEquals("""{"a":3,"b":2,"server":"陈晨","status":"playing"}""", json.getJSONObject("score").toString())
        // Saving again under the same name adds _2 instead of overwriting.
        host.perform("click btnRpSave")
        awaitToast("${date}_2612_1_3_0031_2.mp4")
    }

    @Test
    fun backfillWritesMissingSidecarsFromNames() {
        receiving()
        challenge()
        host.perform("click btnRpSave")
        await("saved") { saveDir().list()!!.size == 2 }
        saveDir().listFiles()!!.first { it.name.endsWith(".json") }.delete()
        // old.mp4 has no parsable name; together with the deleted sidecar, that makes two videos
        // lacking JSON.
        File(saveDir(), "old.mp4").writeText("x")
        host.perform("click btnBackfillJson")
        assertTrue(toasts().contains("已补生成 2 个旧回看的详情 JSON（另有 0 个已有）"))
        val named = JSONObject(saveDir().listFiles()!!.first { it.name.endsWith("_0031.mp4.json") }.readText())
        assertTrue(named.getBoolean("backfilled"))
        assertEquals(listOf("2612", "1", 3, "0031", 3000L),
            listOf(named.get("match_id"), named.get("court"), named.get("match_no"), named.get("matchup_id_tail"), named.getLong("duration_ms")))
        // An unparsable name still gets a sidecar, with match_id null.
        assertTrue(JSONObject(File(saveDir(), "old.mp4.json").readText()).isNull("match_id"))
        host.perform("click btnBackfillJson")
        assertTrue(toasts().contains("无需补生成（全部 2 个回看已有 JSON）"))
    }

    @Test
    fun shareSendsLastSavedReplayThroughFileProvider() {
        receiving()
        challenge()
        host.perform("click btnRpShare")
        // Sharing is refused until a replay has been saved.
        assertTrue(toasts().contains("还没有已保存的视频（请先在回看时点「保存」）"))
        host.perform("click btnRpSave")
        await("saved") { saveDir().list()!!.size == 2 }
        host.perform("click btnRpShare")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        val video = saveDir().listFiles()!!.first { it.name.endsWith(".mp4") }
        assertEquals("content://com.zalsanix.monitor.fileprovider/replays/zalsanix_replay/${video.name}", uri.toString())
        assertTrue(app.contentResolver.openInputStream(uri)!!.readBytes().contentEquals(video.readBytes()))
    }

    @Test
    fun screenshotAndCast() {
        receiving()
        challenge()
        host.perform("click btnRpShot")
        awaitToast("已保存截屏")
        val png = File(activity.getExternalFilesDir("Pictures"), "zalsanix").listFiles()!!.single()
        // Bytes 1 to 3 of any PNG file spell PNG; the name starts with the match, court 1 and
        // cam1.
        assertTrue(png.name.startsWith("replay_${MATCH}_1_cam1_") && png.readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        host.perform("click btnRpCast")
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(app).nextStartedActivity.action)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the second cast finds no settings screen and the app reports it by
        // toast.
        shadowOf(app).checkActivities(true)
        host.perform("click btnRpCast")
        assertTrue(toasts().contains("未找到投屏设置入口"))
    }
}
