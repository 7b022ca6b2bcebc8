/*
 * Keeps the accepted agreement version in a private SharedPreferences file.
 */
package com.talnotec.quotes.ui.profile

import android.content.Context

object AgreementStore {
    private const val PREF = "talnotec_agreement"
    private const val KEY_VERSION = "accepted_version"
    private const val CURRENT_VERSION = 1

    fun hasAcceptedCurrent(context: Context): Boolean {
        // A missing key reads as 0, which is below 1, so a fresh install counts as not accepted;
        // raising CURRENT_VERSION to 2 makes a stored 1 fail the check.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_VERSION, 0) >= CURRENT_VERSION
    }

    fun acceptCurrent(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_VERSION, CURRENT_VERSION)
            .apply()
    }
}
