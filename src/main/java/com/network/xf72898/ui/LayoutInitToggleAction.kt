/*
 * Disconnect-confirm action: calls toggle on the activity held by the listener it was built with.
 */
package com.network.xf72898.ui

/** "Disconnect now" button callback. */
internal class LayoutInitToggleAction(
	private val listener: LayoutInitLineListener,
) : () -> Unit {
	override fun invoke() {
		listener.activity.toggle()
	}
}
