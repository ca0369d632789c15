package com.network.xf72898.ui

/** Asks the user to choose between smart and global proxy mode. */
internal class LayoutInitProxyListener(
	@JvmField val activity: MainActivity,
) : android.view.View.OnClickListener {
	override fun onClick(view: android.view.View?) {
		// First button picks smart mode ("3"), second picks global mode ("0").
		activity.build_alert(
			"使用智能加速模式时，对大陆常用的APP和网站不进行加速，如需对所有的流量进行加速，请使用全局加速",
			"智能代理",
			"全局代理",
			LayoutInitSmartModeAction(this),
			LayoutInitGlobalModeAction(this),
		)
	}
}
