/*
 * Stand-in for the tablet the program runs on, under Robolectric: it starts the outside-server
 * stand-ins on loopback, points every base URL at them, launches the manifest's launcher activity
 * with the real resources, plays the user's part (perform) and prints the screen.
 *
 * Its device part covers only what Robolectric lacks: location permission and a fix, completion
 * of DownloadManager downloads, and (HostMedia) what the video files hold.
 */
package host

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.zalsanix.monitor.net.CourtsClient
import com.zalsanix.monitor.net.FollowClient
import com.zalsanix.monitor.net.RegistryClient
import com.zalsanix.monitor.net.ScoreClient
import com.zalsanix.monitor.net.UpdateClient
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.PcReceiver
import standin.RefereeServer
import standin.RegistryServer
import standin.UpdateServer
import standin.VenuesServer
import standin.objects
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.time.Duration

class MonitorHost(data: JSONObject, workDir: File, apk: File) : AutoCloseable {
    val referee = RefereeServer(data).also { it.start() }
    val venues = VenuesServer(data).also { it.start() }
    val registry = RegistryServer(File(workDir, "logs")).also { it.start() }
    val pcs = data.optJSONArray("pcs").objects().mapIndexed { i, pc ->
        PcReceiver(File(workDir, "pc$i"), pc.optString("name")).also { it.start() }
    }
    val update = UpdateServer(data.optJSONObject("update") ?: JSONObject(), apk).also { it.start() }

    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<out Activity>? = null
    private var toastsPrinted = 0
    private val downloadsDone = HashSet<Long>()
    private var permissionAnswered: Any? = null

    val activity: Activity get() = controller?.get() ?: error("not launched")

    init {
        CourtsClient.refereeBaseUrl = referee.baseUrl
        ScoreClient.refereeBaseUrl = referee.baseUrl
        FollowClient.refereeBaseUrl = referee.baseUrl
        FollowClient.venuesBaseUrl = venues.baseUrl
        RegistryClient.baseUrl = registry.baseUrl
        UpdateClient.UPDATE_URL = update.updateUrl
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest has no launcher activity")
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(cls, intent).setup()
        pump(300)
        return activity
    }

