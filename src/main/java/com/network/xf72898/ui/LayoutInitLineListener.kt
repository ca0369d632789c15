/*
 * Click handler for MainActivity's current-line row. It reads the activity's isRunning flag and
 * either raises an alert through build_alert, passing itself to LayoutInitToggleAction, or starts
 * LineActivity.
 */
package com.network.xf72898.ui

/** Opens the line list, or asks to disconnect first while the service is running. */
internal class LayoutInitLineListener(
	@JvmField val activity: MainActivity,
) : android.view.View.OnClickListener {
	override fun onClick(view: android.view.View?) {
		// While running, the line list is not opened; the alert offers cancel or disconnect.
		if (activity.isRunning) {
			activity.build_alert(
				"切换线路需要先断开链接",
				"取消",
				"立即断开",
				LayoutInitDisconnectCancelAction,
				LayoutInitToggleAction(this),
			)
		} else {
			val intent = android.content.Intent(activity, LineActivity::class.java)
			activity.startActivity(intent)
		}
	}
}
