package com.network.xf72898.ui

import org.jetbrains.anko.uiThread

/** Background task for downloading a batch subscription list from a URL. */
internal class ImportConfigViaSubTask(
	@JvmField val activity: MainActivity,
	private val url: String,
	@JvmField val id: String,
) : (org.jetbrains.anko.AnkoAsyncContext<MainActivity>) -> Unit {
	override fun invoke(
		receiver: org.jetbrains.anko.AnkoAsyncContext<MainActivity>,
	) {
		// Blocking UTF-8 read of the whole body, on the background thread.
		val configText = java.net.URL(url)
			.readText(charset = Charsets.UTF_8)

		// Decoding and import happen later on the UI thread.
		receiver.uiThread(
			ImportConfigViaSubUiAction(
				this,
				configText,
			),
		)

	}
}
