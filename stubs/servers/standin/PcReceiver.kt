/*
 * Stand-in for the PC receiver the replays are uploaded to:
 *   UDP beacon {url, name, port} broadcast to port 6091 every second
 *   POST /api/upload  multipart (rel, filename, kind, file): stores the file as root/rel/filename,
 *                     answers {ok, path}; a file it cannot store is refused {ok:false, error}
 */
package standin

import org.json.JSONObject
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class PcReceiver(private val root: File, private val name: String) : StandInServer() {
    @Volatile private var beaconing = true

    init {
        route("POST", "/api/upload") { req ->
            val boundary = req.headers["content-type"].orEmpty().substringAfter("boundary=", "")
            if (boundary.isEmpty()) return@route Reply(400, fail("multipart required"))
            val parts = multipart(req.body, boundary)
            val rel = parts["rel"]?.let { String(it, Charsets.UTF_8) }.orEmpty()
            val filename = parts["filename"]?.let { String(it, Charsets.UTF_8) }.orEmpty()
            val file = parts["file"] ?: return@route Reply(400, fail("file part required"))
            if (filename.isEmpty() || rel.contains("..") || filename.contains(".."))
                return@route Reply(400, fail("bad name"))
            val out = File(File(root, rel), filename)
            try {
                out.parentFile.mkdirs()
                out.writeBytes(file)
            } catch (e: Exception) {
                return@route Reply(500, fail("无法保存 ${out.path}: ${e.message}"))
            }
            Reply(200, ok { put("path", "$rel/$filename") })
        }
    }

    override fun start(): StandInServer {
        super.start()
        Thread({
            DatagramSocket().use { sock ->
                sock.broadcast = true
                val beacon = JSONObject().put("url", baseUrl).put("name", name).put("port", port)
                    .toString().toByteArray()
                while (beaconing) {
                    try {
                        sock.send(DatagramPacket(beacon, beacon.size, InetAddress.getByName("255.255.255.255"), BEACON_PORT))
                    } catch (_: Exception) {
                    }
                    Thread.sleep(1000)
                }
            }
        }, "PcReceiver-Beacon").apply { isDaemon = true }.start()
        return this
    }

    override fun close() {
        beaconing = false
        super.close()
    }

    /** The parts of a multipart/form-data body by field name. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val delim = "--$boundary".toByteArray()
        val parts = HashMap<String, ByteArray>()
        var start = indexOf(body, delim, 0)
        while (start >= 0) {
            val headStart = start + delim.size + 2
            val next = indexOf(body, delim, headStart)
            if (next < 0) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), headStart)
            if (headEnd in 0 until next) {
                val head = String(body, headStart, headEnd - headStart, Charsets.UTF_8)
                val field = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (field != null) parts[field] = body.copyOfRange(headEnd + 4, next - 2)
            }
            start = next
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    companion object {
        const val BEACON_PORT = 6091
    }
}
