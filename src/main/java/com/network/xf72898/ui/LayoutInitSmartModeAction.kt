/*
 * Smart-mode button action: relabels proxyMode, saves the routing preference, then shows a short
 * toast.
 */
package com.network.xf72898.ui

/** "Smart proxy" button callback. */
internal class LayoutInitSmartModeAction(
	private val listener: LayoutInitProxyListener,
) : () -> Unit {
	override fun invoke() {
		listener.activity.proxyMode.setText("智能代理模式")
		// Writes "3" to pref_routing_mode, the key the global-mode action sets to "0".
		com.network.xf72898.util.AngConfigManager.app.defaultDPreference
			.setPrefString("pref_routing_mode", "3")
		android.widget.Toast.makeText(
			listener.activity,
			"代理模式切换需重新连接",
			android.widget.Toast.LENGTH_SHORT,
		).show()
	}
}
