package com.network.xf72898.ui

/** Empty callback used during app initialization. */
internal object InitAppAction5 : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
