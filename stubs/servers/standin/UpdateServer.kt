/*
 * Stand-in for the update server (UpdateClient.UPDATE_URL):
 *   GET /monitor-update.json   the data file's update (versionCode, version, note, force) with
 *                              apkUrl, size and MD5 computed from the APK file it serves
 *   GET /monitor.apk           that file
 */
package standin

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class UpdateServer(private val update: JSONObject, private val apk: File) : StandInServer() {
    val updateUrl: String get() = "$baseUrl/monitor-update.json"

    init {
        route("GET", "/monitor-update.json") {
            val bytes = apk.readBytes()
            val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            Reply(200, JSONObject(update.toString())
                .put("apkUrl", "$baseUrl/monitor.apk").put("size", bytes.size).put("md5", md5))
        }
        route("GET", "/monitor.apk") {
            Reply(200, apk.readBytes(), "application/vnd.android.package-archive")
        }
    }
}
