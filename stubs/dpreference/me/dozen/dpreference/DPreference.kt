// Stand-in for the DPreference library (not served): string preferences on SharedPreferences.
package me.dozen.dpreference

import android.content.Context
import android.content.SharedPreferences

class DPreference(context: Context, name: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPrefString(key: String, defaultValue: String): String =
        prefs.getString(key, defaultValue) ?: defaultValue

    fun setPrefString(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }
}
