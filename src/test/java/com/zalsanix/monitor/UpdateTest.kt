/*
 * Robolectric tests of UpdateManager's update check. offer launches a MonitorHost whose data
 * carries an update entry and which serves apkFile as the package, so it must run before prompt,
 * which asks for the check and waits for a dialog. A newer version is offered in a dialog,
 * downloaded, checked by MD5 and handed to the installer. Without install permission the user is
 * sent to settings, a forced update cannot be dismissed, and the absence of a newer version is
 * reported only when asked.
 */
package com.zalsanix.monitor

import android.content.Intent
import android.provider.Settings
import com.zalsanix.monitor.net.UpdateManager
import host.MonitorHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    private lateinit var apkFile: File

    private fun offer(update: JSONObject): MonitorActivity {
        // The file holds 3 × 1024 × 1024 bytes, so the dialog shows 约 3.0 MB; the bytes cycle
        // through 0 to 255 and so differ from the 1024 zero bytes written later.
        apkFile = tmp.newFile("monitor.apk").apply { writeBytes(ByteArray(3 * 1024 * 1024) { it.toByte() }) }
        host = MonitorHost(data().put("update", update), tmp.newFolder(), apkFile)
        return host.launch() as MonitorActivity
    }

    /**
     * versionCode 15 counts as newer here, whereas 14 in the last test does not.
     */
    private fun newer(force: Boolean = false) = JSONObject().put("versionCode", 15).put("version", "1.5.0").put("note", "回看保存更快").put("force", force)

    private fun prompt(showNoUpdate: Boolean = true) {
        UpdateManager.checkAndPrompt(activity, showNoUpdate)
        await("dialog") { host.openDialog() != null }
    }

    @Test
    fun newerVersionIsDownloadedCheckedAndInstalled() {
        offer(newer())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        prompt()
        val dialog = shadowOf(host.openDialog())
        assertEquals("版本升级", dialog.title)
        assertEquals("发现新版本 v1.5.0\n\n回看保存更快\n\n大小：约 3.0 MB", dialog.message)
        host.perform("tap 立即升级")
        assertTrue(toasts().contains("开始下载更新…"))
        // The download runs in the background, so the installer intent is awaited.
        await("installer") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun changedPackageFailsTheMd5Check() {
        offer(newer())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        prompt()
        apkFile.writeBytes(ByteArray(1024))     // the file served is no longer the one announced
        host.perform("tap 立即升级")
        awaitToast("安装包校验失败（可能下到了缓存的旧包），请重试或到官网手动下载")
        // A failed check starts no installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun missingInstallPermissionSendsToSettings() {
        offer(newer())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        prompt()
        host.perform("tap 立即升级")
        assertEquals("需要授权", shadowOf(host.openDialog()).title)
        host.perform("tap 去设置")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.zalsanix.monitor", settings.dataString)
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        offer(newer(force = true))
        // showNoUpdate false does not stop the dialog, since a newer version exists.
        prompt(showNoUpdate = false)
        assertFalse(shadowOf(host.openDialog()).isCancelable)
        assertEquals(android.view.View.GONE, host.openDialog()!!.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun noNewerVersionIsToldOnlyWhenAsked() {
        offer(JSONObject().put("versionCode", 14).put("version", "1.4.0"))
        // Without showNoUpdate the check stays silent; a second of pumped clock gives any toast
        // time to appear.
        UpdateManager.checkAndPrompt(activity, false)
        host.pump(1000)
        assertFalse(toasts().any { it.startsWith("已是最新版本") })
        UpdateManager.checkAndPrompt(activity, true)
        awaitToast("已是最新版本 v1.4.0")
        // No dialog appears when nothing newer exists.
        assertNull(host.openDialog())
    }
}
