/*
 * Runs the proxy core behind a VPN interface. onStartCommand opens the tun interface named after
 * the selected line, routes all IPv4 traffic into it and hands the core the generated config.
 * Success broadcasts running=true; any failure stops the service. onDestroy, reached through
 * stopService or onRevoke, stops the core, closes the interface and broadcasts running=false,
 * which MainActivity's receiver turns into isRunning.
 */
package com.network.xf72898.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.network.xf72898.util.AngConfigManager
import java.net.InetAddress
import libv2ray.V2RayPoint

/** Builds the tun interface and runs the core with the chosen line's config; MainActivity hears of it by broadcast. */
class V2RayVpnService : VpnService() {

    val v2rayPoint = V2RayPoint()
    private var mInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // The session label is the selected line's remarks; MainActivity.toggle checks that
            // the index is inside configs.vmess before it starts this service.
            mInterface = Builder()
                .setSession(AngConfigManager.configs.vmess[AngConfigManager.configs.index].remarks)
                .setMtu(1500)
                .addAddress(InetAddress.getByName("26.26.26.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
            v2rayPoint.configureFileContent = AngConfigManager.getV2rayConfig()
            v2rayPoint.runLoop()
        } catch (e: Exception) {
            e.printStackTrace()
            stopSelf()
            // START_NOT_STICKY keeps the system from restarting a service that failed to start.
            return START_NOT_STICKY
        }
        // Only reached when both the interface and the core started without throwing.
        sendState(true)
        return START_STICKY
    }

    override fun onRevoke() {
        stopSelf()
    }

    override fun onDestroy() {
        v2rayPoint.stopLoop()
        mInterface?.close()
        mInterface = null
        sendState(false)
        super.onDestroy()
    }

    private fun sendState(running: Boolean) {
        // setPackage limits delivery to this app, matching the not-exported receiver that
        // MainActivity registers.
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("running", running))
    }

    companion object {
        const val ACTION_STATE = "com.network.xf72898.action.STATE"
    }
}
