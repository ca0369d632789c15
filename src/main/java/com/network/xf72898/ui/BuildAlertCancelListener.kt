package com.network.xf72898.ui

/** "Cancel" button on the custom alert dialog. */
internal class BuildAlertCancelListener(
	private val loadingNodeBg: kotlin.jvm.internal.Ref.ObjectRef<*>,
	private val cancelCallback: () -> Unit,
) : android.view.View.OnClickListener {
	/**
	 * The ref must hold a FrameLayout; it is hidden before cancelCallback runs.
	 */
	override fun onClick(view: android.view.View?) {
		(loadingNodeBg.element as android.widget.FrameLayout).visibility =
			android.view.View.GONE
		cancelCallback()
	}
}
