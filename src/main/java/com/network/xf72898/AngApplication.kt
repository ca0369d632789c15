/*
 * Application entry that hands itself to AngConfigManager at startup and lazily opens a
 * DPreference store named after the package.
 */
package com.network.xf72898

import android.app.Application
import com.network.xf72898.util.AngConfigManager
import me.dozen.dpreference.DPreference

class AngApplication : Application() {

    val defaultDPreference by lazy { DPreference(this, packageName + "_preferences") }

    override fun onCreate() {
        super.onCreate()
        AngConfigManager.inject(this)
    }
}
