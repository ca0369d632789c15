package com.network.xf72898.ui

/** Empty callback used by toggle. */
internal object ToggleAction1 : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
