/*
 * Holds the monitor in the foreground with a persistent low-importance notification while a match
 * is loaded. The companion's start and stop put the caller's tag in the intent; onStartCommand
 * registers the channel, shows the tag in the notification and calls startForeground.
 */
package com.zalsanix.monitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * 前台保活服务：加载比赛后挂一条常驻通知，平板息屏或切到后台时系统也不回收监控端，
 * 接收、发现与比分轮询不中断。start/stop 的 who 标明是哪一端要求保活（如 "tablet"）。
 */
class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground must follow every startForegroundService call, and START_STICKY asks the
     * system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val who = intent?.getStringExtra(EXTRA_WHO).orEmpty()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "保活", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("后台保持运行中（$who）")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_WHO = "who"

        fun start(ctx: Context, who: String) {
            ctx.startForegroundService(Intent(ctx, KeepAliveService::class.java).putExtra(EXTRA_WHO, who))
        }

        /**
         * stopService matches by component, so the who extra selects nothing and any caller's stop
         * ends the service.
         */
        fun stop(ctx: Context, who: String) {
            ctx.stopService(Intent(ctx, KeepAliveService::class.java).putExtra(EXTRA_WHO, who))
        }
    }
}
