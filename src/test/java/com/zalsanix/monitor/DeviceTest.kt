/*
 * Checks Device's identity, address and battery helpers and DiagLog's size-limited log under
 * Robolectric.
 */
package com.zalsanix.monitor

import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import com.zalsanix.monitor.util.Device
import com.zalsanix.monitor.util.DiagLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun identityAddressAndBattery() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", Device.deviceId(app))
        // An empty ANDROID_ID makes deviceId fall back to the model joined with the local address.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        assertEquals("dev-${Build.MODEL}-${Device.getLocalIp(app)}", Device.deviceId(app))
        // the namespace has 10.77.0.1 and 192.168.77.1 (bin/in-netns): 192.168. comes first
        assertEquals("192.168.77.1", Device.getLocalIp(app))
        // Robolectric's BatteryManager shadow supplies the capacity that getBattery reports.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        assertEquals(64, Device.getBattery(app))
    }

    @Test
    fun diagLogKeepsLastLinesAndRollsBigFileAtInit() {
        // A 600 KB file already present is rolled by init, leaving under 1 KB that holds the new
        // session header.
        val file = File(app.filesDir, "diag.log").apply { writeBytes(ByteArray(600 * 1024)) }
        DiagLog.init(app, "hdr")
        assertTrue(file.length() < 1024)
        repeat(600) { DiagLog.event("T", "line $it") }
        // After 600 events the in-memory buffer holds the last 500, while the file keeps all 600
        // plus the header line, 601 in total.
        assertEquals(500, DiagLog.lineCount())
        assertTrue(DiagLog.tail(1).single().endsWith("[T] line 599"))
        assertTrue(file.readText().contains("=== session start === hdr"))
        assertEquals(601, file.readLines().size)
    }
}
