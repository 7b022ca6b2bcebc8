/*
 * Labels a moving-average line with its period and its value.
 */
package com.talnotec.quotes.ui.market

import java.util.Locale

/**
 * MA line label: "MA20:123.45"
 */
internal class MaIndexLabel(private val maPeriods: List<Int>) : Function2<Int, Float?, String> {
    override fun invoke(index: Int, value: Float?): String {
        // An out-of-range index uses the last period, and an empty list gives 0; with periods [5,
        // 10, 20], index 3 gives "MA20".
        val period = if (index in 0..maPeriods.lastIndex) maPeriods[index] else maPeriods.lastOrNull() ?: 0
        val formatted = value?.let { String.format(Locale.US, "%.2f", it) } ?: "--"
        return "MA$period:$formatted"
    }
}
