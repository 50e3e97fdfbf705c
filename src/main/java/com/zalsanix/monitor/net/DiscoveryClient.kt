/*
 * Finds servers on the local network by sending one UDP broadcast query on port 7006 and
 * collecting matching replies until a deadline. discover starts a thread that runs runDiscovery,
 * so the callback runs on that background thread and not on the caller's. Replies are keyed by
 * ip:port, so repeated answers or announcements from the same server collapse into one entry.
 */
package com.zalsanix.monitor.net

import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * 服务端发现工具: UDP 广播查询 + 在 timeoutMs 内收集应答.
 * 端口 7006.
 *
 * 用法:
 *   DiscoveryClient.discover(1500) { list -> ... }
 *
 * 应答 JSON: { "t":"zalsanix-monitor", "role":"server",
 *             "ip":"192.168.31.59", "port":8080,
 *             "name":"比赛-台3" }
 */
object DiscoveryClient {

    const val PORT = 7006

    data class ServerInfo(
        val ip: String,
        val port: Int,
        val name: String,
    )

    /**
     * timeoutMs 内一直收应答, 然后回调去重后的列表.
     * 异步执行, 不阻塞主线程.
     */
    fun discover(timeoutMs: Int = 4000, onResult: (List<ServerInfo>) -> Unit) {
        Thread({ runDiscovery(timeoutMs, onResult) }, "DiscoveryClient").start()
    }

    private fun runDiscovery(timeoutMs: Int, onResult: (List<ServerInfo>) -> Unit) {
        val out = ConcurrentHashMap<String, ServerInfo>()
        var sock: DatagramSocket? = null
        try {
            // Binding the server's port means this socket also receives the server's periodic
            // announcement broadcasts, not only direct replies. If the port is already bound, the
            // outer catch ends the search with an empty list.
            sock = DatagramSocket(PORT).apply {
                // Each receive waits at most 800 ms so the loop can recheck the deadline. With the
                // 4000 ms default that is about five waits, and the last wait can run past the
                // deadline.
                soTimeout = 800  // 短超时轮询, 累计 Xs
                broadcast = true
            }
            // 同时监听: 发一次广播包后, 持续接收直到 Xs 超时
            val pkt = JSONObject().apply {
                put("t", "zalsanix-monitor")
                put("role", "client-query")
            }.toString().toByteArray(Charsets.UTF_8)
            sock.send(DatagramPacket(
                pkt, pkt.size,
                InetAddress.getByName("255.255.255.255"), PORT))

            val deadline = System.currentTimeMillis() + timeoutMs
            // A reply longer than 1024 bytes is cut short, its JSON fails to parse, and it is
            // skipped.
            val buf = ByteArray(1024)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val dp = DatagramPacket(buf, buf.size)
                    sock.receive(dp)
                    val json = try {
                        JSONObject(String(dp.data, 0, dp.length, Charsets.UTF_8))
                    } catch (_: Exception) { continue }
                    // These checks also drop this client's own query, which comes back on the same
                    // port with role client-query.
                    if (json.optString("t") != "zalsanix-monitor") continue
                    if (json.optString("role") != "server") continue
                    // The ip field the server reports is preferred. If that field is missing or
                    // empty, the packet's source address is used instead.
                    val ip = json.optString("ip").takeIf { it.isNotEmpty() }
                        ?: dp.address?.hostAddress ?: ""
                    val port = json.optInt("port", 8080)
                    val name = json.optString("name", "平板")
                    if (ip.isNotEmpty()) out["$ip:$port"] = ServerInfo(ip, port, name)
                } catch (_: Exception) {
                    // timeout, 继续 loop 直到总 deadline
                }
            }
        } catch (_: Exception) {
            // 网络异常: 静默返回已收集的结果
        } finally {
            try { sock?.close() } catch (_: Exception) {}
        }
        // The callback is called once even after a network error, possibly with an empty list.
        onResult(out.values.toList())
    }
}
