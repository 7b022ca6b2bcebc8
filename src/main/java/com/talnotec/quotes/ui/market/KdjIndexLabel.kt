/*
 * Labels the K, D and J lines by index, with the value to two decimals.
 */
package com.talnotec.quotes.ui.market

import java.util.Locale

/**
 * K/D/J indicator label: "K:72.50", "D:65.30", "J:80.20"
 */
internal class KdjIndexLabel : Function2<Int, Float?, String> {
    override fun invoke(index: Int, value: Float?): String {
        // Any index other than 0, 1 or 2 falls back to "KDJ"; for example (2, 80.2f) gives
        // "J:80.20".
        val name = when (index) {
            0 -> "K"
            1 -> "D"
            2 -> "J"
            else -> "KDJ"
        }
        // Locale.US keeps a dot as the decimal separator, and a null value prints as "--".
        val formatted = value?.let { String.format(Locale.US, "%.2f", it) } ?: "--"
        return "$name:$formatted"
    }
}
