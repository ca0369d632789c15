/*
 * Keeps the list of server lines and the index of the chosen one, loading them from preferences in
 * inject and writing them back after every change through storeConfigFile. Subscription text is
 * turned into vmess lines by importBatchConfig, and pasted v2ray JSON becomes a custom line
 * through importCustomizeConfig. getV2rayConfig then turns the chosen line into the config JSON to
 * run, reading the routing mode from the same preferences. inject must run before anything is
 * saved; until then, changes stay in memory only.
 */
package com.network.xf72898.util

import com.google.gson.Gson
import com.network.xf72898.AngApplication
import org.json.JSONArray
import org.json.JSONObject
import java.util.Objects
import java.util.UUID

/** Server lines (vmess links and custom v2ray configs), kept as JSON in the default DPreference. */
object AngConfigManager {
    /**
     * Used when no routing mode is stored; buildVmessConfig treats any value other than "0", this
     * one included, as smart mode.
     */
    const val DEFAULT_ROUTING_MODE = "3"
    private const val PREF_ANG_CONFIG = "pref_ang_config"
    private const val PREF_ROUTING_MODE = "pref_routing_mode"

    /**
     * Set only by inject; storeConfigFile and buildVmessConfig check whether it is set, so calls
     * made earlier neither save nor read preferences.
     */
    lateinit var app: AngApplication
    var configs: AngConfig = AngConfig()

    /**
     * An empty or missing stored string makes Gson return null, and malformed JSON throws; both
     * cases fall back to a fresh AngConfig with no chosen line.
     */
    fun inject(app: AngApplication) {
        this.app = app
        val text = app.defaultDPreference.getPrefString(PREF_ANG_CONFIG, "")
        configs = try {
            Gson().fromJson(text, AngConfig::class.java) ?: AngConfig()
        } catch (e: Exception) {
            AngConfig()
        }
        // Gson can leave null in a non-null field when the stored JSON lacks it or holds null.
        if (Objects.isNull(configs.vmess)) configs.vmess = ArrayList()
    }

    fun storeConfigFile() {
        // Skips the save when inject has not run, so the lines live only in memory.
        if (!this::app.isInitialized) return
        app.defaultDPreference.setPrefString(PREF_ANG_CONFIG, Gson().toJson(configs))
    }

    /** Replaces the vmess lines of subid with those parsed from servers; returns how many. */
    fun importBatchConfig(servers: String?, subid: String): Int {
        if (servers == null) return 0
        val parsed = ArrayList<VmessBean>()
        for (raw in servers.split('\n')) {
            val line = raw.trim()
            if (!line.startsWith("vmess://")) continue
            parseVmess(line.substring(8), subid)?.let { parsed.add(it) }
        }
        // When nothing parses, the existing lines stay as they are, so an empty or broken
        // subscription fetch does not wipe its lines.
        if (parsed.isEmpty()) return 0

        // The chosen line is remembered by guid before the list is rebuilt; this is null when the
        // index is -1 or out of range.
        val chosen = configs.vmess.getOrNull(configs.index)?.guid
        val list = ArrayList<VmessBean>()
        val replaced = ArrayList<VmessBean>()
        var at = -1
        // Only vmess lines of this subid are dropped; custom lines and other subscriptions keep
        // their order. For example, with [A(x), B(s), C(s), D] and subid s, the list becomes [A,
        // D] with at = 1, and the new lines go between A and D.
        for (v in configs.vmess) {
            if (v.configType == 1 && v.subid == subid) {
                if (at < 0) at = list.size
                replaced.add(v)
            } else {
                list.add(v)
            }
        }
        // A new line for the same server keeps the old guid, so a chosen line survives a refresh.
        for (v in parsed) {
            // Each old line is removed once matched, so if two new lines describe the same server,
            // only the first one inherits the old guid.
            val same = replaced.firstOrNull { sameServer(it, v) } ?: continue
            v.guid = same.guid
            replaced.remove(same)
        }
        // New lines take the place of the first line they replace, else go to the end.
        if (at < 0) list.addAll(parsed) else list.addAll(at, parsed)
        configs.vmess = list
        // The chosen line is found again by guid; if it is gone, or no line was chosen, the first
        // line is chosen, so an import always leaves a line chosen.
        configs.index = list.indexOfFirst { it.guid == chosen }
        if (configs.index < 0 && list.isNotEmpty()) configs.index = 0
        storeConfigFile()
        return parsed.size
    }

