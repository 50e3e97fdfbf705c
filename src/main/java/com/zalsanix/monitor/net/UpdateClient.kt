/*
 * Decides whether a newer build of the app is published by comparing the installed versionCode
 * with the one in a remote JSON manifest. fetchUpdate reads the local code first. It then fetches
 * UPDATE_URL with a millisecond timestamp query and no-cache headers so that caches return fresh
 * content. A non-200 status, a parse failure, any exception, or a remote code not greater than the
 * local one all yield null; only a strictly newer code produces an UpdateInfo. The version helpers
 * read PackageManager and fall back to 1 and "" on failure.
 */
package com.zalsanix.monitor.net

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 拉远端的 monitor-update.json 比对当前 versionCode，判断要不要更新。
 *
 * 远端 JSON 形如：
 * {
 *   "versionCode": 3,
 *   "version":     "1.0.2",
 *   "apkUrl":      "https://.../monitor.apk",
 *   "size":        21830592,
 *   "md5":         "...",
 *   "note":        "...",
 *   "force":       false
 * }
 */
object UpdateClient {

    var UPDATE_URL = "https://updates.example/apks/monitor-update.json"

    /** 当前 versionCode。解析失败返 1（最低）。 */
    fun installedVersionCode(context: Context): Int {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // API 28 and later expose the long versionCode; older releases only have the
            // deprecated int field.
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (e: Exception) {
            Log.w("UpdateClient", "read versionCode fail: ${e.message}")
            1
        }
    }

    fun installedVersionName(context: Context): String {
        return try {
            // versionName may be null, so it is mapped to "".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            Log.w("UpdateClient", "read versionName fail: ${e.message}")
            ""
        }
    }

    /** 拉远端 JSON。有新版本返回 UpdateInfo，否则或失败返 null。 */
    fun fetchUpdate(context: Context): UpdateInfo? {
        // Read outside the try; installedVersionCode catches its own errors, so this call cannot
        // escape fetchUpdate.
        val localCode = installedVersionCode(context)
        return try {
            // t=时间戳 防缓存
            val url = URL("$UPDATE_URL?t=${System.currentTimeMillis()}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 6000
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
            }
            conn.connect()
            // Redirects are followed first, so this checks the status of the final response.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return null
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            val o = JSONObject(text)
            val remoteCode = o.optInt("versionCode", 0)
            // Equal codes count as no update (local 3, remote 3 gives null); a manifest without
            // versionCode reads as 0, which never exceeds the fallback local code of 1.
            if (remoteCode <= localCode) return null

            // Missing fields take defaults, so an UpdateInfo can carry an empty apkUrl or md5 and
            // a size of 0; nothing here validates them.
            UpdateInfo(
                version = o.optString("version", ""),
                versionCode = remoteCode,
                apkUrl = o.optString("apkUrl", ""),
                size = o.optLong("size", 0L),
                md5 = o.optString("md5", ""),
                note = o.optString("note", ""),
                force = o.optBoolean("force", false),
            )
        } catch (e: Exception) {
            Log.w("UpdateClient", "fetchUpdate fail: ${e.message}")
            null
        }
    }
}
