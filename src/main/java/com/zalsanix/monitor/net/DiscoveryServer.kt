/*
 * Advertises this device as a server over UDP port 7006. One thread answers client-query packets
 * with a direct reply, and another thread broadcasts the same server packet every 3 seconds. start
 * records the identity fields and binds the shared socket. stop clears the running flag and closes
 * the socket. Both threads compare the current socket with the one they started with, so threads
 * left from an earlier start exit after a restart.
 */
package com.zalsanix.monitor.net

import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 平板端 UDP 发现服务: 监听 7006, 收到 client-query 时回信,
 * 同时每 3s 主动广播一次自报家门.
 */
object DiscoveryServer {
    const val PORT = 7006

    private val running = AtomicBoolean(false)
    private var sock: DatagramSocket? = null
    private var listenThread: Thread? = null
    private var announceThread: Thread? = null

    /**
     * packet() reads these fields each time it builds a message, so changes show up in later
     * replies.
     */
    var ownIp: String = "0.0.0.0"
    var ownPort: Int = 8080
    var ownName: String = "平板"

    fun start(ip: String, port: Int, name: String) {
        // A second start while running keeps the old identity. Call stop first to change it.
        if (running.get()) return
        ownIp = ip; ownPort = port; ownName = name
        // If port 7006 is already bound, for example by a running DiscoveryClient search, start
        // returns quietly and no thread runs.
        try { sock = DatagramSocket(PORT) }
        catch (_: Exception) { running.set(false); return }
        running.set(true)
        // Threads of an earlier start() leave once the socket is no longer theirs.
        val own = sock

        listenThread = Thread({
            val buf = ByteArray(1024)
            while (running.get()) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    // A null or replaced socket means stop or a newer start has happened, so this
                    // thread ends.
                    val s = sock?.takeIf { it === own } ?: break
                    s.receive(pkt)  // 阻塞; stop() 时 close 会让它抛 IOException
                    val msg = try {
                        JSONObject(String(pkt.data, 0, pkt.length, Charsets.UTF_8))
                    } catch (_: Exception) { continue }
                    if (msg.optString("t") == "zalsanix-monitor" &&
                        msg.optString("role") == "client-query") {
                        // The reply goes to the sender's source address and port rather than to
                        // port 7006.
                        reply(pkt.address?.hostAddress, pkt.port)
                    }
                } catch (e: Exception) {
                    // Receive errors are ignored while running, and the loop tries again. Once
                    // stop has cleared the flag, they end the thread.
                    if (!running.get()) break
                }
            }
        }, "DiscoveryServer-Listen").apply { isDaemon = true; start() }

        announceThread = Thread({
            // The first announcement is sent at once. After stop, this thread can sleep up to 3 s
            // before it notices and exits.
            while (running.get() && sock === own) {
                try { broadcast() } catch (_: Exception) {}
                try { Thread.sleep(3000) } catch (_: Exception) { break }
            }
        }, "DiscoveryServer-Announce").apply { isDaemon = true; start() }
    }

    private fun packet(): ByteArray {
        val payload = JSONObject().apply {
            put("t", "zalsanix-monitor")
            put("role", "server")
            put("ip", ownIp)
            put("port", ownPort)
            put("name", ownName)
        }.toString().toByteArray(Charsets.UTF_8)
        return payload
    }

    private fun broadcast() {
        val pkt = packet()
        sock?.send(DatagramPacket(
            pkt, pkt.size, InetAddress.getByName("255.255.255.255"), PORT))
    }

    private fun reply(to: String?, port: Int) {
        if (to.isNullOrEmpty()) return
        try {
            val pkt = packet()
            sock?.send(DatagramPacket(
                pkt, pkt.size, InetAddress.getByName(to), port))
        } catch (_: Exception) {}
    }

    fun stop() {
        running.set(false)
        // Closing the socket makes the listener's blocked receive throw. Because running is
        // already false, the listener then breaks out of its loop.
        try { sock?.close() } catch (_: Exception) {}
        sock = null
        // The threads are not joined; each one exits on its own.
        announceThread = null
        listenThread = null
    }
}
