package com.network.xf72898.ui

/** "Cancel" button of toggle's invalid-config alert. */
internal object ToggleInvalidConfigCancelAction : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
