package com.network.xf72898.ui

/** Empty callback used by toggle. */
internal object ToggleAction2 : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
