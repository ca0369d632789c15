/*
 * Global-mode button action: relabels proxyMode, saves the routing preference, then shows a short
 * toast.
 */
package com.network.xf72898.ui

/** "Global proxy" button callback. */
internal class LayoutInitGlobalModeAction(
	private val listener: LayoutInitProxyListener,
) : () -> Unit {
	override fun invoke() {
		listener.activity.proxyMode.setText("全局代理模式")
		// Writes "0" to pref_routing_mode; the smart-mode action writes "3" to this same key.
		com.network.xf72898.util.AngConfigManager.app.defaultDPreference
			.setPrefString("pref_routing_mode", "0")
		android.widget.Toast.makeText(
			listener.activity,
			"代理模式切换需重新连接",
			android.widget.Toast.LENGTH_SHORT,
		).show()
	}
}
