/*
 * Measures where a current price sits against the lowest low and highest high of several
 * recent-bar windows. calculate builds one RangeAnalysisItem per window, and buildDisplayText
 * joins their text lines.
 */
package com.talnotec.quotes.data

object RangeAnalysisCalculator {
    /**
     * Label and bar-count pairs, with each window taken from the most recent end of the bar list.
     */
    private val windows = listOf(
        "五日" to 5,
        "十日" to 10,
        "一月" to 22,
        "三月" to 66,
        "半年" to 132,
        "一年" to 252,
        "三年" to 756
    )

    fun calculate(currentPrice: Double, bars: List<KlineBar>): List<RangeAnalysisItem> {
        if (!currentPrice.isFinite() || currentPrice <= 0.0 || bars.isEmpty()) {
            return emptyList()
        }
        val validBars = bars.filter {
            it.low.isFinite() && it.high.isFinite() && it.low > 0.0 && it.high > 0.0
        }
        if (validBars.isEmpty()) {
            return emptyList()
        }
        return windows.mapNotNull { (label, requestedCount) ->
            val count = minOf(requestedCount, validBars.size)
            // When there are fewer valid bars than requested, the window is clamped, so with 30
            // bars every window from 66 upward spans the same 30 bars.
            val window = validBars.takeLast(count)
            val low = window.minOf { it.low }
            val high = window.maxOf { it.high }
            if (low <= 0.0 || high <= 0.0) {
                return@mapNotNull null
            }
            // Position is where the price sits in the range: low 10, high 20 and price 15 give 50,
            // and a flat range yields null.
            val position = if (high > low) {
                (currentPrice - low) / (high - low) * 100.0
            } else {
                null
            }
            RangeAnalysisItem(
                label = label,
                current = currentPrice,
                low = low,
                high = high,
                lowRisePercent = (currentPrice - low) / low * 100.0,
                highDropPercent = (currentPrice - high) / high * 100.0,
                positionPercent = position
            )
        }
    }

    fun buildDisplayText(currentPrice: Double, bars: List<KlineBar>): String {
        val items = calculate(currentPrice, bars)
        if (items.isEmpty()) {
            return "暂无区间数据"
        }
        return items.joinToString(separator = "\n") { it.toDisplayText() }
    }
}
