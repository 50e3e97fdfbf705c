/*
 * Reports this device's ID, LAN IPv4 address and battery level, and each method falls back to a
 * fixed value instead of throwing. deviceId uses the Android ID. When that is blank or missing,
 * deviceId builds an ID from the model and getLocalIp.
 */
package com.zalsanix.monitor.util

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 设备身份：用 Android ID 作 deviceId。
 * 顺手取局域网 IP + 电池。
 */
object Device {

    /** 设备唯一码：Android ID（首选）；拿不到退化用 MODEL+IP */
    fun deviceId(ctx: Context): String = try {
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
        aid ?: "dev-${Build.MODEL}-${getLocalIp(ctx)}"
    } catch (_: Exception) {
        "dev-${Build.MODEL}"
    }

    /** 局域网 IPv4：优先 192.168. → 10. → 172.16-31 → 任意一个，都没有则 0.0.0.0 */
    fun getLocalIp(ctx: Context): String {
        try {
            val candidates = mutableListOf<String>()
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val ni = ifaces.nextElement()
                // Skips interfaces that are down, loopback or virtual. IPv6 and loopback addresses
                // are filtered out below.
                if (!ni.isUp || ni.isLoopback || ni.isVirtual) continue
                val addrs = ni.inetAddresses
                while (addrs.hasMoreElements()) {
                    val a = addrs.nextElement()
                    if (a is Inet4Address && !a.isLoopbackAddress) {
                        a.hostAddress?.let { candidates.add(it) }
                    }
                }
            }
            return candidates.firstOrNull { it.startsWith("192.168.") }
                ?: candidates.firstOrNull { it.startsWith("10.") }
                ?: candidates.firstOrNull { it.startsWith("172.") && isPrivate172(it) }
                ?: candidates.firstOrNull()
                ?: "0.0.0.0"
        } catch (_: Exception) {
            return "0.0.0.0"
        }
    }

    private fun isPrivate172(ip: String): Boolean {
        val second = ip.split(".").getOrNull(1)?.toIntOrNull() ?: return false
        return second in 16..31
    }

    /**
     * Returns the remaining charge in percent, or -1 if the service lookup throws.
     */
    fun getBattery(ctx: Context): Int = try {
        val bm = ctx.applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    } catch (_: Exception) {
        -1
    }
}
