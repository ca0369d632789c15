/*
 * Stand-in for the V2Ray core (libv2ray: a whole engine, not rebuilt). It takes the generated
 * config JSON, checks that it names an outbound server, and reports running/stopped.
 * It moves no packets.
 */
package libv2ray

import org.json.JSONObject

class V2RayPoint {
    var configureFileContent: String = ""
    var isRunning: Boolean = false
        private set

    /** The "address:port" of the first outbound that names a server; "" when none does. */
    fun outboundServer(): String {
        val outbounds = try {
            JSONObject(configureFileContent).optJSONArray("outbounds")
        } catch (e: Exception) {
            null
        } ?: return ""
        for (i in 0 until outbounds.length()) {
            val settings = outbounds.optJSONObject(i)?.optJSONObject("settings") ?: continue
            val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.optJSONObject(0) ?: continue
            if (server.optString("address") != "" && server.optInt("port") > 0) {
                return server.optString("address") + ":" + server.optInt("port")
            }
        }
        return ""
    }

    fun runLoop() {
        if (outboundServer() == "") throw IllegalArgumentException("config names no outbound server")
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
    }
}