    /**
     * Ignores remarks, security, alterId and tls, so a renamed line, or one with a changed cipher,
     * keeps its guid.
     */
    private fun sameServer(a: VmessBean, b: VmessBean): Boolean {
        return a.address == b.address && a.port == b.port && a.id == b.id &&
            a.network == b.network && a.path == b.path && a.requestHost == b.requestHost
    }

    /**
     * Decoding to "" makes JSONObject throw, which gives null. Port and aid may arrive as JSON
     * numbers or strings; toString then toIntOrNull accepts both, a missing or non-numeric port
     * drops the line, and a bad aid becomes 0.
     */
    private fun parseVmess(encoded: String, subid: String): VmessBean? {
        try {
            val j = JSONObject(Utils.decode(encoded))
            val port = j.opt("port")?.toString()?.trim()?.toIntOrNull() ?: return null
            return VmessBean(
                address = j.optString("add").trim(),
                port = port,
                id = j.optString("id").trim(),
                alterId = j.opt("aid")?.toString()?.trim()?.toIntOrNull() ?: 0,
                security = j.optString("scy").ifEmpty { "auto" },
                network = j.optString("net").ifEmpty { "tcp" },
                remarks = j.optString("ps"),
                requestHost = j.optString("host"),
                path = j.optString("path"),
                streamSecurity = j.optString("tls"),
                configType = 1,
                subid = subid
            )
        } catch (e: Exception) {
            return null
        }
    }

    /** Adds one custom line from a full v2ray config; -1 when it is not one. */
    fun importCustomizeConfig(server: String?): Int {
        if (server == null) return -1
        val address: String
        val port: Int
        try {
            // Needs outbounds[0].settings with either vnext[0] or servers[0] holding an address
            // and a port; any missing piece gives -1.
            val outbound = JSONObject(server.trim()).getJSONArray("outbounds").getJSONObject(0)
            val settings = outbound.getJSONObject("settings")
            val target = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
            address = target.getString("address").trim()
            port = target.getInt("port")
        } catch (e: Exception) {
            return -1
        }
        if (address.isEmpty()) return -1

        // Counts the existing custom lines, so with two already present the new one is named with
        // the number 3.
        val number = configs.vmess.count { it.configType == 2 } + 1
        configs.vmess.add(
            VmessBean(
                address = address,
                port = port,
                remarks = "自定义配置$number",
                configType = 2,
                configContent = server,
                subid = ""
            )
        )
        // Chooses the new line only when no valid line is chosen; otherwise the current choice
        // stays.
        if (configs.index !in configs.vmess.indices) configs.index = configs.vmess.size - 1
        storeConfigFile()
        return 0
    }

    fun setActiveServer(index: Int): Int {
        // An out-of-range index leaves both the choice and the stored file unchanged.
        if (index !in configs.vmess.indices) return -1
        configs.index = index
        storeConfigFile()
        return 0
    }

    /** Config JSON of the chosen line; "" when none is chosen or it is invalid. */
    fun getV2rayConfig(): String {
        val v = configs.vmess.getOrNull(configs.index) ?: return ""
        // Custom content is returned exactly as stored, untrimmed, once it parses as a JSON
        // object.
        if (v.configType == 2) {
            return try {
                JSONObject(v.configContent.trim())
                v.configContent
            } catch (e: Exception) {
                ""
            }
        }
        // A line with port 0, an empty address or an empty id gives "", so the caller sees no
        // valid config.
        if (v.address.isEmpty() || v.port !in 1..65535 || v.id.isEmpty()) return ""
        return try {
            buildVmessConfig(v).toString(2)
        } catch (e: Exception) {
            ""
        }
    }

