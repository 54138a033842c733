/*
 * Stores the nudge interval in minutes in a private SharedPreferences file; each read goes
 * straight to the preferences and returns 15 until a value has been saved.
 */
package io.github.melneto.littlepainter.settings

import android.content.Context
import android.content.SharedPreferences

class AppSettingsRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var nudgeMinutes: Int
        get() = prefs.getInt(KEY_NUDGE_MINUTES, DEFAULT_NUDGE_MINUTES)
        set(value) {
            // apply() writes to disk asynchronously, but the next read already sees the new value.
            prefs.edit().putInt(KEY_NUDGE_MINUTES, value).apply()
        }

    companion object {
        private const val PREFS_NAME = "app_settings"
        private const val KEY_NUDGE_MINUTES = "nudge_minutes"
        private const val DEFAULT_NUDGE_MINUTES = 15
    }
}
