/*
 * Covers MainActivity's start-up against the stub: fetching the device code, importing lines,
 * loading the banner, the busy alert when the server can't be reached and its retry, the header
 * buttons, the version check and the expired-member prompt. Most tests start through
 * StubServer.startMain. Tests that need another server or account state point the app or prepare
 * the account first, then build the activity and pass it to StubServer.started.
 */
package com.network.xf72898.ui

import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.texts
import com.network.xf72898.StubServer.waitFor
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun pointAtStub() {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication())
    }

    @Test
    fun startFetchesInfoImportsLinesAndShowsBanner() {
        val activity = StubServer.startMain()
        // The stored device code is six uppercase letters or digits.
        assertTrue(CommUrlApi.getLocalKV(activity, "code").matches(Regex("[A-Z0-9]{6}")))
        assertEquals("成功导入2条线路", ShadowToast.getTextOfLatestToast())
        assertEquals(2, activity.adapter.count)
        assertTrue(texts(activity).contains("智能代理模式"))
        // The banner image arrives after start-up, so its drawable is polled.
        waitFor { activity.findBanner().drawable != null }
    }

    private fun MainActivity.findBanner() =
        StubServer.shown(window.decorView).filterIsInstance<ImageView>().single { it.scaleType == ImageView.ScaleType.FIT_XY }

    @Test
    fun serverDownShowsBusyAlertAndRetryWorks() {
        val context = RuntimeEnvironment.getApplication()
        // closedPort gives a port with nothing listening, so every start-up request fails.
        StubServer.pointAppAt(context, "http://127.0.0.1:" + StubServer.closedPort())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { texts(activity).contains("服务器繁忙，请稍后再试") }
        // A failed start-up stores no device code.
        assertEquals("", CommUrlApi.getLocalKV(activity, "code"))
        // The app is pointed back at the stub before the retry is tapped, so the retry reaches a
        // live server.
        StubServer.pointAppAt(context)
        StubServer.tapAlert(activity, "重试")
        waitFor { texts(activity).contains("当前线路: 本机线路") }
        // ifEmpty turns "" into null, so the assertion fails when no code was stored.
        assertNotNull(CommUrlApi.getLocalKV(activity, "code").ifEmpty { null })
    }

    @Test
    fun headerButtonsOpenTheirScreens() {
        val activity = StubServer.startMain()
        val screens = mapOf("会员中心" to UserActivity::class.java, "升级会员" to VipActivity::class.java, "推广分享" to ShareActivity::class.java)
        for ((label, screen) in screens) {
            StubServer.find(activity, label).performClick()
            // Each click is matched against the next started activity, which the shadow removes as
            // it is read, so each loop sees only its own screen.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun newerVersionOffersTheDownload() {
        // A second stub is started with version 9.9.9, which the test expects the app to see as
        // newer, and the app is pointed at it.
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + StubServer.start("9.9.9"))
        val activity = StubServer.started(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        waitFor { texts(activity).contains("发现新版本，是否立即更新?") }
        StubServer.tapAlert(activity, "立即更新")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The update opens ACTION_VIEW on the stored api_download address.
        assertEquals(CommUrlApi.getLocalKV(activity, "api_download"), opened.dataString)
    }

    @Test
    fun expiredMemberIsOfferedRenewal() {
        val token = StubServer.login(RuntimeEnvironment.getApplication())
        // An end time of 1000 seconds after the epoch is long past, so the member counts as
        // expired at start-up.
        StubServer.pay(token, 1000)
        val activity = StubServer.started(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        waitFor { texts(activity).contains("会员已到期，是否立即续费?") }
        StubServer.tapAlert(activity, "立即续费")
        assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
