/*
 * Holds one window's range statistics and renders them as a single comma-separated line, with
 * two-decimal prices and percentages in US locale formatting.
 */
package com.talnotec.quotes.data

import java.util.Locale

data class RangeAnalysisItem(
    val label: String,
    val current: Double,
    val low: Double,
    val high: Double,
    val lowRisePercent: Double,
    val highDropPercent: Double,
    val positionPercent: Double?
) {
    fun toDisplayText(): String {
        // With low 10, high 20 and price 15, the position renders as 50.00% plus the mid-range
        // description, and a null position shows --.
        val positionText = positionPercent?.let {
            "${formatPercent(it)}（${describePosition(it)}）"
        } ?: "--"
        return listOf(
            "${label}最低: ${formatPrice(low)}",
            "低点上涨: ${formatPercent(lowRisePercent)}",
            "${label}最高: ${formatPrice(high)}",
            "高点下跌: ${formatPercent(highDropPercent)}",
            "区间位置: $positionText"
        ).joinToString(", ")
    }

    private fun formatPrice(value: Double): String {
        return String.format(Locale.US, "%.2f", value)
    }

    private fun formatPercent(value: Double): String {
        return String.format(Locale.US, "%.2f%%", value)
    }

    /**
     * Thresholds are inclusive, so exactly 70 or exactly 30 picks the outer labels.
     */
    private fun describePosition(value: Double): String {
        return when {
            value >= 70.0 -> "偏高位"
            value <= 30.0 -> "偏低位"
            else -> "区间中部"
        }
    }
}
