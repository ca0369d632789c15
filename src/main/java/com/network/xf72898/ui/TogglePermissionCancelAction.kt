package com.network.xf72898.ui

/** "Cancel" button of toggle's VPN-permission alert. */
internal object TogglePermissionCancelAction : () -> Unit {
	/**
	 * Invoking this has no effect; it fills a required callback slot.
	 */
	override fun invoke() {
	}
}
