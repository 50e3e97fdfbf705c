/*
 * Base for the app tests: start builds a MonitorHost from the JSON data, a fresh work folder and
 * the resource package, then launches the activity, and closeHost shuts the host after each test.
 * The helpers read views, toasts and tiles through that host and poll with host.until, so host
 * must be set before any of them is used.
 */
package com.zalsanix.monitor

import android.widget.LinearLayout
import android.widget.TextView
import com.zalsanix.monitor.net.UploadClient
import host.MonitorHost
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.io.File

/** The program as its user starts it: stand-ins on loopback, MonitorActivity from the manifest. */
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var host: MonitorHost
    val app get() = RuntimeEnvironment.getApplication()
    val activity get() = host.activity as MonitorActivity

    fun start(data: JSONObject = data()): MonitorActivity {
        host = MonitorHost(data, tmp.newFolder("work"), apk)
        return host.launch() as MonitorActivity
    }

    /**
     * Guarded because a test that fails before start leaves the lateinit host unset, and reading
     * it would throw.
     */
    @After fun closeHost() { if (::host.isInitialized) host.close() }

    /** Tiles per row of the video area. */
    fun rows() = activity.findViewById<LinearLayout>(R.id.videoContainer).let { c ->
        (0 until c.childCount).map { (c.getChildAt(it) as? LinearLayout)?.childCount ?: 0 }
    }

    fun text(id: String) = (host.view(id) as TextView).text.toString()

    fun toasts(): List<String> = host.toasts()

    /**
     * Both waits fail through check with an IllegalStateException naming the toast part or the
     * condition when host.until gives up.
     */
    fun awaitToast(part: String) = check(host.until { toasts().any { part in it } }) { "no toast with $part in ${toasts()}" }

    fun await(what: String, cond: () -> Boolean) = check(host.until(cond = cond)) { "timed out: $what" }

    /** A phone uploads one fragment of camera cam. */
    fun upload(cam: Int, court: String = "1", match: String = MATCH, ts: Long = System.currentTimeMillis(),
               self: String = "phone$cam", bytes: ByteArray = "frag cam$cam $ts".toByteArray()) =
        UploadClient.upload(TABLET, match, court, cam, 0, ts, bytes, self)

    companion object {
        const val TABLET = "http://127.0.0.1:8080"
        const val MATCH = "ZX2612"
        val apk = File("target/resources.ap_")
        fun data(): JSONObject = StandInServer.loadData(File("stubs/servers/standin-data.json"))
    }
}
