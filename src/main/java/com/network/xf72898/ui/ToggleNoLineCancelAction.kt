package com.network.xf72898.ui

/** "Cancel" button of toggle's no-line-chosen alert. */
internal object ToggleNoLineCancelAction : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
