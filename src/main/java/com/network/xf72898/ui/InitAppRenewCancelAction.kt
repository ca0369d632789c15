package com.network.xf72898.ui

/** "Later" button of the membership-renewal alert in initApp. */
internal object InitAppRenewCancelAction : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
