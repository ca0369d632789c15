package com.network.xf72898.ui

/** "Cancel" branch of the disconnect alert: stays connected and does nothing. */
internal object LayoutInitDisconnectCancelAction : () -> Unit {
	/**
	 * No effect, so cancelling leaves the running connection untouched.
	 */
	override fun invoke() {
	}
}
