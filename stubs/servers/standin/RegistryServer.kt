/*
 * Stand-in for the registry (RegistryClient.baseUrl, TimeSync, LogUploader):
 *   GET  /api/time                          {ts}: this machine's clock
 *   POST /api/server/{match}                registers the tablet serving a match
 *   GET  /api/server/{match}                {server: ip, port, model, online (heard within ONLINE_MS)}
 *   POST /api/cam/{match}/{court}/{n}       a camera's heartbeat
 *   GET  /api/cam/{match}/{court}/{n}       {cam: the last heartbeat, ts}
 *   POST /api/log/{device}/{match}          writes the diagnostic log under logDir; {ok, file}
 */
package standin

import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class RegistryServer(private val logDir: File) : StandInServer() {
    private val servers = ConcurrentHashMap<String, JSONObject>()
    private val cams = ConcurrentHashMap<String, JSONObject>()

    init {
        route("GET", "/api/time") { Reply(200, JSONObject().put("ts", System.currentTimeMillis())) }
        route("POST", "/api/server") { req ->
            val match = req.tail("/api/server").singleOrNull() ?: return@route Reply(400, fail("match required"))
            servers[match] = req.json().put("ts", System.currentTimeMillis())
            Reply(200, ok())
        }
        route("GET", "/api/server") { req ->
            val match = req.tail("/api/server").singleOrNull()
            val s = servers[match] ?: return@route Reply(404, fail("比赛 $match 没有登记平板"))
            val online = System.currentTimeMillis() - s.getLong("ts") < ONLINE_MS
            Reply(200, ok { put("server", JSONObject(s.toString()).put("online", online)) })
        }
        route("POST", "/api/cam") { req ->
            val key = req.tail("/api/cam").takeIf { it.size == 3 } ?: return@route Reply(400, fail("match/court/n required"))
            cams[key.joinToString("/")] = req.json().put("ts", System.currentTimeMillis())
            Reply(200, ok())
        }
        route("GET", "/api/cam") { req ->
            val cam = cams[req.tail("/api/cam").joinToString("/")] ?: return@route Reply(404, fail("没有心跳"))
            Reply(200, ok { put("cam", cam) })
        }
        route("POST", "/api/log") { req ->
            val (device, match) = req.tail("/api/log").takeIf { it.size == 2 } ?: return@route Reply(400, fail("device/match required"))
            val rel = "${safe(device)}/${safe(match)}/${System.currentTimeMillis()}.json"
            val f = File(logDir, rel)
            f.parentFile.mkdirs()
            f.writeText(req.json().toString(2))
            Reply(200, ok { put("file", rel) })
        }
    }

    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9_.-]"), "_").trimStart('.')

    companion object {
        const val ONLINE_MS = 60_000L
    }
}
