/*
 * Checks the connect toggle of the main screen against the stub server. Robolectric's
 * ShadowVpnService decides whether VPN permission is still needed, and started services are only
 * recorded, so the tests build V2RayVpnService themselves and wait on the activity's isRunning.
 * One test walks through the permission prompt, connecting and disconnecting; another checks the
 * alerts shown when no line is chosen or the chosen line is invalid; the last checks that connect
 * starts at once when permission is already given.
 */
package com.network.xf72898.ui

import android.app.Activity
import android.content.Intent
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.tapAlert
import com.network.xf72898.StubServer.texts
import com.network.xf72898.StubServer.waitFor
import com.network.xf72898.service.V2RayVpnService
import com.network.xf72898.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    /**
     * Every test starts against the shared stub; the no-line test overrides this with a closed
     * port.
     */
    @Before
    fun pointAtStub() {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication())
    }

    private fun startedMain() = StubServer.started(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Test
    fun connectAsksPermissionRunsTheLineAndDisconnects() {
        val activity = startedMain()
        val permission = Intent("android.net.action.VPN_PERMISSION")
        // A non-null prepare result means permission is not yet given, so the app must ask for it.
        ShadowVpnService.setPrepareResult(permission)
        activity.toggle()
        tapAlert(activity, "允许")
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(permission, asked.intent)
        // Stands in for the user granting the system permission dialog.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)

        val started = shadowOf(activity).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, started.component!!.className)
        // Robolectric only records startService, so the service is created and started by hand
        // here.
        val service = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1)
        waitFor { activity.isRunning }
        assertTrue(service.get().v2rayPoint.isRunning)
        val line = AngConfigManager.configs.vmess[0]
        // The running point must target the first stored line, which the import chose.
        assertEquals(line.address + ":" + line.port, service.get().v2rayPoint.outboundServer())
        assertTrue(texts(activity).contains("已连接"))

        activity.toggle()
        assertEquals(V2RayVpnService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // Destroying the service is what makes the activity leave its running state.
        service.destroy()
        waitFor { !activity.isRunning }
        assertFalse(service.get().v2rayPoint.isRunning)
        assertTrue(texts(activity).contains("点击连接"))
    }

    @Test
    fun withoutAChosenLineOrAValidConfigNothingStarts() {
        // With a closed port no lines can arrive, so no line is chosen when toggle runs.
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + StubServer.closedPort())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.toggle()
        assertTrue(texts(activity).contains("请先选择线路"))
        tapAlert(activity, "确定")
        assertNull(shadowOf(activity).nextStartedService)

        // Importing a line with port 0 also chooses it, but getV2rayConfig rejects port 0, so the
        // invalid-config alert appears.
        AngConfigManager.importBatchConfig(vmessLink("127.0.0.1", 0), "test")
        activity.toggle()
        assertTrue(texts(activity).contains("线路配置无效"))
        tapAlert(activity, "切换线路")
        assertEquals(LineActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(shadowOf(activity).nextStartedService)
    }

    @Test
    fun withPermissionAlreadyGivenConnectStartsAtOnce() {
        val activity = startedMain()
        // A null prepare result means permission is already given, so no alert comes before the
        // service starts.
        ShadowVpnService.setPrepareResult(null)
        activity.connectButton().performClick()
        assertEquals(V2RayVpnService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    private fun MainActivity.connectButton() = StubServer.find(this, "点击连接")

    companion object {
        fun vmessLink(address: String, port: Int, remarks: String = "测试线路"): String {
            // The port is written as a JSON string and the id is fixed; standard base64 with
            // NO_WRAP matches what Utils.decode tries first.
            val json = """{"v":"2","ps":"$remarks","add":"$address","port":"$port","id":"a3482e88-686a-4a58-8126-99c9df64b7bf","aid":"0","net":"tcp","type":"none","host":"","path":"","tls":""}"""
            return "vmess://" + android.util.Base64.encodeToString(json.toByteArray(), android.util.Base64.NO_WRAP)
        }
    }
}
