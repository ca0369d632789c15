/*
 * Tests the VIP shop opened from the main screen: the plan tabs, the promotion countdown, the
 * purchase and order flows that depend on login, and the pay page's results. Setup waits until the
 * first tab's list holds three rows, and teardown cancels vip.timer so the countdown stops when
 * the test ends. Purchases and orders start activities for result with fixed request codes.
 * Results are fed back with receiveResult to drive the shop's handling.
 */
package com.network.xf72898.ui

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import androidx.test.platform.app.InstrumentationRegistry
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.find
import com.network.xf72898.StubServer.tapAlert
import com.network.xf72898.StubServer.texts
import com.network.xf72898.StubServer.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipActivityTest {

    private lateinit var main: MainActivity
    private lateinit var vip: VipActivity

    @Before
    fun openShop() {
        main = StubServer.startMain()
        vip = StubServer.open(main, "升级会员", VipActivity::class.java)
        // The adapter may still be null before the plans load, hence the safe call.
        waitFor { list().adapter?.count == 3 }
    }

    @After
    fun stopTimer() = vip.timer.cancel()

    private fun list() = StubServer.shown(vip.window.decorView).filterIsInstance<ListView>().single()

    /**
     * The click passes the row's real view, with its position as the id.
     */
    private fun tapPlan(i: Int) = list().let { it.performItemClick(it.adapter.getView(i, null, it), i, i.toLong()) }

    @Test
    fun tabsShowEachTypesPlansFromServer() {
        var shown = texts(vip)
        assertTrue(shown.containsAll(listOf("黄金会员", "钻石会员", "我的订单", "开通黄金会员，无广告，不限时长，专属线路")))
        assertTrue(shown.containsAll(listOf("黄金会员-月卡", "¥30", "黄金会员-年卡", "¥288")))
        find(vip, "钻石会员").performClick()
        // Switching tabs swaps the list's adapter to lineAdapters[1], and the wait also covers its
        // data arriving.
        waitFor { list().adapter === vip.lineAdapters[1] && vip.lineAdapters[1].count > 0 }
        shown = texts(vip)
        assertTrue(shown.containsAll(listOf("开通钻石会员，独享高速专属线路", "钻石会员-月卡", "¥50")))
        assertFalse(shown.contains("¥30"))
        find(vip, "黄金会员").performClick()
        waitFor { list().adapter === vip.lineAdapters[0] }
        assertTrue(texts(vip).contains("¥30"))
    }

    @Test
    fun runningPromotionCountsDown() {
        fun promo() = texts(vip).firstOrNull { it.startsWith("限时优惠 ") }
        waitFor { promo() != null }
        val first = promo()
        // Hours, minutes, seconds and the last field are each two digits.
        assertTrue(first!!, first.matches(Regex("限时优惠 \\d\\d小时\\d\\d分\\d\\d秒 \\d\\d毫秒")))
        waitFor { promo() != first }
        // The fields have fixed width, so comparing strings compares times. For example, "…05秒
        // 10毫秒" is less than "…05秒 40毫秒", showing the countdown fell.
        assertTrue(promo()!! < first)
    }

    @Test
    fun guestPurchaseAsksToLogInAndOpensLogin() {
        tapPlan(0)
        assertTrue(texts(vip).contains("需要登录后才能购买"))
        tapAlert(vip, "立即登录")
        val started = shadowOf(vip).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        // The login is started for result with request code 10087.
        assertEquals(10087, started.requestCode)
    }

    @Test
    fun loggedInPurchaseOpensPayPageAndHandlesItsResults() {
        // Logging in after the shop is open is enough for the next tap to go straight to payment.
        val token = StubServer.login(vip)
        tapPlan(0)
        val pay = shadowOf(vip).nextStartedActivityForResult
        assertEquals(WebActivity::class.java.name, pay.intent.component!!.className)
        assertEquals(10086, pay.requestCode)
        val url = pay.intent.getStringExtra("url")!!
        // Plan 0 gives id=1, and the address carries the session token.
        assertTrue(url, url.contains("/pay?id=1") && url.contains("token=$token"))

        // The pay page hands a wallet link it can't load back as RESULT_OK; closing it is RESULT_CANCELED.
        val page = Robolectric.buildActivity(WebActivity::class.java, pay.intent).setup().get()
        val web = StubServer.shown(page.window.decorView).filterIsInstance<WebView>().single()
        // An ordinary address loads inside the WebView.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url))
        // A non-http wallet link is intercepted, and the page finishes with its result set.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "weixin://wxpay/bizpayurl?order=1"))
        assertTrue(page.isFinishing)
        // The page's result code is passed back, and the shop then opens the same pay address with
        // ACTION_VIEW.
        shadowOf(vip).receiveResult(pay.intent, shadowOf(page).resultCode, null)
        val retry = shadowOf(vip).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, retry.action)
        assertTrue(retry.dataString!!.contains("/pay?id=1") && retry.dataString!!.contains("token=$token"))

        val closed = Robolectric.buildActivity(WebActivity::class.java, pay.intent).setup().get()
        // Backing out of the page yields a result that makes the shop ask whether payment was
        // completed.
        closed.onBackPressed()
        shadowOf(vip).receiveResult(pay.intent, shadowOf(closed).resultCode, null)
        assertTrue(texts(vip).contains("是否已完成订单支付?"))
        tapAlert(vip, "支付完成")
        // Confirming payment closes the shop.
        assertTrue(vip.isFinishing)
        // Once destroyed, its countdown timer posts no more ticks.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(vip)
        // The sleeps around idle() give an already scheduled tick time to arrive, so the check
        // covers ticks posted after destroy.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        assertFalse(vip.timer_handler.hasMessages(101))
    }

    @Test
    fun myOrdersNeedsLoginThenOpensTickets() {
        find(vip, "我的订单").performClick()
        // A guest tapping the orders tab gets a login prompt. Choosing "以后再说" closes it without
        // opening anything.
        assertTrue(texts(vip).contains("需要登录后才能查看"))
        tapAlert(vip, "以后再说")
        assertFalse(texts(vip).contains("需要登录后才能查看"))
        val token = StubServer.login(vip)
        find(vip, "我的订单").performClick()
        val tickets = shadowOf(vip).nextStartedActivityForResult
        assertEquals(WebActivity::class.java.name, tickets.intent.component!!.className)
        assertEquals(10088, tickets.requestCode)
        assertEquals("我的订单", tickets.intent.getStringExtra("title"))
        // The orders page address is the server, /tickets, the token and the device code.
        assertEquals(StubServer.url + "/tickets?token=$token&code=" + CommUrlApi.getLocalKV(vip, "code"), tickets.intent.getStringExtra("url"))
    }
}
