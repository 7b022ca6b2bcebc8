/*
 * Stores one follow-system flag in private preferences and maps it to AppCompat's process-wide
 * default night mode; applyTheme must be called after setFollowSystem for a change to show.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

object ThemeModeStore {
    private const val PREF = "theme_mode_pref"
    private const val KEY_FOLLOW_SYSTEM = "follow_system"

    fun isFollowSystem(context: Context): Boolean {
        // An unset flag defaults to false, giving light mode.
        return pref(context).getBoolean(KEY_FOLLOW_SYSTEM, false)
    }

    fun setFollowSystem(context: Context, enabled: Boolean) {
        // commit writes synchronously, so a following applyTheme sees the new value.
        pref(context).edit().putBoolean(KEY_FOLLOW_SYSTEM, enabled).commit()
    }

    fun applyTheme(context: Context): Int {
        val mode = if (isFollowSystem(context)) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        } else {
            AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(mode)
        return mode
    }

    private fun pref(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }
}
