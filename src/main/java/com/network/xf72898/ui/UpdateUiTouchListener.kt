package com.network.xf72898.ui

/** Performs a click when the touch is released and consumes every touch event. */
class UpdateUiTouchListener internal constructor() : android.view.View.OnTouchListener {
	override fun onTouch(
		v: android.view.View,
		m: android.view.MotionEvent,
	): Boolean {
		// Only ACTION_UP triggers the click, so each finished tap clicks once.
		if (m.action == android.view.MotionEvent.ACTION_UP) {
			v.performClick()
		}
		return true
	}
}
