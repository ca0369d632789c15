package com.network.xf72898.ui

import org.jetbrains.anko.uiThread

/** Background task for downloading a customized server config from a URL. */
internal class ImportConfigCustomUrlTask(
	@JvmField val activity: MainActivity,
	private val url: String,
) : (org.jetbrains.anko.AnkoAsyncContext<MainActivity>) -> Unit {
	override fun invoke(
		receiver: org.jetbrains.anko.AnkoAsyncContext<MainActivity>,
	) {
		// Blocking read of the whole body as UTF-8, done on the background thread.
		val configText = java.net.URL(url)
			.readText(charset = Charsets.UTF_8)

		// The import itself is handed to the UI thread.
		receiver.uiThread(
			ImportConfigCustomUrlUiAction(
				this,
				configText,
			),
		)

	}
}