    private fun buildVmessConfig(v: VmessBean): JSONObject {
        val user = JSONObject()
            .put("id", v.id)
            .put("alterId", v.alterId)
            .put("security", v.security.ifEmpty { "auto" })
            .put("level", 8)
        val server = JSONObject()
            .put("address", v.address)
            .put("port", v.port)
            .put("users", JSONArray().put(user))
        val network = v.network.ifEmpty { "tcp" }
        val stream = JSONObject().put("network", network)
        // The TLS server name is requestHost when it is set, and otherwise the address.
        if (v.streamSecurity == "tls") {
            stream.put("security", "tls")
            stream.put("tlsSettings", JSONObject().put("serverName", v.requestHost.ifEmpty { v.address }))
        }
        // wsSettings is added only for ws lines that have a path or a host; each of the two keys
        // is written only when it is non-empty.
        if (network == "ws" && (v.path.isNotEmpty() || v.requestHost.isNotEmpty())) {
            val ws = JSONObject()
            if (v.path.isNotEmpty()) ws.put("path", v.path)
            if (v.requestHost.isNotEmpty()) ws.put("headers", JSONObject().put("Host", v.requestHost))
            stream.put("wsSettings", ws)
        }
        val proxy = JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)

        val socks = JSONObject()
            .put("tag", "socks")
            .put("listen", "127.0.0.1")
            .put("port", 10808)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))

        val mode = if (this::app.isInitialized)
            app.defaultDPreference.getPrefString(PREF_ROUTING_MODE, DEFAULT_ROUTING_MODE)
        else DEFAULT_ROUTING_MODE
        val rules = JSONArray()
        // Mode "0" sends only private addresses direct; every other mode also sends China IPs and
        // domains direct.
        if (mode == "0") {
            rules.put(directRule("ip", "geoip:private"))
        } else {
            // "3" and any unknown value: smart mode.
            rules.put(directRule("ip", "geoip:private", "geoip:cn"))
            rules.put(directRule("domain", "geosite:cn"))
        }

        // The proxy outbound comes first, which in v2ray makes it the default for traffic that no
        // rule matches.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(socks))
            .put(
                "outbounds", JSONArray()
                    .put(proxy)
                    .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                    .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            )
            .put(
                "routing", JSONObject()
                    .put("domainStrategy", "IPIfNonMatch")
                    .put("rules", rules)
            )
    }

    /**
     * For example, directRule("ip", "geoip:private", "geoip:cn") gives
     * {"type":"field","outboundTag":"direct","ip":["geoip:private","geoip:cn"]}.
     */
    private fun directRule(key: String, vararg values: String): JSONObject {
        val list = JSONArray()
        for (value in values) list.put(value)
        return JSONObject().put("type", "field").put("outboundTag", "direct").put(key, list)
    }
}

/** Every field has a default, so Gson builds through the no-arg constructor. */
data class AngConfig(
    var index: Int = -1,
    var vmess: ArrayList<VmessBean> = ArrayList()
)

/**
 * Every parameter has a default, so Gson builds through the no-arg constructor; a fresh guid is
 * made first and is then overwritten by any stored guid.
 */
data class VmessBean(
    var guid: String = newGuid(),
    var address: String = "",
    var port: Int = 0,
    var id: String = "",
    var alterId: Int = 0,
    var security: String = "auto",
    var network: String = "tcp",
    var remarks: String = "",
    var requestHost: String = "",
    var path: String = "",
    var streamSecurity: String = "",
    var configType: Int = 1, // 1 vmess, 2 custom
    var configContent: String = "",
    var subid: String = "",
    var testResult: String = ""
)

/**
 * A 32-character hex id: a random UUID with its dashes removed.
 */
private fun newGuid(): String = UUID.randomUUID().toString().replace("-", "")
