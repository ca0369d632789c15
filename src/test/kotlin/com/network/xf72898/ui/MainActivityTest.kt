package com.network.xf72898.ui

import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.texts
import com.network.xf72898.StubServer.waitFor
import com.network.xf72898.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun pointAtStub() {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication())
    }

    @Test
    fun startFetchesInfoImportsLinesAndShowsBanner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { AngConfigManager.configs.vmess.size == 2 }
        assertTrue(CommUrlApi.getLocalKV(activity, "code").matches(Regex("[A-Z0-9]{6}")))
        assertEquals("成功导入2条线路", ShadowToast.getTextOfLatestToast())
        assertEquals(2, activity.adapter.count)
        assertTrue(texts(activity).contains("当前线路: 本机线路"))
        assertTrue(texts(activity).contains("智能代理模式"))
        waitFor { activity.findBanner().drawable != null }
    }

    private fun MainActivity.findBanner() =
        StubServer.shown(window.decorView).filterIsInstance<ImageView>().single { it.scaleType == ImageView.ScaleType.FIT_XY }

    @Test
    fun serverDownShowsBusyAlertAndRetryWorks() {
        val context = RuntimeEnvironment.getApplication()
        StubServer.pointAppAt(context, "http://127.0.0.1:" + StubServer.closedPort())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { texts(activity).contains("服务器繁忙，请稍后再试") }
        assertEquals("", CommUrlApi.getLocalKV(activity, "code"))
        StubServer.pointAppAt(context)
        StubServer.tapAlert(activity, "重试")
        waitFor { AngConfigManager.configs.vmess.size == 2 }
        assertNotNull(CommUrlApi.getLocalKV(activity, "code").ifEmpty { null })
    }
}
