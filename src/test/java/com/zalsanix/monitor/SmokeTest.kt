package com.zalsanix.monitor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val c = Robolectric.buildActivity(MonitorActivity::class.java).setup()
        val tv = c.get().findViewById<android.widget.TextView>(R.id.tvRecv)
        assertEquals("接收端口 8080 已就绪，等待手机上传…", tv.text.toString())
        c.destroy()
    }
}
