package com.network.xf72898.ui

import com.network.xf72898.util.AngConfigManager
import com.network.xf72898.util.Utils

import org.jetbrains.anko.uiThread

/** Background task that tcping-tests one server and refreshes its list item. */
internal class OnOptionsItemSelectedTask(
	@JvmField val activity: MainActivity,
	@JvmField val index: Int,
) : (org.jetbrains.anko.AnkoAsyncContext<MainActivity>) -> Unit {
	override fun invoke(
		receiver: org.jetbrains.anko.AnkoAsyncContext<MainActivity>,
	) {
		// index must be valid in configs.vmess, else this throws.
		val vnext = AngConfigManager.configs.vmess[index]
		// Blocking test runs here; its result is written into the shared entry.
		vnext.testResult = Utils.tcping(vnext.address, vnext.port)

		receiver.uiThread(OnOptionsItemSelectedUiAction(this))
	}
}
