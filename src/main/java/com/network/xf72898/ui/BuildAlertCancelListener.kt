package com.network.xf72898.ui

/** "Cancel" button on the custom alert dialog. */
internal class BuildAlertCancelListener(
	private val loadingNodeBg: android.widget.FrameLayout,
	private val cancelCallback: () -> Unit,
) : android.view.View.OnClickListener {
	/**
	 * The overlay is hidden before cancelCallback runs.
	 */
	override fun onClick(view: android.view.View?) {
		loadingNodeBg.visibility = android.view.View.GONE
		cancelCallback()
	}
}
