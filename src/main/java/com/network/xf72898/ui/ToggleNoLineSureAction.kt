package com.network.xf72898.ui

/** "Confirm" button of toggle's no-line-chosen alert. */
internal object ToggleNoLineSureAction : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
