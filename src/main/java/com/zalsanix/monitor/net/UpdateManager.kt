/*
 * Checks for a newer build on a worker thread, asks the user on the UI thread, queues the APK with
 * DownloadManager, and installs it once the completion broadcast for that download arrives.
 * Control runs checkAndPrompt → showDialog → startDownload → registerReceiver, which then calls
 * md5Of and startInstall. Two object-wide fields link the steps: receiver holds the one registered
 * completion listener, and pendingInfo holds the update whose checksum is checked. startDownload
 * sets pendingInfo before it enqueues and registers, so the receiver can read the expected MD5.
 */
package com.zalsanix.monitor.net

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.security.MessageDigest

/**
 * 版本更新：拉取 → 比对 → 弹窗确认 → DownloadManager 下载 → 唤起系统安装器。
 */
object UpdateManager {

    // 下载完成广播接收器（单例注册，避免泄漏）
    private var receiver: BroadcastReceiver? = null

    /**
     * 检测并提示更新。在主线程调用；网络与比对放工作线程，弹窗回到主线程。
     * @param showNoUpdate 是否在「已是最新 / 检测失败」时也提示，false 则静默
     */
    fun checkAndPrompt(activity: Activity, showNoUpdate: Boolean = false) {
        // fetchUpdate runs off the main thread. Whenever it returns null and showNoUpdate is true,
        // the user sees the "already latest" toast, with the installed version name when one is
        // known.
        Thread {
            val info = UpdateClient.fetchUpdate(activity)
            if (info == null) {
                if (showNoUpdate && !activity.isFinishing && !activity.isDestroyed) {
                    val local = UpdateClient.installedVersionName(activity)
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            if (local.isNotEmpty()) "已是最新版本 v$local" else "已是最新版本",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
                return@Thread
            }
            // The activity may have closed while the network call ran. showDialog checks again
            // because runOnUiThread can run the block later.
            if (activity.isFinishing || activity.isDestroyed) return@Thread
            activity.runOnUiThread { showDialog(activity, info) }
        }.start()
    }

    private fun showDialog(activity: Activity, info: UpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        val sizeText =
            if (info.size > 0) "大小：约 %.1f MB".format(info.size / 1024.0 / 1024.0) else ""
        val msg = buildString {
            append("发现新版本 v${info.version}")
            if (info.note.isNotBlank()) append("\n\n").append(info.note)
            if (sizeText.isNotBlank()) append("\n\n").append(sizeText)
        }
        val b = AlertDialog.Builder(activity)
            .setTitle("版本升级")
            .setMessage(msg)
            .setPositiveButton("立即升级") { _, _ -> startDownload(activity, info) }
        // A forced update has no "later" button and cannot be cancelled by back or an outside
        // touch, so the dialog offers only the upgrade button.
        if (info.force) {
            b.setCancelable(false)
        } else {
            b.setNegativeButton("稍后") { d, _ -> d.dismiss() }
        }
        b.show()
    }

    /**
     * Reached only from the dialog's upgrade button.
     */
    private fun startDownload(activity: Activity, info: UpdateInfo) {
        // 安装 APK 必须开启「安装未知应用」
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // Nothing is downloaded on this path. After granting the permission in settings, the
            // user has to start the upgrade again.
            AlertDialog.Builder(activity)
                .setTitle("需要授权")
                .setMessage("安装新版本需要先允许本应用「安装未知应用」，请在设置中开启后重试。")
                .setPositiveButton("去设置") { _, _ ->
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                }
                .setNegativeButton("取消") { d, _ -> d.dismiss() }
                .show()
            return
        }

        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // 下载地址附加版本号参数，避免取到缓存的旧文件
        val baseUrl = info.apkUrl
        val url = if (baseUrl.contains("?")) "$baseUrl&v=${info.versionCode}" else "$baseUrl?v=${info.versionCode}"
        pendingInfo = info
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle("场边监控 v${info.version}")
            .setDescription("正在下载更新…")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .addRequestHeader("Cache-Control", "no-cache")
            .addRequestHeader("Pragma", "no-cache")
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                "monitor-update.apk",
            )
        // Every update is saved under the same file name. The returned id is the only thing the
        // receiver matches on.
        val downloadId = dm.enqueue(req)
        Toast.makeText(activity, "开始下载更新…", Toast.LENGTH_SHORT).show()
        // The application context lets the listener keep working after the activity is gone.
        registerReceiver(activity.applicationContext, downloadId)
    }

    /** 当前下载对应的更新信息（下载完成后做 MD5 校验用） */
    @Volatile private var pendingInfo: UpdateInfo? = null

    private fun registerReceiver(appCtx: Context, id: Long) {
        unregister(appCtx)   // a newer download replaces the one watched before
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // ACTION_DOWNLOAD_COMPLETE fires for every download on the device. A broadcast for
                // any other id, or with no id extra (-1), is ignored.
                val done = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                if (done != id) return
                val dmLocal = (ctx?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager) ?: return
                val cur = dmLocal.query(DownloadManager.Query().setFilterById(id))
                // An empty cursor counts as a failed download.
                val ok = if (cur.moveToFirst()) {
                    cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                        DownloadManager.STATUS_SUCCESSFUL
                } else false
                cur.close()
                // The listener is removed after the first matching broadcast, whatever the
                // outcome.
                unregister(appCtx)
                if (!ok) {
                    Toast.makeText(appCtx, "下载失败，请到官网手动下载", Toast.LENGTH_LONG).show()
                    return
                }
                val uri = try {
                    dmLocal.getUriForDownloadedFile(id)
                } catch (e: Exception) {
                    null
                }
                if (uri == null) {
                    Toast.makeText(appCtx, "下载失败，请到官网手动下载", Toast.LENGTH_LONG).show()
                    return
                }
                // 校验安装包完整性（防下到缓存的旧包）
                val expected = pendingInfo?.md5?.lowercase().orEmpty()
                if (expected.isNotEmpty()) {
                    // md5Of returns null if the file cannot be read. Null never equals a non-empty
                    // expected value, so it takes the mismatch branch.
                    val actual = md5Of(appCtx, uri)
                    if (actual != expected) {
                        Toast.makeText(
                            appCtx,
                            "安装包校验失败（可能下到了缓存的旧包），请重试或到官网手动下载",
                            Toast.LENGTH_LONG,
                        ).show()
                        return
                    }
                }
                startInstall(appCtx, uri)
            }
        }
        appCtx.registerReceiver(
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
        )
    }

    /** 计算文件 MD5 */
    private fun md5Of(ctx: Context, uri: Uri): String? {
        return try {
            ctx.contentResolver.openInputStream(uri)?.use { ins ->
                val md = MessageDigest.getInstance("MD5")
                val buf = ByteArray(65536)
                var n: Int
                // read returns -1 at end of stream. The loop also stops on a zero-length read.
                while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
                // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
                md.digest().joinToString("") { "%02x".format(it) }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun unregister(appCtx: Context) {
        try {
            // Any exception from unregisterReceiver, such as the receiver not being registered, is
            // ignored. The field is cleared either way.
            receiver?.let { appCtx.unregisterReceiver(it) }
        } catch (_: Exception) {
        }
        receiver = null
    }

    private fun startInstall(ctx: Context, uri: Uri) {
        val i =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because ctx here is the application context, not an activity.
                // The read grant lets the installer open the content URI from DownloadManager.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        try {
            ctx.startActivity(i)
        } catch (e: Exception) {
            Toast.makeText(ctx, "无法启动安装，请到官网手动下载", Toast.LENGTH_LONG).show()
        }
    }
}
