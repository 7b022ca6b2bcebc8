/*
 * Labels the three MACD lines by index as DIFF, DEA and MACD.
 */
package com.talnotec.quotes.ui.market

import java.util.Locale

/**
 * MACD indicator label: "DIFF:xxx", "DEA:xxx", "MACD:xxx"
 */
internal class MacdIndexLabel : Function2<Int, Float?, String> {
    override fun invoke(index: Int, value: Float?): String {
        // Every index other than 0 and 1 yields "MACD", so index 2 and the else branch give the
        // same name.
        val name = when (index) {
            0 -> "DIFF"
            1 -> "DEA"
            2 -> "MACD"
            else -> "MACD"
        }
        // A null value shows as "--", and Locale.US forces a dot decimal.
        val formatted = value?.let { String.format(Locale.US, "%.2f", it) } ?: "--"
        return "$name:$formatted"
    }
}
