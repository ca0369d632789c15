package com.network.xf72898.ui

/** Int callback used by the image download task; ignores its argument. */
internal object ImgDownTaskProgressCallback : (Int) -> Unit {
	/**
	 * Progress values are dropped, so no download progress reaches the screen.
	 */
	override fun invoke(progress: Int) {
	}
}
