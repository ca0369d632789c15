/*
 * Checks the member centre opened from the main screen, for a guest and for a logged-in user: the
 * header name, upgrade badge, expiry line, list rows, and what the rows do. Rows are read from the
 * adapter's ListItem names rather than from views, so rows off screen count too. The logged-in
 * state comes from StubServer.login. For a paid member, StubServer.pay is followed by feeding the
 * stub's userinfo reply into CommUrlApi.updateUserInfo, and the screen is reopened.
 */
package com.network.xf72898.ui

import android.content.Intent
import android.widget.ListView
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.find
import com.network.xf72898.StubServer.texts
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {

    private lateinit var main: MainActivity

    @Before
    fun startMain() {
        main = StubServer.startMain()
    }

    /**
     * Each call opens a new UserActivity, so the header is rebuilt from the values stored at that
     * moment.
     */
    private fun openUser() = StubServer.open(main, "会员中心", UserActivity::class.java)

    private fun list(a: UserActivity) = StubServer.shown(a.window.decorView).filterIsInstance<ListView>().single()

    /**
     * getItem is cast to ListItem, so the adapter must hold ListItem rows.
     */
    private fun rows(a: UserActivity) = list(a).let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as ListItem).getName() } }

    @Test
    fun guestShowsCodeUpgradeBadgeRowsAndBadgeOpensShop() {
        val a = openUser()
        val shown = texts(a)
        // A guest's header is the guest label followed by the stored device code.
        assertTrue(shown.contains("游客" + CommUrlApi.getLocalKV(a, "code")))
        assertTrue(shown.contains("升级会员"))
        assertFalse(shown.any { it.startsWith("会员到期时间") })
        // Four rows in this order, with the version row last.
        assertEquals(listOf("使用教程", "官方网站", "账号登出", "版本号:v1.0.0"), rows(a))
        assertTrue(shown.contains("版本号:v1.0.0"))
        find(a, "升级会员").performClick()
        assertEquals(VipActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedInShowsNickThenLevelAndExpiryAfterUpgrade() {
        val token = StubServer.login(main)
        val nick = CommUrlApi.getLocalKV(main, "user_nick")
        var shown = texts(openUser())
        assertTrue(shown.contains(nick))
        assertTrue(shown.contains("升级会员"))
        assertFalse(shown.any { it.startsWith("会员到期时间") })

        // The end time is in seconds. It is multiplied by 1000 for Date and formatted in the
        // default time zone, as the app shows it.
        val end = 1893456000L
        StubServer.pay(token, end)
        // Paying alone changes only the stub. The stored user info is refreshed from the stub's
        // reply before the screen is reopened.
        CommUrlApi.updateUserInfo(main, StubServer.get("/userinfo?token=$token"))
        shown = texts(openUser())
        assertTrue(shown.contains(nick))
        assertTrue(shown.contains("黄金会员"))
        assertTrue(shown.contains("会员到期时间: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(end * 1000))))

        // An end time with no stored level keeps the upgrade label.
        CommUrlApi.setLocalKV(main, "user_level", "")
        // Clearing the level while an end time remains shows both the upgrade badge and an expiry
        // line.
        shown = texts(openUser())
        assertTrue(shown.contains("升级会员") && shown.any { it.startsWith("会员到期时间") })
    }

    @Test
    fun linkRowsOpenBrowserOrInAppPage() {
        val a = openUser()
        val l = list(a)
        // Position 1 opens the browser at the server root. No row view is needed, so null is
        // passed.
        l.performItemClick(null, 1, 1)
        val browse = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(StubServer.url + "/", browse.dataString)
        // Position 0 opens the in-app page at /help and leaves the member centre open.
        l.performItemClick(null, 0, 0)
        val web = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals(StubServer.url + "/help", web.getStringExtra("url"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun logoutClearsSessionAndFinishes() {
        StubServer.login(main)
        val a = openUser()
        val l = list(a)
        // Logout is the second-to-last row, since the version row is always last.
        l.performItemClick(null, l.adapter.count - 2, 0)
        assertEquals("", CommUrlApi.getLocalKV(a, "user_token"))
        assertEquals("账号已登出", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
