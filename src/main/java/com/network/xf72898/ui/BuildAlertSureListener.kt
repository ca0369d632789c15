package com.network.xf72898.ui

/** "Confirm" button on the custom alert dialog. */
internal class BuildAlertSureListener(
	private val loadingNodeBg: kotlin.jvm.internal.Ref.ObjectRef<*>,
	private val sureCallback: () -> Unit,
) : android.view.View.OnClickListener {
	/**
	 * The ref must hold a FrameLayout; it is hidden before sureCallback runs.
	 */
	override fun onClick(view: android.view.View?) {
		(loadingNodeBg.element as android.widget.FrameLayout).visibility =
			android.view.View.GONE
		sureCallback()
	}
}