    /** Runs the main looper, the clock and the device for ms of real time. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            completeDownloads()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        } while (System.currentTimeMillis() < end)
    }

    /** Pumps until cond holds or timeoutMs passes; returns cond. */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) return false
            pump(STEP_MS)
        }
        return true
    }

    /** One action of the user (or of the device), as the README lists them. */
    fun perform(line: String) {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        val rest = line.trim().substringAfter(' ', "")
        when (words[0]) {
            "type" -> field(words[1]).setText(words.getOrElse(2) { "" })
            "click" -> check(view(words[1]).performClick()) { "${words[1]} does nothing on click" }
            "tap" -> tap(rest)
            "select" -> (view(words[1]) as Spinner).setSelection(words[2].toInt())
            "seek" -> seek(words[1].toInt(), words[2].toInt())
            "back" -> activity.onBackPressed()
            "wait" -> pump(words[1].toLong())
            "dump" -> {}
            "grant-location" -> grantLocation()
            "location" -> location(words[1].toDouble(), words[2].toDouble())
            else -> error("unknown action: $line")
        }
        pump(ACTION_SETTLE_MS)
    }

    fun view(idName: String): View {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        return activity.findViewById(id) ?: error("no view $idName on screen")
    }

    private fun field(idName: String): EditText =
        if (idName == "dialog") openDialog()?.let { d -> views(d.window!!.decorView).filterIsInstance<EditText>().firstOrNull() }
            ?: error("no text field in an open dialog")
        else view(idName) as EditText

    fun openDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** The dialog's list items; null for a dialog without a list. */
    private fun items(d: AlertDialog): Array<CharSequence>? = runCatching { shadowOf(d).items }.getOrNull()

    /** Taps the visible button, tile, dialog button or dialog item that reads label. */
    fun tap(label: String) {
        openDialog()?.let { d ->
            for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
                val b = d.getButton(which)
                if (b != null && b.visibility == View.VISIBLE && b.text.toString() == label) { b.performClick(); return }
            }
            val i = items(d)?.indexOfFirst { it.toString() == label } ?: -1
            if (i >= 0) { shadowOf(d).clickOnItem(i); return }
        }
        // Tapping calls performClick on the nearest ancestor with a click listener instead of
        // dispatching touch events, so touch listeners, long clicks and overlapping views play no
        // part.
        val hit = views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }
            ?: error("nothing on screen reads \"$label\"")
        generateSequence<View>(hit) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick()
            ?: error("\"$label\" does nothing on tap")
    }

    /** Drags camera cam's replay seek bar to permille, as a finger does. */
    fun seek(cam: Int, permille: Int) {
        val bar = tiles().firstOrNull { tileCam(it) == "机位 $cam" }?.findViewById<SeekBar>(id("seekBar"))
            ?: error("no tile for camera $cam")
        // Progress is set with fromUser true, so the listener's onProgressChanged sees a user
        // change, but unlike a real drag, onStartTrackingTouch and onStopTrackingTouch are never
        // called.
        ReflectionHelpers.callInstanceMethod<Any>(ProgressBar::class.java, bar, "setProgressInternal",
            ClassParameter.from(Int::class.javaPrimitiveType, permille),
            ClassParameter.from(Boolean::class.javaPrimitiveType, true),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))
    }

    /** The user allows location in the system's permission prompt. */
    fun grantLocation() {
        val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(*perms)
        val asked = shadowOf(activity).lastRequestedPermission
        // Unlike the system prompt, both location permissions are granted whatever was asked, and
        // every permission in the latest request is reported granted, including any other than
        // location; a request already answered is not answered again, and an earlier request that
        // was never answered stays unanswered.
        if (asked != null && asked !== permissionAnswered) {
            permissionAnswered = asked
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
    }

    /** The device gets a location fix. */
    fun location(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Both the GPS and the network provider get the same fix, with a fixed 10 m accuracy
            // and the current time, where the platform reports each provider's own fix.
            shadowOf(lm).simulateLocation(Location(provider).apply {
                latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis()
            })
        }
    }

    /** The device's download service: fetches each enqueued download, then announces it done. */
    fun completeDownloads() {
        val dm = app.getSystemService(DownloadManager::class.java)
        val shadowDm = shadowOf(dm)
        for (id in 0..shadowDm.requestCount.toLong()) {
            val request = shadowDm.getRequest(id) ?: continue
            if (!downloadsDone.add(id)) continue
            val req = shadowOf(request)
            val dest = File(req.destination.path!!)
            // The whole file is fetched on the calling thread during a pump step, so no progress
            // shows before the completion broadcast, unlike the platform's service; total size and
            // bytes so far are both set to whatever reached the destination, also after a failed
            // fetch, and a failed request is never retried, since its id was already recorded as
            // done.
            val ok = try {
                dest.parentFile?.mkdirs()
                URL(req.uri.toString()).openStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
                true
            } catch (e: Exception) {
                false
            }
            req.status = if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            req.totalSize = dest.length()
            req.bytesSoFar = dest.length()
            dm.getUriForDownloadedFile(id)?.let { uri ->
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(dest) }
            }
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.packageName))
        }
    }

    /** Every visible text, tile, the open dialog, and the toasts and started intents since the last print. */
    fun screen(): String = buildString {
        appendLine("── screen ──")
        describe(activity.window.decorView, this)
        openDialog()?.let { d ->
            val sd = shadowOf(d)
            appendLine("dialog: ${sd.title ?: ""}")
            sd.message?.takeIf { it.isNotEmpty() }?.let { appendLine("  message: $it") }
            items(d)?.forEach { appendLine("  item: $it") }
            views(d.window!!.decorView).filterIsInstance<EditText>().forEach { appendLine("  field: ${it.text} (${it.hint})") }
            for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)) {
                d.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.let { appendLine("  button: ${it.text}") }
            }
        }
        val toasts = toasts()
        for (t in toasts.drop(toastsPrinted)) appendLine("toast: $t")
        toastsPrinted = toasts.size
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { appendLine("started: ${intentText(it)}") }
        generateSequence { shadowOf(app).nextStartedService }.forEach { appendLine("service: ${intentText(it)}") }
    }

    /** The texts of every toast shown so far. */
    fun toasts(): List<String> = shadowOf(app).shownToasts.map { ReflectionHelpers.getField<String>(shadowOf(it), "text") }

    private fun describe(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        if (tileCam(v) != null) {
            val parts = listOf("tvCam", "tvStat", "tvGen", "tvSignal").mapNotNull { n ->
                v.findViewById<TextView>(id(n))?.takeIf { it.visibility == View.VISIBLE && it.text.isNotEmpty() }?.text
            }
            out.appendLine("tile: ${parts.joinToString(" · ")}")
            return
        }
        val name = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        when (v) {
            is Spinner -> out.appendLine("[$name] ${v.selectedItem ?: ""} (${(0 until v.count).joinToString(" | ") { "${v.getItemAtPosition(it)}" }})")
            is EditText -> out.appendLine("[$name] ${v.text} (${v.hint ?: ""})")
            is Button -> out.appendLine("(${v.text})")
            is TextView -> if (v.text.isNotEmpty()) out.appendLine(if (name != null) "$name: ${v.text}" else "${v.text}")
        }
        if (v is ViewGroup && v !is Spinner) for (i in 0 until v.childCount) describe(v.getChildAt(i), out)
    }

    private fun intentText(i: Intent): String {
        val inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        return listOfNotNull(i.action, i.component?.className, i.type, i.data,
            inner?.let { "[${intentText(it)} ${it.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java) ?: ""}]" })
            .joinToString(" ")
    }

    fun tiles(): List<View> = views(activity.window.decorView).filter { tileCam(it) != null }

    private fun tileCam(v: View): String? =
        if (v is ViewGroup && v.id != id("videoContainer")) (v.findViewById<TextView>(id("tvCam")))?.takeIf { it.parent === v }?.text?.toString()
        else null

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    private fun views(root: View): List<View> =
        if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    override fun close() {
        try { controller?.pause()?.stop()?.destroy() } catch (_: Exception) {}
        (listOf(referee, venues, registry, update) + pcs).forEach { it.close() }
    }

    companion object {
        const val STEP_MS = 20L
        const val ACTION_SETTLE_MS = 300L
    }
}
