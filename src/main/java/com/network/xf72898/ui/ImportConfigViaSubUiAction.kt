/*
 * On the UI thread, decodes the subscription text with Utils.decode and imports it as a batch
 * under the task's id.
 */
package com.network.xf72898.ui

import com.network.xf72898.util.Utils

/** UI thread half of [ImportConfigViaSubTask]. */
internal class ImportConfigViaSubUiAction(
	private val task: ImportConfigViaSubTask,
	private val configText: String,
) : (MainActivity) -> Unit {
	override fun invoke(
		it: MainActivity,
	) {
		task.activity.importBatchConfig(
			Utils.decode(configText),
			task.id,
		)
	}
}
