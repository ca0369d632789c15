/*
 * Starts the app the way a device would, using the manifest's launcher activity, against a chosen
 * API host, and prints the visible texts of the first screen. The host comes from the api.host
 * property and falls back to a local port. The wait for server lines is bounded and allowed to
 * fail, so the screen is printed even when no lines arrive.
 */
package com.network.xf72898

import android.app.Activity
import com.network.xf72898.util.AngConfigManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: launches the manifest's launcher activity against the server at
 * -Dapi.host and prints what the main screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class ShowMainScreen {

    @Test
    fun show() {
        val app = RuntimeEnvironment.getApplication()
        StubServer.pointAppAt(app, System.getProperty("api.host", "http://127.0.0.1:8181"))
        // The !! fails at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        // runCatching keeps a timeout from failing the run; whatever is shown at that moment is
        // printed.
        runCatching { StubServer.waitFor(10000) { AngConfigManager.configs.vmess.isNotEmpty() } }
        println("== " + launch.component!!.className + " ==")
        StubServer.texts(activity).filter { it.isNotBlank() }.forEach { println(it) }
    }
}
