package com.network.xf72898.util

import com.network.xf72898.AngApplication
import com.network.xf72898.ui.ConnectTest.Companion.vmessLink
import com.network.xf72898.ui.LinesTest.Companion.customConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the line jobs rest on: link parsing, bad input, the kept choice and routing modes. */
@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {

    private val remarks get() = AngConfigManager.configs.vmess.map { it.remarks }

    @Test
    fun batchImportSkipsBadLinesAndReplacesOnlyItsSubscription() {
        val text = listOf(vmessLink("127.0.0.1", 443, "A"), "vmess://%%%", "ss://abc", "", vmessLink("127.0.0.2", 80, "B")).joinToString("\n")
        assertEquals(2, AngConfigManager.importBatchConfig(text, "sub1"))
        assertEquals(1, AngConfigManager.importBatchConfig(vmessLink("127.0.0.3", 80, "C"), "sub2"))
        AngConfigManager.setActiveServer(1)

        assertEquals(0, AngConfigManager.importBatchConfig("nothing to import", "sub1"))
        assertEquals(listOf("A", "B", "C"), remarks)

        assertEquals(1, AngConfigManager.importBatchConfig(vmessLink("127.0.0.2", 80, "B2"), "sub1"))
        assertEquals(listOf("B2", "C"), remarks)
        assertEquals("the chosen server survives the refresh", 0, AngConfigManager.configs.index)
    }

    @Test
    fun customImportRefusesTextThatNamesNoServer() {
        for (bad in listOf("", "not json", "{}", """{"outbounds":[]}""", """{"outbounds":[{"settings":{"vnext":[{"port":1}]}}]}""")) {
            assertEquals(bad, -1, AngConfigManager.importCustomizeConfig(bad))
        }
        assertTrue(remarks.isEmpty())
        assertEquals("", AngConfigManager.getV2rayConfig())
        assertEquals(0, AngConfigManager.importCustomizeConfig(customConfig("127.9.9.9")))
        assertEquals(customConfig("127.9.9.9"), AngConfigManager.getV2rayConfig())
    }

    @Test
    fun linesAndChoiceSurviveARestart() {
        AngConfigManager.importBatchConfig(vmessLink("127.0.0.1", 443, "A") + "\n" + vmessLink("127.0.0.2", 80, "B"), "sub1")
        AngConfigManager.setActiveServer(1)
        AngConfigManager.configs = AngConfig()
        AngConfigManager.inject(RuntimeEnvironment.getApplication() as AngApplication)
        assertEquals(listOf("A", "B"), remarks)
        assertEquals(1, AngConfigManager.configs.index)
        assertEquals(-1, AngConfigManager.setActiveServer(2))
    }

    @Test
    fun routingSendsMainlandDirectOnlyInSmartMode() {
        AngConfigManager.importBatchConfig(vmessLink("127.0.0.1", 443), "sub1")
        val outbound = JSONObject(AngConfigManager.getV2rayConfig()).getJSONArray("outbounds").getJSONObject(0)
        val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", server.getString("address"))
        assertEquals(443, server.getInt("port"))
        assertTrue(AngConfigManager.getV2rayConfig().contains("geoip:cn"))
        AngConfigManager.app.defaultDPreference.setPrefString("pref_routing_mode", "0")
        assertFalse(AngConfigManager.getV2rayConfig().contains("geoip:cn"))
        assertFalse(AngConfigManager.getV2rayConfig().contains("geosite:cn"))
    }

    @Test
    fun decodeReadsStandardAndUrlSafeBase64() {
        assertEquals("a?b>c", Utils.decode("YT9iPmM="))
        assertEquals("a?b>c", Utils.decode("YT9iPmM"))
        assertEquals("\u00ff\u00fe", Utils.decode("w7_Dvg=="))
        assertEquals("", Utils.decode("%%%"))
    }
}
