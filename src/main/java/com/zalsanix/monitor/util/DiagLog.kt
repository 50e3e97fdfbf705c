/*
 * Keeps recent diagnostic lines in a memory deque and also appends them to a file when it can.
 * init sets the file, so lines logged before init stay in memory only. line stamps each message
 * under a lock and appends it to the file. It then adds the line to the deque and drops the oldest
 * entries.
 */
package com.zalsanix.monitor.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * 内置环形诊断日志。
 *
 * 双层：
 *  - 内存环形缓冲 [buf]：最多保留 [MAX_LINES] 行，供 [tail] 读取。
 *  - 文件 [file]：best-effort 落盘到 filesDir/diag.log；写失败只丢文件历史，内存照常。
 */
object DiagLog {

    private val buf = ConcurrentLinkedDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private const val MAX_LINES = 500
    private const val ROLL_BYTES = 512 * 1024L

    @Volatile private var file: File? = null
    private val lock = Any()

    @Volatile var header: String = ""
        private set

    /** 启动时调一次：记新会话行、给文件路径；文件超过 [ROLL_BYTES] 则先删掉。 */
    fun init(ctx: Context, headerInfo: String) {
        header = headerInfo
        val f = File(ctx.filesDir, "diag.log")
        try {
            // The size is only checked here, so the file can grow past ROLL_BYTES during a
            // session.
            if (f.exists() && f.length() > ROLL_BYTES) f.delete()
        } catch (_: Exception) {}
        file = f
        line("=== session start === $headerInfo")
    }

    /** 记一行。线程安全；文件写失败静默。 */
    fun line(msg: String) {
        // The lock also serializes SimpleDateFormat, which is not thread-safe, and keeps file
        // appends from interleaving.
        val t = synchronized(lock) {
            val stamped = "${fmt.format(Date())} $msg"
            try { file?.appendText(stamped + "\n") } catch (_: Exception) {}
            stamped
        }
        buf.addLast(t)
        // Removes the oldest lines until at most MAX_LINES remain. This runs outside the lock, so
        // concurrent callers may each trim.
        while (buf.size > MAX_LINES) buf.pollFirst()
    }

    /** 事件快捷：打一个结构化前缀。 */
    fun event(tag: String, msg: String) = line("[$tag] $msg")

    /** 取最近 n 条拷贝。 */
    fun tail(n: Int = 250): List<String> = buf.toList().takeLast(n)

    fun lineCount(): Int = buf.size
}
