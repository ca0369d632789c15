package com.network.xf72898.ui

/** UI-thread half of [OnOptionsItemSelectedTask]. */
internal class OnOptionsItemSelectedUiAction(
	private val task: OnOptionsItemSelectedTask,
) : (MainActivity) -> Unit {
	override fun invoke(
		it: MainActivity,
	) {
		// Refreshes the row at index after its testResult changed on the background thread.
		task.activity.adapter.updateSelectedItem(task.index)
	}
}
