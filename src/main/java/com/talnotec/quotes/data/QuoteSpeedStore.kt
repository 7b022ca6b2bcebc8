/*
 * Persists the fast-quote toggle in a private SharedPreferences file, and reads and writes use the
 * same file and key.
 */
package com.talnotec.quotes.data

import android.content.Context

object QuoteSpeedStore {
    private const val PREF = "quote_speed_settings"
    private const val KEY_FAST_QUOTE_ENABLED = "fast_quote_enabled"

    fun isFastQuoteEnabled(context: Context): Boolean {
        // Defaults to enabled when nothing has been saved yet.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getBoolean(KEY_FAST_QUOTE_ENABLED, true)
    }

    fun setFastQuoteEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FAST_QUOTE_ENABLED, enabled)
            .apply()
    }
}
