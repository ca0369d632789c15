/*
 * Runs after the background download and passes its text to importCustomizeConfig; the
 * MainActivity argument goes unused.
 */
package com.network.xf72898.ui

/** UI thread half of [ImportConfigCustomUrlTask]. */
internal class ImportConfigCustomUrlUiAction(
	private val task: ImportConfigCustomUrlTask,
	private val configText: String,
) : (MainActivity) -> Unit {
	override fun invoke(
		it: MainActivity,
	) {
		task.activity.importCustomizeConfig(configText)
	}
}
