package com.network.xf72898.ui

/** "Later" button of the new-version alert in initApp. */
internal object InitAppUpdateCancelAction : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
