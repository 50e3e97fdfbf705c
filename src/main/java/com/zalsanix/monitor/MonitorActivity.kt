/*
 * Runs the tablet-side court monitor: phones push video fragments to a TabletReceiver on port
 * 8080, and each fragment is handed to the UI thread and routed by match, court and camera into a
 * CamTile player. Each tile sits in an equal-width grid that reflow rebuilds whenever the set of
 * active cameras or the focused camera changes. Fragments for other courts wait in a bounded
 * per-(court, camera) cache until that court is shown. A challenge sets accepting to false, which
 * the receiver reads through a lambda, and asks every tile for its last 10 seconds. The resulting
 * replay can be played, captured, saved with a JSON sidecar, shared, or uploaded to a PC. Two
 * main-looper loops run alongside: the status line every second and the score fetch every 4
 * seconds while a match and court are set.
 */
package com.zalsanix.monitor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.ui.PlayerView
import com.zalsanix.monitor.databinding.ActivityMonitorBinding
import com.zalsanix.monitor.net.CourtsClient
import com.zalsanix.monitor.net.DiscoveryServer
import com.zalsanix.monitor.net.FollowClient
import com.zalsanix.monitor.net.LogUploader
import com.zalsanix.monitor.net.PcUploader
import com.zalsanix.monitor.net.RegistryClient
import com.zalsanix.monitor.net.ScoreClient
import com.zalsanix.monitor.player.CamTile
import com.zalsanix.monitor.server.TabletReceiver
import com.zalsanix.monitor.util.Device
import com.zalsanix.monitor.util.DiagLog
import com.zalsanix.monitor.util.TimeSync
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * 场边监控主界面（平板端）。
 *
 *   - 按手机端上传的分段自动接入画面，每出现一个新机位就新建一路播放窗口；
 *   - 布局随在线路数变化：1 路铺满、2 路左右、3 路两上一下、4 路田字，更多则每行两路。
 *
 * 挑战回看：各机位回退到最近 10 秒生成回看，期间暂停接收新分段；点「▶ 恢复实时」退出。
 */
class MonitorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMonitorBinding

    // cam -> 该机位所在平铺窗口（根 View，便于换行时重新挂载/选中描边）
    private val tileViews = LinkedHashMap<Int, View>()
    // cam -> 该机位的播放器控制器
    private val camTiles = LinkedHashMap<Int, CamTile>()
    // 当前在线机位
    private val activeCams = LinkedHashSet<Int>()
    // 非当前场地的分段缓存：key=(场地, 机位) value=该机位的分段列表（有界）。
    // 切到该场地时按机位灌进播放器。
    private val pending = ConcurrentHashMap<Pair<String, Int>, MutableList<Pair<ByteArray, Long>>>()

    // 终端（摄像机）注册：去重后展示
    private val terminals = ArrayList<String>(8)

    // 当前加载
    @Volatile private var match: String = ""
    /**
     * Held as a string so it can be compared directly with the court string carried by each
     * fragment; spinner entries are integers and are converted with toString before comparison.
     */
    @Volatile private var curCourt: String = ""

    /**
     * Rebuilt in reflow as the sorted, comma-joined list of active cameras, for example "1,3". It
     * is volatile because pingStatus, which reports it, is called by the receiver.
     */
    @Volatile private var camsSnapshot: String = "" // 在线状态里返回的在线机位清单
    /**
     * Cleared after every successfully routed fragment, so it only ever shows the most recent
     * failure while failures keep happening.
     */
    @Volatile private var lastRouteError: String = "" // 最近一次分段路由异常（诊断用）

    // 场地列表 + 比分轮询
    private val courtList = ArrayList<Int>()
    /**
     * Both handlers post to the main looper, so the score loop and the status loop run on the UI
     * thread. Because they are separate fields, each loop can be cancelled on its own with
     * removeCallbacks.
     */
    private val scoreHandler = Handler(Looper.getMainLooper())
    private var scoreRunnable: Runnable? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroy can remove the self-reposting status runnable; without that it would keep
     * rescheduling every second.
     */
    private var statRunnable: Runnable? = null
    // 最近一次比分板（用于导出/展示）
    @Volatile private var lastScoreboard: ScoreClient.Scoreboard? = null

    /**
     * Null until startReceiver creates it; the null check there stops a second listener from being
     * started on the same port.
     */
    private var receiver: TabletReceiver? = null

    // ---- 回看 / 焦点 ----
    private var focusedCam: Int? = null      // 当前聚焦（放大）的机位
    /**
     * The camera that the replay-bar buttons act on. While it is null, play/pause, screenshot,
     * save and the speed buttons all return without doing anything.
     */
    @Volatile private var activeReplayCam: Int? = null // 正在回看的机位
    // true=正常收分段；false=挑战回看期间暂停接收新分段
    @Volatile private var accepting: Boolean = true
    /**
     * Only set by a successful save in this activity instance, so sharing is unavailable after a
     * restart until something is saved again.
     */
    private var lastSavedFile: File? = null  // 最近一次保存的回看视频（供分享）
    /**
     * Each pair links a playback speed to its button. The list is used both to wire clicks and to
     * highlight the button whose speed matches the tile within 0.001.
     */
    private val speedButtons: List<Pair<Float, Int>> = listOf(
        0.25f to R.id.btnSpd025, 0.5f to R.id.btnSpd05,
        0.75f to R.id.btnSpd075, 1.0f to R.id.btnSpd1
    )
    /**
     * Blocks overlapping location and venue searches. It is reset on the worker thread before the
     * UI result is posted, so a new search can start as soon as results are shown.
     */
    @Volatile private var finding = false // 自动找比赛进行中
    /**
     * Kept as a field so the dialog's item callback can index the same list that produced the
     * labels.
     */
    private var foundVenues: List<FollowClient.Venue> = emptyList() // 最近搜索结果（供弹窗选择）
    private var venueDialog: AlertDialog? = null // 找球馆结果弹窗（退出时关掉防泄漏）
    /**
     * Court to prefer the next time the spinner is filled; set from an auto-loaded venue's court,
     * an adopted fragment's court, or a court switch triggered by a fragment.
     */
    private var wantCourt: Int? = null
    private val FIND_RADIUS_M = 2000 // 自动找比赛的搜索半径（米）
    /**
     * Atomic so the count can be read by pingStatus and incremented during routing without extra
     * locking.
     */
    private val rejected = AtomicInteger(0) // 非当前比赛分段累计拒收数

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMonitorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 诊断日志 + 启动事件
        DiagLog.init(this, "tablet ${Build.MODEL} api${Build.VERSION.SDK_INT} v1.4.0 monitor")
        // DiagLog.init runs on the line above, so this boot event and every later event go to an
        // initialised log.
        DiagLog.event("BOOT", "监控端启动 ip=${Device.getLocalIp(this)}")

        binding.btnLoad.setOnClickListener { loadMatch() }
        // 退出：确认后才真退
        binding.btnExit.setOnClickListener { confirmExit() }
        // 自动 / 手动找球馆：定位附近有比赛的球馆 → 自动加载
        binding.btnAutoFind.setOnClickListener { autoFindMatch() }
        // Both venue buttons share the finding guard, so only one lookup runs at a time.
        binding.btnVenueSearch.setOnClickListener { searchVenuesTablet() }
        // 回看条按钮
        binding.btnResume.setOnClickListener { exitReplay() }
        binding.btnChallenge.setOnClickListener { challengeAll() }
        // 一键清空画面（详见 clearViews）
        binding.btnClearViews.setOnClickListener { clearViews() }
        // 清缓存 + 归零计数（详见 clearCache）
        binding.btnClearCache.setOnClickListener { clearCache() }
        // Replay-bar buttons are wired once here; each handler looks up activeReplayCam when
        // clicked instead of capturing a camera now.
        wireReplayBar()

        // The receiver starts before discovery announces port 8080, and reflow runs last so the
        // empty grid shows the waiting placeholder and the "no camera" switch bar.
        startReceiver()
        startDiscovery()
        syncServerTime() // 启动时与注册中心对齐时钟
        startStatTick()
        reflow()
    }

    /** 启动做一次时钟对齐（后台），失败不阻塞（退回设备时钟） */
    private fun syncServerTime() {
        // The time request runs off the UI thread. Its message in tvRecv is overwritten by the
        // one-second status tick as soon as a match is loaded or any fragment has been received.
        Thread {
            val ok = TimeSync.sync(RegistryClient.baseUrl + "/api/time")
            runOnUiThread {
                binding.tvRecv.text = if (ok) "时钟已对齐服务器 (${TimeSync.offsetMs}ms)"
                                      else "⚠ 时钟同步失败，仍用本机时间"
            }
        }.start()
    }

    /**
     * 一键清空画面：退出回看，释放全部机位播放器与平铺窗口，丢弃缓存分段。
     * 不停接收、发现与注册；新分段到达时会自动重建窗口。
     */
    private fun clearViews() {
        // Leaves replay first so every tile exits replay mode and accepting is true again before
        // the players are released.
        exitReplay()                                      // 退回实时接收态
        // Must run before camTiles is cleared, because releaseTiles only walks the tiles that are
        // still in the map.
        releaseTiles()                                    // 释放所有机位播放器
        activeCams.clear()
        camsSnapshot = ""
        camTiles.clear()
        tileViews.clear()
        focusedCam = null
        // Cached fragments for other courts are dropped too, so switching court afterwards starts
        // empty.
        pending.clear()                                   // 丢弃其他场地的缓存分段
        binding.videoContainer.removeAllViews()           // 清空平铺窗口
        reflow()                                          // 回到「等待机位信号」占位
        showToast("已清空画面（新分段到达会自动重建窗口）")
        DiagLog.event("CLEAN", "清空画面：已释放全部机位窗口与播放器")
    }

    /**
     * 清空缓存：先清画面，再删缓存目录里的 frag_* / replay_* 临时文件，并把收段计数归零。
     * 不停接收、发现与注册。
     */
    private fun clearCache() {
        // The views are cleared on the UI thread first; only the file deletion and counter reset
        // move to the background thread.
        clearViews()                                              // 先清画面
        Thread {
            // 1) 删缓存目录临时文件。尽力而为，单个删失败不影响整体。
            var files = 0
            var bytes = 0L
            try {
                // listFiles can return null, which skips the loop. Only regular files whose names
                // start with frag_ or replay_ are touched.
                cacheDir.listFiles()?.forEach { f ->
                    if (!f.isFile) return@forEach
                    if (f.name.startsWith("frag_") || f.name.startsWith("replay_")) {
                        // The size is added before the delete is attempted, so the reported total
                        // includes files whose delete failed.
                        bytes += f.length()
                        if (f.delete()) files++
                    }
                }
            } catch (_: Exception) { }
            // 2) 归零收段计数
            receiver?.resetCounters()
            // Integer division rounds down: 1.5 MB of files reports 1MB, and anything under 1 MB
            // reports 0MB.
            val mb = bytes / 1024 / 1024
            DiagLog.event("CLEAN", "清空缓存：删除 ${files} 个临时文件，释放 ${mb}MB，计数已清零")
            runOnUiThread {
                Toast.makeText(this,
                    "🗑 已清空 $files 个临时文件（释放 ${mb}MB），收段计数已清零",
                    Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /** 上报一条结构化诊断（附带当前场地） */
    private fun uploadDiag(reason: String, extra: Map<String, String>) {
        // The upload runs on its own thread. With a blank match the tag "nomatch" is sent, and
        // because the court entry is added last with map plus, it replaces any "court" key in
        // extra.
        Thread {
            val r = LogUploader.upload(RegistryClient.baseUrl,
                "tablet-${Build.MODEL}", match.ifBlank { "nomatch" }, reason,
                extra + mapOf("court" to curCourt))
            DiagLog.event("DIAG", "日志上报($reason): ok=${r.ok} file=${r.file} msg=${r.msg}")
        }.start()
    }

    private fun startDiscovery() {
        // Discovery announces this IP with port 8080, the same fixed port the receiver listens on.
        val ip = Device.getLocalIp(this)
        binding.tvIp.text = "本机IP: $ip"
        DiscoveryServer.start(ip, 8080, Build.MODEL)
    }

    // 接收端口固定 8080，与发现服务广播的端口一致。
    private fun startReceiver() {
        if (receiver != null) return
        // The fragment and terminal callbacks go to onFragment and onTerminal. The last lambda
        // reads accepting at each call, so entering or leaving a challenge takes effect on the
        // next fragment without restarting the receiver.
        receiver = TabletReceiver(
            { m, c, cam, bytes, ts -> onFragment(m, c, cam, bytes, ts) },
            { name, ip, cam, m, c -> onTerminal(name, ip, cam, m, c) },
            8080,
            { pingStatus() },
            { accepting }   // 回看挑战期间不接收新分段
        ).also { it.start() }
        // 启动即反馈监听是否成功（端口被占会显示失败）
        val r = receiver!!
        // listening is checked right after start; when the port is taken this shows the failure
        // text, and fragments cannot reach the activity.
        if (r.listening) {
            binding.tvRecv.text = "接收端口 8080 已就绪，等待手机上传…"
        } else {
            binding.tvRecv.text = "⚠ 接收端口 8080 监听失败（被占用？）"
        }
    }

    /**
     * 组装给 TabletReceiver 的在线状态：已加载比赛、场地、在线机位、拒收数、
     * 最近路由异常、是否接收中与设备型号。
     */
    private fun pingStatus(): JSONObject = JSONObject().apply {
        // An empty match gives loaded=false; routeErr stays empty until a routing exception is
        // caught.
        put("match", match)
        put("court", curCourt)
        put("loaded", match.isNotEmpty())
        put("cams", camsSnapshot)               // 例 "1,2"（机位）
        put("rejected", rejected.get())         // 非当前比赛分段累计拒收
        put("routeErr", lastRouteError)         // 最近一次路由异常（空=正常）
        put("accepting", accepting)             // false=回看挑战中，暂停接收
        put("device", Build.MODEL)
    }

    // 状态栏统计：每秒刷新一次「已收段数/场地/机位/缓存/拒收/冻结」。
    private fun startStatTick() {
        // Reposts itself every 1000 ms. With a match it shows the received count, court, sorted
        // cameras, the deepest tile queue, rejects and a frozen mark. Without a match it only
        // writes once fragments have arrived, otherwise tvRecv keeps its last message.
        statRunnable = object : Runnable {
            override fun run() {
                val recv = receiver?.receivedCount() ?: 0
                if (match.isNotEmpty()) {
                    val camsStr = if (activeCams.isEmpty()) "无" else activeCams.sorted().joinToString(",")
                    // 缓存 = 各路中排队最深的一路
                    val maxCache = camTiles.values.maxOfOrNull { it.queuedCount() } ?: 0
                    val rej = if (rejected.get() > 0) " · 拒收" + rejected.get() else ""
                    // The frozen mark appears when any single tile reports frozen, not only when
                    // all of them do.
                    val frozen = if (camTiles.values.any { it.isFrozen() }) " · ⏸已冻结(手机已停录)" else ""
                    binding.tvRecv.text = "已收 $recv 段 · 场地${curCourt} 机位[$camsStr] · 缓存${maxCache}s$rej$frozen"
                } else if (recv > 0) {
                    binding.tvRecv.text = "已收 $recv 段 · 正在自动接入…"
                }
                // Rescheduling happens after the text is written, so the loop keeps running even
                // with no match and no fragments.
                uiHandler.postDelayed(this, 1000)
            }
        }
        // The first run happens on the next main-loop pass, then every second after that.
        uiHandler.post(statRunnable!!)
    }

    // ======== 比赛加载 / 场地 / 比分 ========

    private fun loadMatch() {
        // The field is assigned before the empty check, so pressing load with an empty box sets
        // match to empty and then returns.
        match = binding.etMatch.text.toString().trim()
        if (match.isEmpty()) return
        Toast.makeText(this, "已加载比赛 $match", Toast.LENGTH_SHORT).show()
        // 前台服务保活（平板侧）
        KeepAliveService.start(this, "tablet")
        registerSelf()   // 登记平板在线
        loadCourts(match)
        startScorePolling()
    }

    /** 登记平板在线状态到注册中心（后台线程） */
    private fun registerSelf() {
        // Does nothing until a match is set; the network call runs on its own thread with this
        // tablet's IP and port 8080.
        if (match.isEmpty()) return
        Thread {
            RegistryClient.registerServer(match, Device.getLocalIp(this), 8080, Build.MODEL)
        }.start()
    }

    /** 退出前确认：已加载比赛时说明退出后会停止接收画面与比分刷新。 */
    private fun confirmExit() {
        // The dialog text names the match only when one is loaded.
        val loaded = match.isNotEmpty()
        val msg = if (loaded)
            "退出后将停止接收画面与比分刷新（比赛「$match」）。\n确定要退出吗？"
        else
            "确定要退出场边监控吗？"
        AlertDialog.Builder(this)
            .setTitle("退出")
            .setMessage(msg)
            .setPositiveButton("退出") { _, _ ->
                DiagLog.event("APP", "退出 App match=$match")
                // Closes every activity in this task, not only this screen, which then runs
                // onDestroy cleanup.
                finishAffinity()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Wrapped in runOnUiThread so worker threads can call it. A color string that parseColor
     * rejects is caught, leaving the text updated in its previous color.
     */
    private fun setFindText(msg: String, color: String = "#8b949e") = runOnUiThread {
        binding.tvFind.text = msg
        try { binding.tvFind.setTextColor(Color.parseColor(color)) } catch (_: Exception) {}
    }

    /**
     * Either coarse or fine location permission is enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * 自动找比赛：定位后查附近（2km）「正在比赛」的球馆；只有一个直接加载，多个弹窗选。
     * 没取到定位则列出所有正在比赛的球馆供人工选。
     */
    private fun autoFindMatch() {
        // Request code 3 is matched in onRequestPermissionsResult, which calls this method again
        // once permission is granted.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                3
            )
            setFindText("需要定位权限；也可用「🔍 搜球馆」按名字找", "#d29922")
            return
        }
        // Checked after the permission branch, so a permission prompt can be shown even while
        // another search is running.
        if (finding) return
        finding = true
        setFindText("📍 正在定位并查找附近比赛…", "#d29922")
        Thread {
            // Blocks this worker for up to 8000 ms; it must stay off the main thread because the
            // location callback is delivered on the main looper.
            val loc = locateOnce(8000)
            val live: List<FollowClient.Venue>
            if (loc != null) {
                // Keeps venues from 0 to 2000 m inclusive: 2000 stays, 2001 is dropped, and a
                // negative distance, which chooseVenue treats as unknown, is also dropped.
                live = FollowClient.venuesSearch("", true, 30, loc.first, loc.second)
                    .filter { it.distM in 0..FIND_RADIUS_M }
            } else {
                // 没拿到定位：退化为列出所有「正在比赛」的球馆，由人工选
                live = FollowClient.venuesSearch("", true, 20)
            }
            // Reset before the result is posted, so a new search may start while the result dialog
            // is still open.
            finding = false
            runOnUiThread {
                // Decision order: no venues gives an error text that depends on whether a location
                // was found; no location means always choose by hand; exactly one nearby venue
                // loads directly; more than one opens the picker.
                if (live.isEmpty()) {
                    if (loc != null) {
                        setFindText(
                            "附近 ${FIND_RADIUS_M / 1000} 公里内没有正在比赛的球馆 · 可用「🔍 搜球馆」找别的馆",
                            "#f85149"
                        )
                    } else {
                        setFindText("定位失败且没有正在比赛的球馆 · 可用「🔍 搜球馆」按名字找", "#f85149")
                    }
                } else if (loc == null) {
                    // 无定位兜底：列出所有正在比赛的球馆供人工选
                    chooseVenue(live, "正在比赛的球馆（未取到定位，请手动选择）")
                } else if (live.size == 1) {
                    autoLoadVenue(live[0])
                } else {
                    chooseVenue(live, "附近有比赛的球馆")
                }
            }
            DiagLog.event("FIND", "自动找比赛 定位=${loc != null} 命中球馆=${live.size}")
        }.also { it.isDaemon = true }.start()
    }

    /** 「🔍 搜球馆」：按关键词搜；空则列全部正在比赛的球馆 */
    private fun searchVenuesTablet() {
        // An empty query passes true as the second argument, the same call shape as the
        // no-location fallback in autoFindMatch, but with a limit of 30.
        if (finding) return
        val q = binding.etVenueQ.text.toString().trim()
        finding = true
        setFindText(if (q.isEmpty()) "🔍 搜索正在比赛的球馆…" else "🔍 搜索「$q」…", "#d29922")
        Thread {
            val venues = FollowClient.venuesSearch(q, q.isEmpty(), 30)
            finding = false
            runOnUiThread {
                if (venues.isEmpty()) {
                    val tip = if (q.isEmpty()) "当前没有正在比赛的球馆，可输入球馆名再搜"
                    else "没搜到「$q」，换个关键词"
                    setFindText(tip, "#f85149")
                } else if (venues.size == 1) {
                    autoLoadVenue(venues[0])
                } else {
                    val title = if (q.isEmpty()) "正在比赛的球馆" else "搜索「$q」"
                    chooseVenue(venues, title)
                }
            }
            DiagLog.event("FIND", "搜球馆 q=\"$q\" → ${venues.size} 个")
        }.also { it.isDaemon = true }.start()
    }

    /** 列球馆供选：弹窗列出全部（进行中场次数 + 距离），选中直接自动加载。 */
    private fun chooseVenue(vs: List<FollowClient.Venue>, title: String) {
        // Saved before the dialog opens because the item click resolves the tapped index against
        // this list.
        foundVenues = vs
        val items = vs.map { v ->
            val live = if (v.liveCount > 0) " ·${v.liveCount}场比赛" else ""
            // Example: 1234 m shows "（1.2km）", 850 m shows "（850m）", and a negative distance adds
            // nothing.
            val dist = if (v.distM >= 0) "（${if (v.distM >= 1000) "%.1fkm".format(v.distM / 1000.0) else "${v.distM}m"}）" else ""
            "${v.name}$live$dist"
        }.toTypedArray()
        // Kept so onDestroy can dismiss the dialog if the activity closes while it is open.
        venueDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items) { _, which -> autoLoadVenue(foundVenues[which]) }
            .setNegativeButton("取消", null)
            .show()
        setFindText("找到 ${vs.size} 个球馆，请在弹窗中选择", "#3fb950")
    }

    /** 选中球馆 → 自动读取其进行中的比赛并加载 */
    private fun autoLoadVenue(v: FollowClient.Venue) {
        setFindText("正在读取「${v.name}」的比赛…", "#d29922")
        Thread {
            // Runs on a daemon thread using the chosen venue's coordinates; the result is applied
            // on the UI thread.
            val m = FollowClient.discoverLive(v.lat, v.lng, 0)
            runOnUiThread {
                // Needs both ok and a non-empty access code. wantCourt is set before loadMatch, so
                // when loadCourts later fills the spinner it selects that court.
                if (m.ok && m.accessCode.isNotEmpty()) {
                    binding.etMatch.setText(m.accessCode)
                    if (m.court > 0) wantCourt = m.court
                    loadMatch()
                    // Written after loadMatch, so this success text replaces the "reading"
                    // message.
                    setFindText("已自动加载：比赛${m.accessCode} · 第${m.matchNo}场 场地${m.court} · ${m.tournamentName}", "#3fb950")
                    DiagLog.event("FIND", "自动加载 比赛=${m.accessCode} 场地=${m.court} 第${m.matchNo}场 球馆=${v.name}")
                } else {
                    setFindText("「${v.name}」暂无进行中的比赛：${m.err.ifEmpty { "请稍后再试" }}", "#f85149")
                }
            }
        }.also { it.isDaemon = true }.start()
    }

    /**
     * 取一次当前定位（lat,lng），用于就近找球馆。
     * 先用各定位源缓存的最近位置；没有再实时请求一次（网络定位优先，否则 GPS），最多等 waitMs。
     * 失败返回 null。
     */
    private fun locateOnce(waitMs: Long): Pair<Double, Double>? = try {
        // The whole body is wrapped in try, so any failure, including a SecurityException from the
        // location manager, returns null.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 先用系统已缓存的最近位置（最快）
        val cached = listOf(LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { try { if (lm.isProviderEnabled(it)) lm.getLastKnownLocation(it) else null } catch (_: Exception) { null } }
            .maxByOrNull { it.time }
        if (cached != null) cached.latitude to cached.longitude else {
            // 没有缓存再实时取一次
            var result: Location? = null
            // The worker waits on this latch, and the first location callback releases it.
            val latch = CountDownLatch(1)
            val listener = object : LocationListener {
                override fun onLocationChanged(l: Location) { result = l; latch.countDown() }
                @Deprecated("") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                override fun onProviderEnabled(p: String) {}
                override fun onProviderDisabled(p: String) {}
            }
            // Network is used when enabled, otherwise GPS is tried even if it is disabled; in that
            // case the request or the wait simply yields no fix.
            val prov = if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
            // Registration is posted to the UI thread with the main looper, so the callback runs
            // there while this thread blocks in await.
            runOnUiThread { try { lm.requestLocationUpdates(prov, 0, 0f, listener,
                Looper.getMainLooper()) } catch (_: Exception) {} }
            // Returns either after the first fix or after waitMs; after a timeout result is still
            // null, and null is returned.
            latch.await(waitMs, TimeUnit.MILLISECONDS)
            // Listener removal always runs after the wait, whether or not a fix arrived.
            try { lm.removeUpdates(listener) } catch (_: Exception) {}
            result?.let { it.latitude to it.longitude }
        }
    } catch (_: Exception) { null }

    /**
     * Only request code 3 is handled; the grant is checked again with hasLocationPermission
     * instead of reading grantResults.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 3) {
            if (hasLocationPermission()) autoFindMatch()
            else setFindText("定位权限被拒绝，请用「🔍 搜球馆」按名字找", "#f85149")
        }
    }

    /**
     * If the fetch returns null or no courts, courts 1 to 8 are offered and the status shows the
     * typed code in place of a name.
     */
    private fun loadCourts(code: String) {
        Thread {
            val ci = CourtsClient.fetchCourts(code)
            runOnUiThread {
                val courts = if (ci != null && ci.courts.isNotEmpty()) ci.courts else (1..8).toList()
                populateCourtSpinner(courts)
                binding.tvScoreCompact.text = "比赛 ${if (ci != null) ci.name else code} · 共 ${courts.size} 个场地"
            }
        }.start()
    }

    /** 填充场地 Spinner（显示“场地 N”）；列表没变则不动。优先选中 wantCourt，否则保留原选中场地。 */
    private fun populateCourtSpinner(courts: List<Int>) {
        // List equality compares the elements, so an identical court list keeps the current
        // adapter, listener and selection.
        if (courtList == courts) return
        val pos = binding.spinnerCourt.selectedItemPosition
        // The previously selected court number is read before courtList is cleared, because the
        // spinner position only makes sense against the old list.
        val previous: Int? = if (pos >= 0 && pos < courtList.size) courtList[pos] else null
        courtList.clear()
        courtList.addAll(courts)
        val adapter = ArrayAdapter(this,
            R.layout.spinner_item,
            courts.map { "场地 $it" })
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        binding.spinnerCourt.adapter = adapter
        binding.spinnerCourt.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // setSelection and user taps both land here; only a court different from curCourt
                // triggers showCourt, which rebuilds every tile.
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Selecting the court already shown (as the first fill of the list does) keeps its tiles.
                    val court = courtList.getOrNull(pos)?.toString() ?: return
                    if (court != curCourt) showCourt(court)
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        // wantCourt wins over the previous selection. If the target is missing, position 0 is
        // used: courts [1,2,3] with wantCourt 5 select "场地 1".
        val target = wantCourt ?: previous
        val sel = if (target != null) courts.indexOf(target) else -1
        if (courts.isNotEmpty()) binding.spinnerCourt.setSelection(if (sel < 0) 0 else sel)
    }

    private fun startScorePolling() {
        // Any earlier loop is removed first, so calling this for each loaded match never runs two
        // polling loops.
        scoreRunnable?.let { scoreHandler.removeCallbacks(it) }
        scoreRunnable = object : Runnable {
            override fun run() {
                val m = match
                // Reads the court from the spinner on every tick, not from curCourt; a missing
                // selection gives 0 and skips the fetch.
                val c = courtList.getOrNull(binding.spinnerCourt.selectedItemPosition) ?: 0
                if (m.isNotEmpty() && c > 0) {
                    Thread {
                        val sb = ScoreClient.fetchCurrentMatchup(m, c)
                        runOnUiThread { updateScoreboard(sb) }
                    }.start()
                }
                // Reschedules every 4000 ms whether or not a fetch was started, so polling picks
                // up a match loaded later.
                scoreHandler.postDelayed(this, 4000)
            }
        }
        scoreHandler.post(scoreRunnable!!)
    }

    private fun stopScorePolling() {
        scoreRunnable?.let { scoreHandler.removeCallbacks(it) }
        scoreRunnable = null
    }

    /** 把比分写进紧凑状态行 */
    private fun updateScoreboard(sb: ScoreClient.Scoreboard?) {
        // A failed fetch keeps the last good scoreboard, which the saved-replay JSON and file
        // naming still use.
        if (sb != null) lastScoreboard = sb   // 缓存供导出用
        if (sb == null) {
            binding.tvScoreCompact.text = if (match.isNotEmpty())
                "比赛 $match · 场地 $curCourt · 等待比分" else "比分：加载比赛后显示"
            return
        }
        // The serve suffix appears only when a server name is present; empty team names show as A队
        // and B队.
        val srv = sb.serverName.takeIf { it.isNotEmpty() }?.let { " · 发球:$it" } ?: ""
        binding.tvScoreCompact.text =
            "${sb.teamAName.ifEmpty { "A队" }} ${sb.scoreA}:${sb.scoreB} ${sb.teamBName.ifEmpty { "B队" }}$srv"
    }

    // ======== 多路接入 ========

    /** 切场地：释放旧流重来，并灌入该场地已缓存的分段 */
    private fun showCourt(court: String) {
        // curCourt is set first so the pending lookups below use the new court; all tiles and
        // views are then released and cleared.
        curCourt = court
        releaseTiles()
        activeCams.clear()
        camsSnapshot = ""
        camTiles.clear()
        tileViews.clear()
        binding.videoContainer.removeAllViews()
        // 按(场地,机位)灌入缓存的分段
        for (cam in 1..4) {
            // remove takes the list out of the map, so each cached batch is played once; within a
            // batch, fragments are fed oldest first.
            val frags = pending.remove(curCourt to cam) ?: continue
            for ((bytes, ts) in frags) {
                ensureTile(cam)
                activeCams.add(cam)
                camTiles[cam]?.addFragment(bytes, ts)
            }
        }
        reflow()
        if (match.isNotEmpty()) binding.tvScoreCompact.text = "比赛 $match · 场地 $curCourt"
    }

    /**
     * Only releases the players; callers clear camTiles and tileViews themselves afterwards.
     */
    private fun releaseTiles() {
        for (t in camTiles.values) t.release()
    }

    /** 为某机位建一路（窗口+播放器）并启动 */
    private fun ensureTile(cam: Int) {
        // Does nothing for a camera that already has a tile, so routing can call it on every
        // fragment.
        if (tileViews.containsKey(cam)) return
        // Inflated without a parent; addRow sets layout params when it places the view.
        val view = LayoutInflater.from(this).inflate(R.layout.tile_camera, null)
        view.findViewById<TextView>(R.id.tvCam).text = "机位 $cam"
        view.findViewById<TextView>(R.id.tvStat).text = "● 直播"
        val pv = view.findViewById<PlayerView>(R.id.playerView)
        // 有信号后隐藏「无信号」提示
        val tile = CamTile(this, pv) {
            runOnUiThread { view.findViewById<TextView>(R.id.tvSignal).visibility = View.GONE }
        }
        tileViews[cam] = view
        camTiles[cam] = tile
        view.setOnClickListener { onTileClick(cam) }   // 点一下放大/还原

        // 回看进度条：拖动跳转（仅回看态可见，由 updateTileStates 控显示）
        val bar = view.findViewById<SeekBar>(R.id.seekBar)
        // A mutable holder captured by both listeners; while the user drags, playback progress
        // does not move the bar.
        val dragging = object { var v = false }
        // Progress is in thousandths of the duration: at 10000 ms, dragging to 250 seeks to 2500
        // ms, and position 2500 shows progress 250.
        bar.max = 1000
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                val tile = camTiles[cam] ?: return
                val dur = tile.durationMs()
                // A zero or unknown duration skips the seek, and the same check guards the
                // division in onProgress.
                if (dur > 0) tile.seekTo(dur * progress / 1000L)
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { dragging.v = true }
            override fun onStopTrackingTouch(sb: SeekBar?) { dragging.v = false }
        })
        tile.onProgress = { pos, dur ->
            if (!dragging.v && dur > 0) {
                bar.progress = (pos * 1000L / dur).toInt()
            }
        }
        // 回看生成失败：记录并上报，标记该机位
        tile.onReplayError = { msg ->
            runOnUiThread {
                DiagLog.event("REPLAY-FAIL", "机位$cam 生成回看失败: $msg")
                uploadDiag("tablet-replay-merge-fail", mapOf("cam" to cam.toString(), "error" to msg))
                vGen(cam)?.let {
                    it.text = "生成失败：${msg.take(18)}"
                    it.setBackgroundColor(Color.parseColor("#f85149"))
                }
            }
        }
        // Only the camera currently driven by the replay bar resets the play button, so a replay
        // ending on another tile leaves the bar unchanged.
        tile.onReplayEnded = {
            runOnUiThread {
                if (activeReplayCam == cam) {
                    binding.btnRpPlayPause.text = "▶ 播放"
                    updateTileStates()
                }
            }
        }
        // Started only after every callback is attached.
        tile.start()
    }

    /** 按当前“放大/总览”规则排布平铺窗口（放大=单机位铺满；总览=全部按行） */
    private fun reflow() {
        // All views are removed first and re-added below. A focused camera that is no longer
        // active falls back to the full overview.
        binding.videoContainer.removeAllViews()
        val focus = focusedCam
        val cams = if (focus != null && activeCams.contains(focus)) listOf(focus)
                   else activeCams.sorted()
        // The snapshot always lists every active camera, even when only the focused one is
        // displayed.
        camsSnapshot = activeCams.sorted().joinToString(",")

        // 1 fills the screen, 2 sit side by side, 3 give two on top and one below, 4 form a
        // two-by-two grid; 5 give rows [1,2], [3,4], [5].
        when (cams.size) {
            0 -> {
                val tv = TextView(this).apply {
                    text = "等待机位信号（手机录制端开始上传后自动出现窗口）"
                    setTextColor(Color.parseColor("#8b949e"))
                    gravity = Gravity.CENTER
                    textSize = 14f
                }
                binding.videoContainer.addView(tv, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            }
            1 -> addRow(listOf(cams[0]))
            2 -> addRow(listOf(cams[0], cams[1]))
            3 -> { addRow(listOf(cams[0], cams[1])); addRow(listOf(cams[2])) }
            4 -> { addRow(listOf(cams[0], cams[1])); addRow(listOf(cams[2], cams[3])) }
            else -> {
                var i = 0
                while (i < cams.size) { addRow(cams.subList(i, minOf(i + 2, cams.size))); i += 2 }
            }
        }
        // 顶部机位切换条：随接入实时刷新
        rebuildCamSwitcher()
    }

    /** 一行平铺：把这些机位的窗口等宽排进一行 */
    private fun addRow(row: List<Int>) {
        // Every row gets weight 1 with zero height, so rows split the height equally; each tile
        // gets weight 1 with zero width, so tiles split their row's width equally.
        val rowView = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        for (cam in row) {
            val v = tileViews[cam] ?: continue
            (v.parent as? ViewGroup)?.removeView(v)
            v.layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            rowView.addView(v)
        }
        binding.videoContainer.addView(rowView)
    }

    // 比赛切换策略：
    //   空闲态首条分段到达 → 自动接入该比赛；
    //   接入后只收该比赛的分段，其他比赛的分段计入拒收。
    //   其他场地的分段：尚未有在线机位时切到该场地；已有在线机位则按(场地,机位)缓存。
    private fun routeFragment(m: String, c: String, cam: Int, bytes: ByteArray, ts: Long) {
        // Any throwable is caught so one bad fragment cannot break the UI-thread callback; its
        // description becomes lastRouteError and is logged.
        try {
            // When idle, the first fragment's match and court are adopted, so the next check
            // passes and curCourt already equals c.
            if (match.isEmpty()) autoAdoptMatch(m, c)     // 空闲态首条到达 → 自动接入
            // Fragments for any other match are only counted.
            if (m != match) { rejected.incrementAndGet(); return }   // 别的比赛 → 挡掉
            if (c != curCourt) {
                if (activeCams.isNotEmpty()) {
                    // 已接入当前场地 → 其他场地分段按(场地,机位)缓存，最多保留 15 段
                    val q = pending.getOrPut(c to cam) { mutableListOf() }
                    synchronized(q) { q.add(bytes to ts); while (q.size > 15) q.removeAt(0) }
                    return
                }
                // 当前场地还没有机位 → 直接切到来片的场地
                wantCourt = c.toIntOrNull()
                selectCourtInSpinner(c)
                showCourt(c)
            }
            // A new camera gets a tile and a relayout; a known camera only goes through
            // ensureTile, which does nothing when the tile exists.
            if (cam !in activeCams) {
                activeCams.add(cam)
                ensureTile(cam)                            // 新机位 → 新建一路平铺窗口
                reflow()
            } else {
                ensureTile(cam)
            }
            camTiles[cam]?.addFragment(bytes, ts)
            lastRouteError = ""
        } catch (e: Throwable) {
            lastRouteError = "${e.javaClass.simpleName}: ${e.message}"
            DiagLog.event("ROUTE-ERR", "分段路由异常 cam=$cam m=$m c=$c: $lastRouteError")
        }
    }

    /**
     * The receiver's callback is moved onto the UI thread, so all routing state and views are
     * changed there.
     */
    private fun onFragment(m: String, c: String, cam: Int, bytes: ByteArray, ts: Long) = runOnUiThread {
        routeFragment(m, c, cam, bytes, ts)
    }

    /** 自动接入：空闲态收到首条分段 → 绑定该比赛（无需手输） */
    private fun autoAdoptMatch(m: String, c: String) {
        // Called from routeFragment on the UI thread, so the runOnUiThread block below runs
        // immediately; match is set before the rest so later checks see it.
        match = m
        wantCourt = c.toIntOrNull()
        runOnUiThread {
            binding.etMatch.setText(m)
            Toast.makeText(this, "已自动接入比赛 $m（手机端来流）", Toast.LENGTH_SHORT).show()
        }
        registerSelf()           // 登记在线
        loadCourts(m)            // 拉场地列表（后台）
        startScorePolling()
        showCourt(c)             // 切到首条分段所在场地并灌入缓存
    }

    /** 把来片的场地在场地 Spinner 里选中 */
    private fun selectCourtInSpinner(c: String) {
        // A non-numeric court returns at once. A court not yet in the loaded list, for example
        // before loadCourts finishes, leaves the spinner alone.
        val idx = courtList.indexOf(c.toIntOrNull() ?: return)
        if (idx >= 0) binding.spinnerCourt.setSelection(idx)
    }

    /** 轻量提示（Toast） */
    private fun showToast(msg: String) {
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    // ======== 挑战 / 回看 ========

    /**
     * 挑战：暂停接收新分段，各路生成最近 10 秒的回看（标签显示进度）。
     * 全部结束后：有成功的路就进入回看（选中第一路）；全部失败则恢复接收。
     */
    private fun challengeAll() {
        // Only active cameras that still have a player are included, in ascending order.
        val targets = activeCams.sorted().filter { camTiles.containsKey(it) }
        if (targets.isEmpty()) { showToast("还没有机位画面，无法挑战"); return }
        // Accepting is switched off before replays are built, so the receiver stops taking
        // fragments during the challenge.
        accepting = false
        setHoldUi(true)
        for (t in targets) vGen(t)?.let { tv ->
            tv.text = "生成中 0%"; tv.setTextColor(Color.parseColor("#0e1116")); tv.setBackgroundColor(Color.parseColor("#f0b429")); tv.visibility = View.VISIBLE
        }
        showToast("⚡ 挑战：正在生成各机位最近 10 秒视频…")
        // Both counters are changed only inside callbacks posted to the UI thread, so no locking
        // is needed.
        var remaining = targets.size
        var genedCount = 0   // 生成成功的路数
        for (cam in targets) {
            val tile = camTiles[cam] ?: continue
            // The progress callback updates the label text; the completion callback records
            // success or failure and counts down remaining.
            tile.enterReplayMode(10000L, true, { pct -> vGen(cam)?.text = "生成中 $pct%" }) { success, msg ->
                runOnUiThread {
                    if (success) { genedCount++; vGen(cam)?.let { it.text = "✓ 已就绪 · 点击播放"; it.setBackgroundColor(Color.parseColor("#3fb950")) } }
                    else {
                        // 失败原因上报
                        DiagLog.event("REPLAY-FAIL", "机位$cam 生成回看失败: $msg")
                        uploadDiag("tablet-replay-merge-fail", mapOf("cam" to cam.toString(), "error" to msg))
                        vGen(cam)?.let { it.text = "生成失败：${msg.take(18)}"; it.setBackgroundColor(Color.parseColor("#f85149")) }
                    }
                    remaining--
                    if (remaining <= 0) {
                        if (genedCount > 0) {
                            activeReplayCam = targets.first()
                            selectTile(targets.first())
                            setReplayUi(true, targets.first())
                            updateTileStates()
                            rebuildCamSwitcher()
                            showToast("⚡ 挑战就绪：${genedCount} 路已回退到 10 秒前。点画面放大播放，或用面板切机位")
                        } else {
                            // When every camera failed, receiving resumes and the hold banner is
                            // hidden.
                            accepting = true        // 全失败 → 恢复接收
                            setHoldUi(false)
                            updateTileStates()
                            showToast("挑战失败：没有可用的回看内容（画面时长不足）")
                        }
                    }
                }
            }
        }
    }

    /** 点某路：放大该路（已在回看模式则继续播放）；再点一次还原总览 */
    private fun onTileClick(cam: Int) {
        // Tapping the focused camera again returns to the overview. Any other tap focuses that
        // camera, relays out and draws its border.
        val tile = camTiles[cam] ?: return
        if (focusedCam == cam) {                       // 再点一次 → 还原总览
            focusedCam = null; selectTile(-1); reflow(); return
        }
        focusedCam = cam
        reflow()           // 先切窗口（只留该机位）
        selectTile(cam)
        // A tile already in replay mode also becomes the replay-bar target, resumes playback and
        // hides its status label.
        if (tile.isReplayMode) {                       // 已在回看模式：放大+播放
            activeReplayCam = cam
            tile.resume()
            setReplayUi(true, cam)
            vGen(cam)?.visibility = View.GONE
            showToast("机位$cam 回看播放中")
        }
    }

    /** 取某机位平铺窗口的生成状态标签 */
    internal fun vGen(cam: Int): TextView? = tileViews[cam]?.findViewById(R.id.tvGen)

    // ======== 机位切换面板 ========
    // 顶部一排按钮：「全部」+ 每个在线机位。点机位 = 放大该路（复用 onTileClick），
    // 点「全部」= 还原总览。

    /** 重建顶部机位切换条 */
    private fun rebuildCamSwitcher() {
        // Rebuilt from scratch on each call; with no active cameras only a placeholder text is
        // shown.
        val bar = binding.camSwitchBar
        bar.removeAllViews()
        val orderedCams = activeCams.sorted()
        if (orderedCams.isEmpty()) {
            bar.addView(TextView(this).apply {
                text = "暂无接入机位"
                textSize = 11f
                setTextColor(Color.parseColor("#8b949e"))
            })
            return
        }

        // Every button gets weight 1 with zero width, so "all" and each camera share the bar
        // equally; the selected one is highlighted.
        fun addBtn(label: String, selected: Boolean, onClick: () -> Unit) {
            val btn = Button(this).apply {
                text = label
                textSize = 11f
                minWidth = 0; minHeight = 0
                setPadding(4, 4, 4, 4)
                setBackgroundColor(Color.parseColor(if (selected) "#1f6feb" else "#21262d"))
                setOnClickListener { onClick() }
            }
            // 平分宽度
            bar.addView(btn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        // 「全部」= 总览
        addBtn("⊞ 全部", /*selected=*/focusedCam == null) {
            focusedCam = null
            selectTile(-1)
            reflow()
        }
        // Camera buttons reuse onTileClick, so they behave exactly like tapping the tile itself.
        for (cam in orderedCams) {
            val selected = focusedCam == cam
            addBtn("机位$cam", selected) { onTileClick(cam) }
        }
    }

    /** 给选中机位的平铺窗口画金色描边（未选则无边） */
    private fun selectTile(cam: Int) {
        // Callers pass -1 to clear every border; otherwise only the matching camera gets the
        // stroke.
        for ((c, v) in tileViews) {
            val sel = v.findViewById<View>(R.id.selBorder)
            sel?.background = selDrawable(c == cam)
        }
    }

    /** 选中金边 / 无边框 */
    private fun selDrawable(selected: Boolean): Drawable = GradientDrawable().apply {
        // A transparent fill keeps the video visible; a stroke width of 6 draws the border and 0
        // hides it.
        setColor(Color.TRANSPARENT)
        setStroke(if (selected) 6 else 0, Color.parseColor("#f0b429"))
    }

    /** 恢复实时：各路退出回看，恢复接收，收起回看条与提示条，刷新标签与切换条。 */
    private fun exitReplay() {
        // Every tile leaves replay mode, not only the active one, and receiving resumes straight
        // away.
        for (t in camTiles.values) t.exitReplayMode()
        accepting = true
        activeReplayCam = null
        setReplayUi(false, -1)
        setHoldUi(false)
        updateTileStates()
        selectTile(-1)
        // 隐藏各路生成状态标签
        for (c in tileViews.keys) vGen(c)?.visibility = View.GONE
        rebuildCamSwitcher()
        showToast("已恢复实时接收")
    }

    /**
     * Shows or hides the replay bar; when shown, the speed highlight and play label come from that
     * camera's tile, defaulting to 1.0x and "play" if it has none.
     */
    private fun setReplayUi(replaying: Boolean, cam: Int) {
        binding.replayBar.visibility = if (replaying) View.VISIBLE else View.GONE
        if (replaying) {
            binding.tvReplayCam.text = "⏪ 回看: 机位$cam"
            val tile = camTiles[cam]
            updateSpeedUI(tile?.speed ?: 1.0f)
            binding.btnRpPlayPause.text = if (tile?.isPlaying == true) "⏸ 暂停" else "▶ 播放"
        }
        updateTileStates()
    }

    /** 同步各路状态标签：直播=绿、停录=灰、回看=琥珀；回看模式下显示进度条。 */
    private fun updateTileStates() {
        // The replay camera's label is amber; the others show grey while receiving is paused and
        // green otherwise. The seek bar follows each tile's own replay mode.
        for ((cam, v) in tileViews) {
            val tv = v.findViewById<TextView>(R.id.tvStat) ?: continue
            if (activeReplayCam == cam) {
                tv.text = "⏪ 回看中"
                tv.setTextColor(Color.parseColor("#f0b429"))
            } else {
                if (!accepting) {
                    tv.text = "⏸ 已停录"; tv.setTextColor(Color.parseColor("#8b949e"))
                } else { tv.text = "● 直播"; tv.setTextColor(Color.parseColor("#3fb950")) }
            }
            val inReplay = camTiles[cam]?.isReplayMode == true
            v.findViewById<SeekBar>(R.id.seekBar)?.visibility = if (inReplay) View.VISIBLE else View.GONE
        }
    }

    private fun updateSpeedUI(speed: Float) {
        // Uses the same 0.001 tolerance as for matching the tile's speed, so a speed of 0.5
        // highlights only its own button.
        for ((sp, id) in speedButtons) {
            findViewById<Button>(id).setBackgroundColor(
                Color.parseColor(if (abs(sp - speed) < 0.001f) "#1f6feb" else "#21262d")
            )
        }
    }

    /** 回看条按钮。 */
    private fun wireReplayBar() {
        // The button text follows togglePlayback's return value, so it reflects the state after
        // the toggle.
        binding.btnRpPlayPause.setOnClickListener {
            val cam = activeReplayCam ?: return@setOnClickListener
            val tile = camTiles[cam] ?: return@setOnClickListener
            val nowPlaying = tile.togglePlayback()
            binding.btnRpPlayPause.text = if (nowPlaying) "⏸ 暂停" else "▶ 播放"
        }
        binding.btnRpShot.setOnClickListener {
            val cam = activeReplayCam ?: return@setOnClickListener
            screenshotTile(cam)
        }
        binding.btnRpCast.setOnClickListener { castScreen() }
        binding.btnRpExit.setOnClickListener { exitReplay() }
        binding.btnRpSave.setOnClickListener { saveReplay(activeReplayCam) }
        // 上传全部已保存视频到电脑
        binding.btnRpUpload.setOnClickListener { uploadAllToPc() }
        binding.btnBackfillJson.setOnClickListener { backfillMissingReplayJson() }
        binding.btnRpShare.setOnClickListener { shareLast() }
        // A speed change is applied only to the current replay camera; the other tiles keep their
        // own speed.
        for ((sp, id) in speedButtons) {
            findViewById<Button>(id).setOnClickListener {
                val cam = activeReplayCam ?: return@setOnClickListener
                camTiles[cam]?.let { it.speed = sp }
                updateSpeedUI(sp)
            }
        }
    }

    /** 截屏：对该机位播放的 SurfaceView 做 PixelCopy，存为 PNG 到应用图片目录下的 zalsanix/。 */
    private fun screenshotTile(cam: Int) {
        // Needs a SurfaceView with a non-zero size; otherwise a toast says the picture is not
        // ready.
        val tile = camTiles[cam] ?: return
        val surface = tile.playerView.videoSurfaceView as? SurfaceView
        if (surface == null || surface.width == 0 || surface.height == 0) {
            Toast.makeText(this, "画面尚未就绪，暂无法截屏", Toast.LENGTH_SHORT).show(); return
        }
        val bmp = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
        // The PixelCopy result is delivered on the main looper, so writing the file and showing
        // toasts happen on the UI thread.
        PixelCopy.request(surface, bmp, { result ->
            if (result == PixelCopy.SUCCESS) {
                val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "zalsanix")
                dir.mkdirs()
                // Named after the current match, court, camera and capture time in milliseconds,
                // so repeated captures do not overwrite each other.
                val f = File(dir, "replay_${match}_${curCourt}_cam${cam}_${System.currentTimeMillis()}.png")
                try {
                    FileOutputStream(f).use { out ->
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    Toast.makeText(this, "已保存截屏:\n${f.absolutePath}", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "截屏保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } else Toast.makeText(this, "截屏失败 (code $result)", Toast.LENGTH_SHORT).show()
        }, Handler(Looper.getMainLooper()))
    }

    /** 投屏：打开系统投屏设置。 */
    private fun castScreen() {
        // Any failure to start the cast settings screen, such as no handler on the device, becomes
        // a toast.
        try { startActivity(Intent("android.settings.CAST_SETTINGS")) }
        catch (_: Exception) { Toast.makeText(this, "未找到投屏设置入口", Toast.LENGTH_SHORT).show() }
    }

    /**
     * 保存该机位当前的回看视频：按约定重命名到 zalsanix_replay 目录，并写同名 .json 详情。
     */
    private fun saveReplay(cam: Int?) {
        val c = cam ?: return
        val tile = camTiles[c] ?: return
        showToast("正在保存回看视频…")
        // The save result comes back through a callback; renaming and writing JSON run on the UI
        // thread, and on failure path holds the message shown.
        tile.saveCurrentReplay(match, curCourt, c) { ok, path ->
            runOnUiThread {
                if (ok) {
                    // Renamed first so the JSON sidecar is named after the final file; if the
                    // rename fails the original path is kept and used.
                    val f = renameToRecriteFormat(File(path))
                    lastSavedFile = f
                    val jsonOk = writeReplayJson(f, c)
                    Toast.makeText(this, "已保存回看视频:\n${f.name}\n" +
                        (if (jsonOk) "📄 已生成详情 JSON（同名 .json）" else "⚠ JSON 生成失败"),
                        Toast.LENGTH_LONG).show()
                } else Toast.makeText(this, "保存失败: $path", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 按约定算回看视频的保存文件与相对路径：
     *   文件名：日期_比赛号后4位_场地_局号_对阵ID后4位.mp4（重名时追加 _2、_3…）
     *   路径：日期/比赛号后7位/场地/局号_对阵ID后7位
     * 没有对阵 ID 时用局号代替，都没有则为 "0"；局号缺省为 1。
     */
    private fun recriteNameParts(): Pair<File, String> {
        // Example: match "9876543210", matchup ID "55501234", game 3, court "2" give the name
        // "yyyyMMdd_3210_2_3_1234.mp4" and the path "yyyyMMdd/6543210/2/3_5501234". An existing
        // name gets _2, then _3.
        val sb = lastScoreboard
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // Strings no longer than n are kept whole, so a 3-character match stays 3 characters.
        fun tail(s: String, n: Int) = if (s.length > n) s.takeLast(n) else s
        // 比赛号的后 7 位 / 后 4 位
        val match7 = tail(match, 7)
        val match4 = tail(match, 4)
        val mid = sb?.matchupId.orEmpty()
        // Without a matchup ID the game number is used, and without a scoreboard "0".
        val matchup7 = (mid.takeIf { it.isNotEmpty() })?.let { tail(it, 7) } ?: sb?.matchNo?.toString() ?: "0"
        val matchup4 = (mid.takeIf { it.isNotEmpty() })?.let { tail(it, 4) } ?: sb?.matchNo?.toString() ?: "0"
        // The game number falls back to 1 here, while the matchup parts above fall back to "0".
        val cNo = sb?.matchNo ?: 1
        val relPath = "${date}/$match7/$curCourt/${cNo}_$matchup7"
        val videoNameSaved = "${date}_${match4}_${curCourt}_${cNo}_$matchup4"
        // Probes _2, _3 and so on until a name is unused.
        var f = File(videoSaveDir(), "$videoNameSaved.mp4")
        var n = 2
        while (f.exists()) {
            f = File(videoSaveDir(), "${videoNameSaved}_${n++}.mp4")
        }
        return f to relPath
    }

    /**
     * mkdirs runs on every call, so callers always get an existing directory when it can be
     * created.
     */
    private fun videoSaveDir(): File =
        File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "zalsanix_replay").apply { mkdirs() }

    /** 把保存的回看 mp4 按约定改名；失败则保留原文件。 */
    private fun renameToRecriteFormat(src: File): File {
        return try {
            // The relative path is not used here; any failure in naming or renaming keeps the
            // source file.
            val (f, _) = recriteNameParts()
            if (src.renameTo(f)) f else src
        } catch (_: Exception) { src }
    }

    /** 为回看视频生成同名 .json 元信息（比赛、场地、机位、队伍、比分、时长）。 */
    private fun writeReplayJson(video: File, cam: Int): Boolean {
        // Without a scoreboard, scores are -1, names and status are empty, and match_no is JSON
        // null.
        return try {
            val sb = lastScoreboard
            val now = System.currentTimeMillis()
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val o = JSONObject().apply {
                put("video_file", video.name)
                put("app", "zalsanix-monitor")
                put("device", Build.MODEL)
                put("generated_at", fmt.format(Date(now)))
                put("generated_at_epoch_ms", now)
                put("match_id", match)
                put("court", curCourt)
                put("cam", cam)
                put("match_no", sb?.matchNo ?: JSONObject.NULL)
                put("team_a", JSONObject().apply {
                    put("name", sb?.teamAName ?: "")
                    put("players", JSONArray(sb?.teamAPlayers ?: emptyList<String>()))
                })
                put("team_b", JSONObject().apply {
                    put("name", sb?.teamBName ?: "")
                    put("players", JSONArray(sb?.teamBPlayers ?: emptyList<String>()))
                })
                put("score", JSONObject().apply {
                    put("a", sb?.scoreA ?: -1)
                    put("b", sb?.scoreB ?: -1)
                    put("server", sb?.serverName ?: "")
                    put("status", sb?.status ?: "")
                })
                // The duration comes from the tile at write time, and is 0 when the tile is gone.
                put("duration_ms", camTiles[cam]?.durationMs() ?: 0L)
            }
            // The sidecar name adds .json to the full file name, for example x.mp4.json.
            val jsonFile = File(video.absolutePath + ".json")
            jsonFile.writeText(o.toString(2))
            DiagLog.event("SAVE", "回看 JSON 已写: ${jsonFile.name} match=$match court=$curCourt cam=$cam 局=${sb?.matchNo ?: "null"}")
            true
        } catch (e: Exception) {
            DiagLog.event("SAVE", "回看 JSON 写入失败: ${e.message}")
            false
        }
    }

    /**
     * 保证该回看视频有配套同名 .json：已有则跳过；没有则从文件名解析
     * 比赛/场地/局号/对阵尾号，并读取视频时长，生成一份基本元数据 JSON。
     * 返回：true=已有或新生成；false=写入失败。
     */
    private fun ensureReplayJson(video: File): Boolean {
        // An existing sidecar is kept unchanged, so sidecars from saveReplay are never overwritten
        // with backfilled data.
        val jsonFile = File(video.absolutePath + ".json")
        if (jsonFile.exists()) return true
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val o = JSONObject().apply {
                put("video_file", video.name)
                put("app", "zalsanix-monitor")
                put("device", Build.MODEL)
                put("generated_at", fmt.format(Date()))
                put("generated_at_epoch_ms", System.currentTimeMillis())
                put("backfilled", true)   // 标记此条为补生成的元信息
                // 文件名格式：日期_比赛号_场地_局号_对阵尾号.mp4
                val m = Regex("""^(\d{8})_([^_]+)_([^_]+)_(\d+)_([^_]+)\.mp4$""").find(video.name)
                if (m != null) {
                    // The date group is skipped because generated_at already records when this
                    // JSON was written.
                    val (_, matchId, court, matchNo, matchupTail) = m.destructured
                    put("match_id", matchId)
                    put("court", court)
                    put("cam", JSONObject.NULL)   // 文件名里没有机位
                    put("match_no", matchNo.toIntOrNull() ?: JSONObject.NULL)
                    put("matchup_id_tail", matchupTail)
                } else {
                    put("match_id", JSONObject.NULL)
                    put("court", JSONObject.NULL)
                    put("match_no", JSONObject.NULL)
                    put("matchup_id_tail", JSONObject.NULL)
                }
                // The retriever is released in finally, and any error while reading the duration
                // records 0.
                put("duration_ms", try {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(video.absolutePath)
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    } finally { mmr.release() }
                } catch (_: Throwable) { 0L })
            }
            jsonFile.writeText(o.toString(2))
            DiagLog.event("BACKFILL", "补生成详情 JSON: ${jsonFile.name}")
            true
        } catch (e: Exception) {
            DiagLog.event("BACKFILL", "补生成失败: ${video.name} ${e.message}")
            false
        }
    }

    /** 批量补生成：扫描回看目录，给所有缺 .json 的视频补一份，并提示补件数与已有数。 */
    private fun backfillMissingReplayJson() {
        val dir = videoSaveDir()
        val videos = dir.listFiles { f -> f.isFile && f.extension.equals("mp4", true) } ?: emptyArray()
        var made = 0
        var already = 0
        for (v in videos) {
            // Videos that already have a sidecar are only counted; made counts only successful
            // writes, so failures appear in neither number.
            if (File(v.absolutePath + ".json").exists()) { already++; continue }
            if (ensureReplayJson(v)) made++
        }
        val msg = if (made > 0) "已补生成 $made 个旧回看的详情 JSON（另有 $already 个已有）"
                  else "无需补生成（全部 $already 个回看已有 JSON）"
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        DiagLog.event("BACKFILL", "批量补生成完成 made=$made skipped=$already")
    }

    /** 上传全部已保存视频到电脑：有记住的地址直接传，否则先扫描局域网再选择。 */
    private fun uploadAllToPc() {
        val dir = videoSaveDir()
        // Null from listFiles, for example if the directory cannot be read, becomes an empty list.
        val videos = dir.listFiles { f -> f.isFile && f.extension.equals("mp4", true) }
            ?.filter { it.exists() }.orEmpty()
        if (videos.isEmpty()) {
            Toast.makeText(this, "还没有已保存的视频（请先在回看时点「保存」）", Toast.LENGTH_SHORT).show()
            return
        }
        // 先读取已记住的电脑地址（免发现）
        val prefs = getSharedPreferences("zalsanix_monitor", MODE_PRIVATE)
        // A blank stored address triggers a LAN scan; otherwise the upload goes straight to the
        // stored address.
        val saved = prefs.getString("pc_url", "") ?: ""
        // Once a PC address is saved, discovery is skipped for later uploads until a new choice
        // in the dialogs overwrites it or an upload to it fails entirely, which forgets it.
        if (saved.isBlank()) {
            Toast.makeText(this, "正在扫描局域网电脑（约4秒）…", Toast.LENGTH_SHORT).show()
            Thread {
                // A discovery exception is treated as no PCs found, which leads to the
                // manual-address dialog.
                val pcs = try { PcUploader.discover() } catch (_: Exception) { emptyList() }
                runOnUiThread { pickPcAndUpload(videos, pcs) }
            }.start()
        } else {
            doUploadToPc(videos, saved)
        }
    }

    /** 上传相对路径：能从文件名解析时为 日期/比赛号/场地/局号_对阵尾号，否则按当前比赛/场地归档。 */
    private fun relOf(name: String): String {
        // The same pattern as the backfill: a parsed name maps to date/match/court/game_matchup,
        // anything else to the current match and court.
        val m = Regex("""^(\d{8})_([^_]+)_([^_]+)_(\d+)_([^_]+)\.mp4$""").find(name)
        return if (m != null) {
            val (date, matchId, court, matchNo, matchupTail) = m.destructured
            "$date/$matchId/$court/${matchNo}_$matchupTail"
        } else {
            // With no match loaded, unparseable files all go to one shared folder.
            if (match.isBlank()) "monitor_unsorted" else "monitor/$match/court$curCourt"
        }
    }

    /** 选电脑后上传全部视频；没扫到电脑则手动输入地址。 */
    private fun pickPcAndUpload(videos: List<File>, pcs: List<PcUploader.Pc>) {
        val labels = pcs.map { "${it.name}  ${it.url}" }.toTypedArray()
        // Uses the platform AlertDialog; the chosen address is stored before the upload begins.
        android.app.AlertDialog.Builder(this)
            .setTitle(if (pcs.isEmpty()) "未扫到电脑，手动输入地址" else "选择电脑（将上传 ${videos.size} 个视频）")
            .setItems(if (pcs.isEmpty()) arrayOf("手动输入") else labels) { _, which ->
                if (pcs.isNotEmpty()) {
                    val url = pcs[which].url
                    getSharedPreferences("zalsanix_monitor", MODE_PRIVATE).edit().putString("pc_url", url).apply()
                    doUploadToPc(videos, url)
                } else promptPcUrl(videos)
            }
            .setNeutralButton("手动输入") { _, _ -> promptPcUrl(videos) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun promptPcUrl(videos: List<File>) {
        // Any input starting with "http", including https, is stored and used as is.
        val input = EditText(this).apply { hint = "http://192.168.1.20:6090" }
        android.app.AlertDialog.Builder(this)
            .setTitle("电脑端 zalsanix-exe 地址（将上传 ${videos.size} 个视频）")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val url = input.text.toString().trim()
                if (url.startsWith("http")) {
                    getSharedPreferences("zalsanix_monitor", MODE_PRIVATE).edit().putString("pc_url", url).apply()
                    doUploadToPc(videos, url)
                } else Toast.makeText(this, "地址无效", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 批量上传：每个视频及其 .json 依次上传到电脑，最后提示成功/失败数。 */
    private fun doUploadToPc(videos: List<File>, pcUrl: String) {
        // Files are uploaded one after another on a single thread, each video followed by its
        // sidecar.
        Toast.makeText(this, "开始上传 ${videos.size} 个视频到电脑…", Toast.LENGTH_SHORT).show()
        Thread {
            var ok = 0
            var fail = 0
            for (v in videos) {
                // A sidecar is created if missing; if that write fails, the JSON step is skipped
                // and counted as success.
                ensureReplayJson(v)   // 上传前兜底补 JSON
                // 路径解析出错时退回按当前比赛/场地归档
                val rel = try { relOf(v.name) } catch (_: Exception) { "monitor/$match/court$curCourt" }
                val rf = PcUploader.upload(pcUrl, v, rel, "file", "video/mp4")
                val jf = File(v.absolutePath + ".json")
                val rj = if (jf.exists()) PcUploader.upload(pcUrl, jf, rel, "json", "application/json")
                         else PcUploader.Result(true, "", "")
                DiagLog.event("PC-UP", "上传电脑 ok=${rf.ok} json=${jf.name}=${rj.ok} rel=$rel msg=${rf.msg}${rj.msg}")
                // A video counts as uploaded only if both the video and its sidecar succeed.
                if (rf.ok && rj.ok) ok++ else fail++
            }
            // Nothing got through: the address is forgotten, so the next upload scans again.
            if (ok == 0) getSharedPreferences("zalsanix_monitor", MODE_PRIVATE).edit().remove("pc_url").apply()
            // The summary counts videos, not individual files.
            val final = "✅ 上传完成：成功 $ok / 失败 $fail（共 ${videos.size} 个）"
            runOnUiThread { Toast.makeText(this, final, Toast.LENGTH_LONG).show() }
        }.start()
    }

    /** 分享最近一次保存的回看视频到其他 app。 */
    private fun shareLast() {
        // A file deleted since it was saved is treated the same as nothing saved.
        val f = lastSavedFile
        if (f == null || !f.exists()) {
            Toast.makeText(this, "还没有已保存的视频（请先在回看时点「保存」）", Toast.LENGTH_SHORT).show(); return
        }
        try {
            // The authority must match a FileProvider declared for this app, otherwise
            // getUriForFile throws and the catch below shows the message.
            val uri = FileProvider.getUriForFile(this, "com.zalsanix.monitor.fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, "分享回看视频"))
        } catch (e: Exception) {
            Toast.makeText(this, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // ======== 回看提示条 ========

    // 挑战回看期间显示的提示条（已停止接收新视频）。
    private fun setHoldUi(show: Boolean) {
        // The text is set only when shown; hiding leaves the text in place.
        binding.tvHoldBanner.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            binding.tvHoldBanner.text = "⏸ 回看中 · 服务器已停止接收新视频（手机可继续录制，点「▶ 恢复实时」才有新画面）"
        }
    }

    // ======== 终端 / 连接 ========

    private fun onTerminal(name: String, ip: String, cam: Int, m: String, c: String) {
        // The whole line is the key for de-duplication, so the same phone reporting a different
        // match or court is added as a new entry.
        val line = buildString {
            append(name)
            if (ip.isNotEmpty()) append("($ip)")
            append(" 机位$cam")
            if (m.isNotEmpty()) append(" 比赛$m/$c")
        }
        runOnUiThread {
            if (line !in terminals) {
                terminals.add(line)
                binding.tvTerminals.text =
                    "已连接终端(${terminals.size}): ${terminals.joinToString("、")}"
                Toast.makeText(this, "📱 终端已连接: $line", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Polling loops stop and the dialog closes before players are released and the receiver,
     * discovery and keep-alive service stop, so no scheduled tick touches released tiles.
     */
    override fun onDestroy() {
        // 退出时停轮询、关弹窗、释放播放器、停接收/发现/前台服务。
        stopScorePolling()
        statRunnable?.let { uiHandler.removeCallbacks(it) }
        try { venueDialog?.dismiss() } catch (_: Exception) {}
        venueDialog = null
        releaseTiles()
        receiver?.stop()
        DiscoveryServer.stop()
        KeepAliveService.stop(this, "tablet")               // 停前台服务
        super.onDestroy()
    }

    /**
     * Back asks for confirmation only while a match is loaded; otherwise it behaves as usual.
     */
    override fun onBackPressed() {
        if (match.isNotEmpty()) confirmExit() else super.onBackPressed()
    }
}
