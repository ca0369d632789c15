package com.network.xf72898.ui

/** "Cancel" button of the server-busy alert in initApp. */
internal object InitAppBusyCancelAction : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
