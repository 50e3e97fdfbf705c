/*
 * Plays a live camera feed made of short MP4 fragments on an ExoPlayer bound to a PlayerView, and
 * can switch to a replay of the most recent fragments. addFragment writes each received fragment
 * to a cache file and puts it in hold. A main-thread tick, started by start(), moves due fragments
 * into the player's playlist and drops fragments older than MAX_LAG_MS. It also trims the playlist
 * to MAX_QUEUE items, with queuedFiles and queuedTs kept index-aligned with it. enterReplayMode
 * muxes the newest queued fragments into one MP4 on a worker thread and swaps the player to it, or
 * falls back to a playlist of those fragments; exitReplayMode returns to live, and release stops
 * the tick and deletes every file the tile still holds.
 */
package com.zalsanix.monitor.player

import android.content.Context
import android.media.MediaExtractor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zalsanix.monitor.util.DiagLog
import com.zalsanix.monitor.util.TimeSync
import java.io.File
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One tile owns one ExoPlayer plus every fragment and merged file it creates; release() frees the
 * player and deletes those files.
 */
class CamTile(
    ctx: Context,
    val playerView: PlayerView,
    private val onFirstFragment: (() -> Unit)? = null,  // 首个分段到达时回调
) {
    // 分段缓冲项：文件、发送端时间戳、本地到达时间
    data class Fragment(val file: File, val ts: Long, val arrivedAt: Long)
    /**
     * playWhenReady starts playback as soon as onTick prepares the player. With repeat off, the
     * player reaches STATE_ENDED after its last item, and onTick depends on that state.
     */
    val player: ExoPlayer = ExoPlayer.Builder(ctx).build().also {
        playerView.player = it
        it.playWhenReady = true
        it.repeatMode = Player.REPEAT_MODE_OFF
    }
    // 用 CopyOnWriteArrayList：避免 UI 迭代(ageOf)与网络线程增删(add)
    // 同时进行时 ConcurrentModificationException
    private val hold = CopyOnWriteArrayList<Fragment>()
    /**
     * At 0, a fragment is due on the first tick where its age is at least 0. A sender timestamp
     * slightly ahead of the synced clock gives a negative age, so that fragment waits until the
     * clock catches up.
     */
    private var TARGET_LAG_MS = 0L
    /**
     * Carries the tick loop, the merge progress and result callbacks, and the delayed
     * freeze-on-first-frame steps; release removes all of them at once.
     */
    val tick = Handler(Looper.getMainLooper())

    // 年龄超过 MAX_LAG_MS 的分段直接丢弃
    private val MAX_LAG_MS = 4_000L
    /**
     * Once the playlist grows past this count, onTick removes the oldest item together with its
     * file.
     */
    private val MAX_QUEUE = 10            // 播放列表最多保留的分段数

    // 已加入播放列表的分段文件及其时间戳
    private val queuedFiles = ArrayDeque<File>()   // 按入队顺序，0=最旧（清理用）
    private val queuedTs = ArrayDeque<Long>()
    /**
     * The merged replay clip currently in use. It is deleted when replaced, on exitReplayMode and
     * on release.
     */
    private var mergedFile: File? = null
    /**
     * While true, onTick returns early and does not drain hold, so fragments arriving during
     * replay wait there until live mode resumes.
     */
    private var replayMode = false
    // 暂停（冻结）状态
    private var paused = false
    /**
     * The setter forwards the value to the player and ignores failures; exitReplayMode resets it
     * to 1.
     */
    var speed: Float = 1f
        set(value) { field = value; try { player.playbackParameters = PlaybackParameters(value) } catch (_: Exception) {} }

    /**
     * Makes start() idempotent, so only one tick loop ever runs.
     */
    private var started = false
    /**
     * Never reset, so onFirstFragment fires at most once per tile.
     */
    private var gotFirst = false          // 仅"首个"分段通知一次
    /**
     * Posts a runnable that runs onTick and then reposts itself every TICK_MS; it keeps running
     * until release clears the handler.
     */
    fun start() {
        if (started) return
        started = true
        tick.postDelayed(object : Runnable {
            override fun run() { onTick(); tick.postDelayed(this, TICK_MS) }
        }, TICK_MS)
    }
    private val TICK_MS = 100L

    // 分段年龄：时钟已同步且有发送时间戳时按发送时间算，否则按本地到达时间算
    private fun ageOf(fr: Fragment): Long = when {
        // Sender-clock age, e.g. ts = 10_000 and TimeSync.now() = 12_500 gives an age of 2_500 ms.
        // A ts of 0 or an unsynced clock falls back to local arrival time.
        TimeSync.synced && fr.ts > 0 -> {
            TimeSync.now() - fr.ts
        }
        else -> System.currentTimeMillis() - fr.arrivedAt
    }

    /**
     * Called from the network thread, so it only touches the thread-safe hold list and never the
     * player. If writing the temp file fails, the fragment is dropped.
     */
    fun addFragment(bytes: ByteArray, ts: Long) {
        val f = try {
            File.createTempFile("frag_", ".mp4", playerView.context.cacheDir).apply { writeBytes(bytes) }
        } catch (e: Exception) { return }
        // Counts as the first fragment only if nothing is buffered or queued yet.
        val wasEmpty = hold.isEmpty() && queuedFiles.isEmpty()
        val now = System.currentTimeMillis()
        hold.add(Fragment(f, ts, arrivedAt = now))
        if (wasEmpty && !gotFirst) { gotFirst = true; onFirstFragment?.invoke() }
    }

    /**
     * On the main thread, every TICK_MS.
     */
    private fun onTick() {
        if (replayMode) {
            // 回看播完：回到开头并暂停，通知 UI
            if (player.playbackState == Player.STATE_ENDED) {
                // At the end of a replay, the player rewinds to the start of item 0 and freezes
                // there, and onReplayEnded lets the UI update.
                try { player.seekTo(0, 0L) } catch (_: Exception) {}
                paused = true
                try { player.playWhenReady = false } catch (_: Exception) {}
                try { onReplayEnded?.invoke() } catch (_: Exception) {}
            }
            // Progress is reported only once the duration is known, because durationMs returns 0
            // until then.
            val d = durationMs()
            if (d > 0) onProgress?.invoke(positionMs(), d)
            return
        }
        var mediaAdded = false
        // filter returns a separate list, so removing from hold inside the loop does not disturb
        // the iteration.
        val due = hold.filter { ageOf(it) >= TARGET_LAG_MS }
        for (fr in due) {
            hold.remove(fr)
            // Age is checked again per fragment. For example, a fragment 5_000 ms old is due
            // (5_000 ≥ 0) but is also over 4_000, so its file is deleted without ever being
            // played.
            if (ageOf(fr) > MAX_LAG_MS) { fr.file.delete(); continue }  // 过老不再播，直接删
            // The playlist item, its file and its timestamp are appended together, so the three
            // stay index-aligned. If the add fails, only the file is deleted and nothing is
            // appended.
            try { player.addMediaItem(MediaItem.fromUri(Uri.fromFile(fr.file))); queuedFiles.addLast(fr.file); queuedTs.addLast(fr.ts); mediaAdded = true }
            catch (e: Exception) { fr.file.delete() }
        }
        // 过老（>MAX_LAG）直接丢（不入队）
        for (fr in hold.filter { ageOf(it) > MAX_LAG_MS }) { hold.remove(fr); fr.file.delete() }

        // 有分段且尚未准备时 prepare；暂停态保持不动
        if (player.mediaItemCount > 0 && !prepared) {
            // Runs once per live session. The error listener and every mode switch clear prepared,
            // so the next tick prepares again. playWhenReady follows paused, so a frozen tile
            // stays frozen.
            player.prepare()
            player.playWhenReady = !paused   // 暂停态保持暂停，实时态自动播
            prepared = true
        }
        // 本轮加了新分段而播放器已播完：跳到最新一段继续播
        if (mediaAdded && !paused && player.playbackState == Player.STATE_ENDED) {
            try {
                // After ENDED, the player jumps to the newest item rather than resuming older
                // ones. For example, with 7 items it seeks to index 6.
                player.seekTo(player.mediaItemCount - 1, 0L)   // 跳到最新的那一段
                player.play()
            } catch (_: Exception) {}
        }
        // 兜底：处于 READY 但没在播时强制 play
        if (!paused && player.mediaItemCount > 0 &&
            player.playbackState == Player.STATE_READY &&
            !player.isPlaying) {
            try { player.play() } catch (_: Exception) {}
        }
        // 超过 MAX_QUEUE 时删最旧的分段（正在播第一段则先跳到最新一段），并删掉对应文件
        while (player.mediaItemCount > MAX_QUEUE) {
            // If item 0 is playing, the player first jumps to the newest item, so removing item 0
            // does not cut what is on screen. For example, with 11 items and index 0 current, it
            // seeks to 10, then removal leaves 10 items.
            if (!paused && player.currentMediaItemIndex == 0) {
                try { player.seekTo(player.mediaItemCount - 1, 0L); player.play() } catch (_: Exception) {}
            }
            // A failed removal breaks the loop instead of retrying forever.
            try { player.removeMediaItem(0) } catch (_: Exception) { break }
            // Dropping the head of both queues keeps them aligned with the playlist after item 0
            // goes.
            queuedFiles.pollFirst()?.delete(); queuedTs.pollFirst()
        }
    }
    private var prepared = false

    // 切换暂停，返回切换后是否暂停
    fun togglePause(): Boolean {
        // playWhenReady takes the old paused value, so it becomes true exactly when the tile
        // unfreezes.
        val wasPaused = paused
        paused = !wasPaused
        player.playWhenReady = wasPaused
        return paused
    }
    fun isFrozen(): Boolean = paused
    // 从冻结恢复播放
    fun resume() { paused = false; player.playWhenReady = true }

    private var slow = false
    // 跳到时间戳最接近"最新分段前 9 秒"的那一段并播放
    fun replay10s() {
        // Picks the playlist index whose timestamp is nearest to 9 s before the newest. For
        // example, with timestamps 1_000, 3_000, 5_000 … 13_000 the target is 4_000; 3_000 and
        // 5_000 tie at 1_000 away, and the strict < keeps the earlier one, index 1.
        if (queuedTs.isEmpty()) return
        val target = queuedTs.last() - 9_000L
        var bestIdx = 0; var bestD = Long.MAX_VALUE
        queuedTs.forEachIndexed { i, t -> val d = kotlin.math.abs(t - target); if (d < bestD) { bestD = d; bestIdx = i } }
        // This relies on queuedTs being index-aligned with the playlist. The fallback seeks to
        // position 0 of the current item.
        try { player.seekTo(bestIdx, 0L) } catch (_: Exception) { player.seekTo(0) }
        player.playWhenReady = true; paused = false
    }
    /**
     * Sets the playback parameters directly to 0.25× or 1× and returns whether slow mode is now
     * on.
     */
    fun toggleSlow(): Boolean { slow = !slow; player.playbackParameters = if (slow) PlaybackParameters(0.25f) else PlaybackParameters(1f); return slow }

    val isReplayMode: Boolean get() = replayMode
    // 给回看时间轴用：当前播放位置/总时长（未就绪时为0）
    fun positionMs(): Long = try { player.currentPosition } catch (_: Exception) { 0L }
    /**
     * Maps C.TIME_UNSET and non-positive values to 0, so callers only need to test d > 0.
     */
    fun durationMs(): Long = try { val d = player.duration; if (d > 0 && d != C.TIME_UNSET) d else 0L } catch (_: Exception) { 0L }
    /**
     * Seeks within the current item; negative values are clamped to 0.
     */
    fun seekTo(ms: Long) { try { player.seekTo(ms.coerceAtLeast(0L)) } catch (_: Exception) {} }
    // 回看进度回调 (位置, 时长) 与回看播完回调
    var onProgress: ((Long, Long) -> Unit)? = null
    var onReplayEnded: (() -> Unit)? = null
    /**
     * Returns true when playback is now running.
     */
    fun togglePlayback(): Boolean {
        paused = !paused; player.playWhenReady = !paused
        return !paused // true=正在播放
    }
    // Follows paused, as togglePlayback does: a paused replay briefly plays to show its first frame.
    val isPlaying: Boolean get() = !paused && player.mediaItemCount > 0
    /**
     * Counts playlist items only; fragments still waiting in hold are not included.
     */
    fun queuedCount(): Int = player.mediaItemCount

    /**
     * 把各分段的视频轨按顺序重新打时间戳，写成一个 MP4。
     * 成功返回 null，失败返回原因。
     */
    private fun muxSegments(
        files: List<File>, out: File,
        onPct: ((Int) -> Unit)? = null,
    ): String? {
        // Copies only the first video track of each file; other tracks are skipped. onPct fires
        // before each file, so 3 files report 33, 66 and 100. Returns null on success or a reason
        // string on failure.
        if (files.isEmpty()) return "没有可用的分段"
        DiagLog.event("MUX",
            "开始合并 ${files.size} 段 → ${out.name}（合计 ${files.sumOf { it.length() }}B）")
        var muxer: android.media.MediaMuxer? = null
        try {
            out.parentFile?.mkdirs()
            muxer = android.media.MediaMuxer(
                out.absolutePath, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var trackIdx = -1
            var lastPts = -1L
            var written = 0
            // Each sample is read into this 2 MiB buffer one at a time.
            val buf = java.nio.ByteBuffer.allocate(2 * 1024 * 1024)
            val info = android.media.MediaCodec.BufferInfo()
            // 下一段的起点 = 前面各段轨时长之和；轨时长缺失时用"末帧PTS+一帧"兜底
            var segOffsetUs = 0L      // 当前段起点在成片时间轴上的位置
            files.forEachIndexed { si, f ->
                onPct?.invoke(((si + 1) * 100) / files.size)
                // The live tick can delete queued files while this worker runs, so missing files
                // are skipped rather than treated as errors.
                if (!f.exists()) {
                    DiagLog.event("MUX", "段${si + 1}/${files.size} 文件已不存在，跳过")
                    return@forEachIndexed
                }
                val ex = MediaExtractor()
                var segDurUs = 0L
                var maxPtsInSeg = 0L
                try {
                    ex.setDataSource(f.absolutePath)
                    var vt = -1
                    for (t in 0 until ex.trackCount) {
                        val mime = ex.getTrackFormat(t).getString(android.media.MediaFormat.KEY_MIME) ?: ""
                        if (mime.startsWith("video/")) { vt = t; break }
                    }
                    if (vt < 0) {
                        DiagLog.event("MUX",
                            "段${si + 1}/${files.size} (${f.name}/${f.length()}B) 无视频轨，跳过")
                        return@forEachIndexed
                    }
                    ex.selectTrack(vt)
                    val fmt = ex.getTrackFormat(vt)
                    // 段时长取轨时长
                    if (fmt.containsKey(android.media.MediaFormat.KEY_DURATION))
                        segDurUs = fmt.getLong(android.media.MediaFormat.KEY_DURATION)
                    if (trackIdx < 0) {
                        // The muxer's single track takes the format of the first file that has
                        // video, and the muxer starts right away. Later segments' samples go into
                        // that same track.
                        trackIdx = muxer.addTrack(fmt); muxer.start()
                        DiagLog.event("MUX",
                            "建轨 mime=${fmt.getString(android.media.MediaFormat.KEY_MIME)} " +
                            "res=${fmt.getInteger(android.media.MediaFormat.KEY_WIDTH)}x" +
                            "${fmt.getInteger(android.media.MediaFormat.KEY_HEIGHT)}")
                    }
                    while (true) {
                        val sz = ex.readSampleData(buf, 0); if (sz < 0) break
                        val pts = ex.sampleTime + segOffsetUs          // 加段偏移，PTS 保持单调递增
                        // Keeps timestamps strictly increasing. For example, with lastPts =
                        // 2_000_000 and pts = 1_990_000, the sample is written at 2_001_000.
                        val safe = if (pts <= lastPts) lastPts + 1000L else pts
                        lastPts = safe
                        info.size = sz; info.offset = 0; info.presentationTimeUs = safe
                        info.flags = ex.sampleFlags
                        muxer.writeSampleData(trackIdx, buf, info); written++
                        if (ex.sampleTime > maxPtsInSeg) maxPtsInSeg = ex.sampleTime
                        ex.advance()
                    }
                    DiagLog.event("MUX",
                        "段${si + 1}/${files.size} (${f.name}/${f.length()}B) srcDur=${segDurUs/1000}ms " +
                        "maxPts=${maxPtsInSeg/1000}ms → offsetUs=${segOffsetUs/1000}ms")
                    // 累加本段时长：用轨时长，缺失时用末帧PTS+33ms
                    segOffsetUs += if (segDurUs > 0) segDurUs else (maxPtsInSeg + 33_000L)
                } finally {
                    try { ex.release() } catch (_: Exception) {}
                }
            }
            // The muxer was never started here, so it is released without stop().
            if (trackIdx < 0) {
                DiagLog.event("MUX", "失败：分段里没有视频轨")
                try { muxer.release() } catch (_: Exception) {}; return "分段里没有视频轨"
            }
            // Reached when a video track exists but holds no samples. The muxer is released rather
            // than stopped with no data.
            if (written <= 0) {
                DiagLog.event("MUX", "失败：分段里没有可用的视频帧")
                try { muxer.release() } catch (_: Exception) {}
                return "分段里没有可用的视频帧"
            }
            // stop() writes the MP4 trailer, so out.length() is only final after this call.
            muxer.stop()
            DiagLog.event("MUX",
                "完成：共 $written 帧，末帧时间戳=${lastPts / 1000}ms，输出 ${out.length()}B")
            try { muxer.release() } catch (_: Exception) {}
            return null
        } catch (e: Exception) {
            DiagLog.event("MUX-EXC", "${e.javaClass.simpleName}: ${e.message}")
            try { muxer?.release() } catch (_: Exception) {}
            return e.message ?: "合并失败"
        } catch (t: Throwable) {
            try { muxer?.release() } catch (_: Exception) {}
            throw t
        }
    }

    // 自检合并文件：文件非空、可解析且含视频轨时返回 null，否则返回原因
    private fun verifyClip(f: File): String? {
        // The video duration is only logged. A clip passes if it is non-empty, can be parsed, and
        // has any video track.
        if (!f.exists() || f.length() <= 0) {
            DiagLog.event("VERIFY", "失败：合并文件为空 (${f.name})")
            return "合并文件为空"
        }
        var ex: MediaExtractor? = null
        try {
            ex = MediaExtractor()
            ex.setDataSource(f.absolutePath)
            var hasVideo = false
            var vDurMs = 0L
            for (t in 0 until ex.trackCount) {
                val fmt = ex.getTrackFormat(t)
                val mime = fmt.getString(android.media.MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("video/")) {
                    hasVideo = true
                    if (fmt.containsKey(android.media.MediaFormat.KEY_DURATION))
                        vDurMs = fmt.getLong(android.media.MediaFormat.KEY_DURATION) / 1000
                    break
                }
            }
            DiagLog.event("VERIFY", if (hasVideo)
                "通过：${f.name}/${f.length()}B 视频轨时长≈${vDurMs}ms 轨数=${ex.trackCount}"
                else "失败：${f.name}/${f.length()}B 里没有视频轨（轨数=${ex.trackCount}）")
            return if (hasVideo) null else "合并文件里没有视频轨"
        } catch (e: Exception) {
            DiagLog.event("VERIFY-EXC", "合并文件无法解析：${e.javaClass.simpleName}: ${e.message}")
            return "合并文件无法解析：${e.message}"
        } finally {
            try { ex?.release() } catch (_: Exception) {}
        }
    }

    // 合并失败时的回退：不合并，把现存的分段按顺序放进播放列表逐段播放
    private fun playSegmentPlaylist(files: List<File>, autoPause: Boolean): Boolean{
        // Returns false if none of the files exist or any player step throws. These files stay in
        // queuedFiles, and exitReplayMode deletes them later.
        try {
            val resolved = files.filter { it.exists() }
            if (resolved.isEmpty()) return false
            replayMode = true
            paused = autoPause
            prepared = false
            try { player.stop() } catch (_: Exception) {}
            try { player.clearMediaItems() } catch (_: Exception) {}
            for (f in resolved) player.addMediaItem(MediaItem.fromUri(Uri.fromFile(f)))
            // 总是先播放，让首段画面渲染出来；若要求暂停，稍后再 seek 回 0 并暂停
            player.prepare()
            player.playWhenReady = true
            if (autoPause) {
                // 给一点时间让首段解码/渲染出画面，再定格在首段起点
                tick.postDelayed({
                    if (replayMode && paused) {
                        try { player.seekTo(0, 0L); player.playWhenReady = false } catch (_: Exception) {}
                    }
                }, 350L)
            }
            return true
        } catch (e: Exception) { return false }
    }

    // 进入回看：把最近 durationMs 内的分段合并成一个文件播放；合并或自检失败时回退为分段列表播放
    fun enterReplayMode(
        durationMs: Long = 10_000L,
        startPaused: Boolean = false,
        onMergeProgress: ((Int) -> Unit)? = null,
        onReady: (Boolean, String) -> Unit,
    ) {
        // When already in replay, it just rewinds and reports the current merged path, or an empty
        // string in fallback playlist mode.
        if (replayMode) {
            seekTo(0L)
            paused = startPaused
            try { player.playWhenReady = !startPaused } catch (_: Exception) {}
            onMergeProgress?.invoke(100)
            onReady(true, mergedFile?.absolutePath ?: "")
            return
        }
        // Snapshots are taken on the caller's thread, so the worker never reads the live queues.
        val files = synchronized(queuedFiles) { ArrayList(queuedFiles) }
        val tsList = synchronized(queuedTs) { ArrayList(queuedTs) }
        if (files.isEmpty()) {
            DiagLog.event("REPLAY", "放弃：队列里没有分段（还没收够视频）")
            onReady(false, "暂无回看内容（还没收够视频）")
            return
        }
        val lastTs = tsList.lastOrNull() ?: 0L
        // For example, with timestamps 1_000, 4_000, 8_000, 12_000 and a durationMs of 10_000, the
        // cutoff is 2_000 and firstIdx is 1, so the last three files are picked. With no match, it
        // starts from 0.
        val firstIdx = tsList.indexOfFirst { it >= lastTs - durationMs }
        val startIdx = (if (firstIdx < 0) 0 else firstIdx).coerceIn(0, files.size - 1)
        val picked = files.subList(startIdx, files.size).toList()
        DiagLog.event("REPLAY",
            "开始生成回看：队列共 ${files.size} 段，取最近 ${picked.size} 段 (${picked.sumOf { it.length() }}B)，" +
            "跨度≈${lastTs - (tsList.getOrNull(startIdx) ?: lastTs)}ms")
        // Muxing and verification run off the main thread; every player change is posted back
        // through tick.
        Thread {
            // The time plus a random suffix keeps concurrent merges from writing the same file.
            val out = File(playerView.context.cacheDir,
                "replay_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.mp4")
            // 合并进度切回主线程回调
            val err = muxSegments(picked, out) { p -> tick.post { onMergeProgress?.invoke(p) } }
            // Verification runs only if muxing succeeded.
            val verify = if (err == null) verifyClip(out) else null
            if (err == null && verify == null) {
                tick.post {
                    // A tile released meanwhile keeps no merged file.
                    if (released) { out.delete(); return@post }
                    try {
                        // The previous merged clip is deleted before the new one takes its place.
                        mergedFile?.delete()
                        mergedFile = out
                        replayMode = true
                        paused = startPaused
                        prepared = false
                        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(out)))
                        player.prepare()
                        DiagLog.event("REPLAY",
                            "已切到合并文件播放 (${out.name}/${out.length()}B, startPaused=$startPaused)")
                        // The player plays first so a frame is rendered; the delayed step below
                        // then freezes it at the start when startPaused is set.
                        player.playWhenReady = true
                        if (startPaused) {
                            // 先渲染出首帧，再定格在开头
                            tick.postDelayed({
                                try {
                                    if (replayMode && paused) {
                                        player.seekTo(0L)
                                        player.playWhenReady = false
                                    }
                                } catch (_: Exception) {}
                            }, 350L)
                        }
                        // 实时缓冲与队列里的分段文件不再需要
                        hold.forEach { it.file.delete() }; hold.clear()
                        // queuedFiles and queuedTs are emptied together, so the live queues are
                        // empty and aligned after exit.
                        while (queuedFiles.isNotEmpty()) { queuedFiles.pollFirst()?.delete(); queuedTs.pollFirst() }
                        onReady(true, out.absolutePath)
                    } catch (e: Exception) {
                        DiagLog.event("REPLAY-ERR", "切换合并文件时异常: ${e.javaClass.simpleName}: ${e.message}")
                        onReady(false, e.message ?: "切换回看失败")
                    }
                }
                return@Thread
            }
            DiagLog.event("REPLAY-FAIL", "合并或自检失败：err=$err verify=$verify，走分段列表回退")
            // The partial output is removed before replay falls back to the picked fragment files.
            out.delete()
            tick.post {
                // A tile released during the merge skips the fallback entirely.
                if (released) return@post
                if (playSegmentPlaylist(picked, startPaused)) onReady(true, "")
                else onReady(false, "合并失败(${err ?: verify})，分段回退也失败")
            }
        }.start()
    }

    // 退出回看：恢复实时播放，删除合并文件
    fun exitReplayMode() {
        // prepared is cleared so the next tick prepares the new live playlist. Fragments that
        // waited in hold during replay are queued again or aged out by that tick.
        if (!replayMode) return
        replayMode = false
        prepared = false
        paused = false
        speed = 1f
        try { player.stop() } catch (_: Exception) {}
        try { player.clearMediaItems() } catch (_: Exception) {}
        // Segments a fallback playlist played are dropped with it, so the live queues start aligned.
        while (queuedFiles.isNotEmpty()) { queuedFiles.pollFirst()?.delete(); queuedTs.pollFirst() }
        player.playWhenReady = true
        mergedFile?.delete(); mergedFile = null
    }

    /**
     * Counts player errors since the last READY state.
     */
    private var errStreak = 0
    // 播放器错误监听：回看时暂停并上报错误；实时时丢掉出错的首段，连续出错超过 10 次则暂停
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY) errStreak = 0
        }

        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            errStreak++
            android.util.Log.w("CamTile", "playback error($errStreak) code=${error.errorCode}: ${error.message}", error)
            // In replay, the tile freezes and passes at most 60 characters of the error code and
            // message to onReplayError.
            if (replayMode) {
                paused = true
                try { player.playWhenReady = false } catch (_: Exception) {}
                val msg = "${error.errorCode}: ${error.message}"
                val f = mergedFile
                DiagLog.event("REPLAY-ERR",
                    "回看播放器报错 code=${error.errorCode} msg=${error.message} " +
                    "mergedFile=${if (f == null) "null" else "${f.name}/${f.length()}B"} " +
                    "state=${player.playbackState}")
                onReplayError?.invoke(msg.take(60))
                return
            }
            // 实时：移除出错的那一段及其文件
            try {
                if (player.mediaItemCount > 0) {
                    // The failing item, the current one, is dropped together with its file and
                    // timestamp, keeping the queues aligned.
                    val i = player.currentMediaItemIndex
                    player.removeMediaItem(i)
                    // Skips i files and deletes the next one. For example, with i = 2 it deletes
                    // the third file.
                    with(queuedFiles.iterator()) { repeat(i) { next() }; next().delete(); remove() }
                    // i + 1 calls to next() land on element i, which is then removed, matching the
                    // file removed above.
                    with(queuedTs.iterator()) { repeat(i + 1) { next() }; remove() }
                }
            } catch (_: Exception) {}
            // The 11th consecutive error without reaching READY freezes the tile.
            if (errStreak > 10) {
                // 连续出错太多：暂停
                paused = true
                try { player.playWhenReady = false } catch (_: Exception) {}
            } else {
                // 重新准备并继续播放
                prepared = false
                try { player.playWhenReady = true } catch (_: Exception) {}
            }
        }
    }
    /**
     * Placed after playerListener so that property is already initialized when it is registered.
     */
    init { player.addListener(playerListener) }
    // 回看播放出错时的回调（错误码与信息，最多 60 字）
    var onReplayError: ((String) -> Unit)? = null

    /**
     * Checked in posted callbacks, so a merge that finishes after release does nothing.
     */
    private var released = false
    fun release() {
        // The tick loop is stopped first so onTick never runs against a released player; a merge
        // still running sees released when it posts back.
        released = true
        tick.removeCallbacksAndMessages(null)
        player.release()
        // Fragments waiting in hold are deleted along with the queued and merged files.
        hold.forEach { it.file.delete() }; hold.clear()
        while (queuedFiles.isNotEmpty()) { queuedFiles.pollFirst()?.delete() }
        queuedTs.clear()
        mergedFile?.delete(); mergedFile = null; replayMode = false
    }

    // 保存回看：回看中有合并文件则直接复制，否则把队列里的分段合并后保存
    fun saveCurrentReplay(match: String, court: String, cam: Int, cb: (Boolean, String) -> Unit) {
        // Any character outside letters, digits, _, . and - becomes _, so "A 1/2" becomes "A_1_2".
        // The name carries the time only to the second.
        fun newSavePath(): File {
            fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            val d = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
            val dir = playerView.context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES)
            val out = File(File(dir, "zalsanix_replay"), "M${safe(match)}_C${safe(court)}_CAM${cam}_$d.mp4")
            out.parentFile?.mkdirs()
            return out
        }
        val merged = mergedFile
        // In replay with a merged clip, the clip is copied as is. cb runs on the worker thread,
        // not the main thread.
        if (replayMode && merged != null && merged.exists()) {
            Thread {
                try {
                    val out = newSavePath()
                    merged.copyTo(out, overwrite = true)
                    cb(true, out.absolutePath)
                } catch (e: Exception) { cb(false, e.message ?: "保存失败") }
            }.start()
            return
        }
        // Otherwise the live queue is muxed. In fallback replay, this queue still holds the
        // fragments being played. cb again runs on the worker thread.
        val files = synchronized(queuedFiles) { ArrayList(queuedFiles) }
        if (files.isEmpty()) { cb(false, "暂无视频可保存"); return }
        Thread {
            val out = newSavePath()
            val err = muxSegments(files, out)
            if (err == null) cb(true, out.absolutePath) else cb(false, err)
        }.start()
    }
}
