/*
 * Drives MainActivity under Robolectric through its line row, proxy-mode dialog, options menu and
 * clipboard import, and checks both the texts on screen and the state left in AngConfigManager.
 * Before each test, StubServer.pointAppAt runs on the application, then MainActivity is built and
 * handed to StubServer.started, so the app is already pointed at the stub when the activity
 * starts. Tests that set off background work poll with waitFor instead of asserting at once.
 * customConfig gives a minimal single-outbound vmess JSON that other tests reuse.
 */
package com.network.xf72898.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.ListView
import com.network.xf72898.R
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.tapAlert
import com.network.xf72898.StubServer.texts
import com.network.xf72898.StubServer.waitFor
import com.network.xf72898.util.AngConfigManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The line jobs of the main screen: choosing, proxy mode, testing, updating and importing lines. */
@RunWith(RobolectricTestRunner::class)
class LinesTest {

    /**
     * Kept so a test can drive the activity's lifecycle later, as the pause and resume in the
     * first test do.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun startMain() {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tests use the activity returned by StubServer.started, not controller.get() directly.
        activity = StubServer.started(controller.get())
    }

    @Test
    fun lineRowOpensTheListWhereATapChoosesTheLine() {
        StubServer.find(activity, "当前线路: 本机线路").performClick()
        // Tapping the row starts LineActivity, and its intent is taken from the shadow to build
        // that screen for real.
        val intent = shadowOf(activity).nextStartedActivity
        val lines = Robolectric.buildActivity(LineActivity::class.java, intent).setup().get()
        val list = StubServer.shown(lines.window.decorView).filterIsInstance<ListView>().single()
        assertEquals(2, list.adapter.count)
        // The click passes a real row view at position 1. Choosing that row must finish
        // LineActivity and set configs.index to 1.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertTrue(lines.isFinishing)
        assertEquals(1, AngConfigManager.configs.index)
        // The main screen goes through pause and resume before its texts are read, so the check
        // covers the label it shows on return from the list.
        controller.pause().resume()
        assertTrue(texts(activity).contains("当前线路: 关闭端口线路"))
    }

    @Test
    fun whileConnectedTheLineRowAsksToDisconnect() {
        // Marks the screen as connected without starting any service.
        activity.isRunning = true
        StubServer.find(activity, "当前线路: 本机线路").performClick()
        tapAlert(activity, "取消")
        // Cancelling the alert must leave no stopped service behind.
        assertEquals(null, shadowOf(activity).nextStoppedService)
        StubServer.find(activity, "当前线路: 本机线路").performClick()
        assertTrue(texts(activity).contains("切换线路需要先断开链接"))
        tapAlert(activity, "立即断开")
        // Choosing disconnect stops a service and, per the next check, opens no line list.
        assertTrue(shadowOf(activity).nextStoppedService != null)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun proxyModeChangesLabelSettingAndRouting() {
        StubServer.find(activity, "智能代理模式").performClick()
        tapAlert(activity, "全局代理")
        assertTrue(texts(activity).contains("全局代理模式"))
        // The "" default makes this fail if the key was never written, not only if it holds
        // another value.
        assertEquals("0", AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", ""))
        assertEquals("代理模式切换需重新连接", ShadowToast.getTextOfLatestToast())
        assertFalse(AngConfigManager.getV2rayConfig().contains("geoip:cn"))

        StubServer.find(activity, "全局代理模式").performClick()
        tapAlert(activity, "智能代理")
        assertTrue(texts(activity).contains("智能代理模式"))
        // getJSONObject and getJSONArray throw if routing or rules is missing, so this also checks
        // the structure of the smart-mode config.
        val rules = JSONObject(AngConfigManager.getV2rayConfig()).getJSONObject("routing").getJSONArray("rules").toString()
        assertTrue(rules.contains("geoip:cn") && rules.contains("geosite:cn"))
    }

    @Test
    fun testingLinesTimesTheOpenPortAndMarksTheClosedOne() {
        shadowOf(activity).clickMenuItem(R.id.test_lines)
        // Waits until every vmess entry has a non-empty testResult.
        waitFor { AngConfigManager.configs.vmess.all { it.testResult != "" } }
        // The open port gets a time such as "37ms", and the closed one gets the fixed "-1ms".
        assertTrue(AngConfigManager.configs.vmess[0].testResult.matches(Regex("\\d+ms")))
        assertEquals("-1ms", AngConfigManager.configs.vmess[1].testResult)
    }

    @Test
    fun updatingLinesReplacesThatSubscriptionOnly() {
        // 0 is the success return here. The custom entry becomes a third line beside the two
        // imported at start-up.
        assertEquals(0, AngConfigManager.importCustomizeConfig(customConfig()))
        // Cleared so the waitFor below is satisfied only by the update's own toast.
        ShadowToast.reset()
        shadowOf(activity).clickMenuItem(R.id.update_lines)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("成功导入2条线路", ShadowToast.getTextOfLatestToast())
        // Three rows: the refreshed pair plus the earlier custom import. Exactly one entry still
        // has configType 2.
        assertEquals(3, activity.adapter.count)
        assertEquals(1, AngConfigManager.configs.vmess.count { it.configType == 2 })
    }

    @Test
    fun clipboardUrlImportsAFullConfigAndRefusesOthers() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        shadowOf(activity).clickMenuItem(R.id.import_clipboard)
        // With nothing copied yet, the menu item only toasts and imports nothing.
        assertEquals("剪贴板为空", ShadowToast.getTextOfLatestToast())

        val good = File.createTempFile("config", ".json").apply { writeText(customConfig()) }
        // The clip holds a file: URI of a temp file. The import reads the JSON from it.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", good.toURI().toString()))
        shadowOf(activity).clickMenuItem(R.id.import_clipboard)
        // Waits for the exact text because the import runs off the main thread.
        waitFor { ShadowToast.getTextOfLatestToast() == "导入配置成功" }
        assertEquals(3, activity.adapter.count)

        val bad = File.createTempFile("config", ".txt").apply { writeText("not a config") }
        clipboard.setPrimaryClip(ClipData.newPlainText("url", bad.toURI().toString()))
        shadowOf(activity).clickMenuItem(R.id.import_clipboard)
        waitFor { ShadowToast.getTextOfLatestToast() == "配置无效" }
        // The refused file leaves the row count at three.
        assertEquals(3, activity.adapter.count)
    }

    companion object {
        /**
         * Only the address can vary. The port and user id are fixed.
         */
        fun customConfig(address: String = "127.0.0.1") =
            """{"outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"$address","port":443,"users":[{"id":"a3482e88-686a-4a58-8126-99c9df64b7bf"}]}]}}]}"""
    }
}
