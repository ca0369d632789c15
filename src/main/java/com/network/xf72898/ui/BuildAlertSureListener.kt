package com.network.xf72898.ui

/** "Confirm" button on the custom alert dialog. */
internal class BuildAlertSureListener(
	private val loadingNodeBg: android.widget.FrameLayout,
	private val sureCallback: () -> Unit,
) : android.view.View.OnClickListener {
	/**
	 * The overlay is hidden before sureCallback runs.
	 */
	override fun onClick(view: android.view.View?) {
		loadingNodeBg.visibility = android.view.View.GONE
		sureCallback()
	}
}
