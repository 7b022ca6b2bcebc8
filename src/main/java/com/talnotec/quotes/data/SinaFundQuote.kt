/*
 * Holds one fund's net-value quote and turns it into labelled display rows. The daily change is
 * derived from the current and previous unit net values, and rows whose value is missing are left
 * out.
 */
package com.talnotec.quotes.data

import java.math.BigDecimal
import java.math.RoundingMode

data class SinaFundQuote(
    val code: String,
    val name: String,
    val unitNetValue: Double,
    val accumulatedNetValue: Double,
    val previousUnitNetValue: Double,
    val netValueDate: String,
    val scaleBillionYuan: Double?
) {
    /**
     * Null when the previous value is zero or negative, which avoids dividing by zero; for
     * example, 1.05 against 1.00 gives about 5.0.
     */
    val changePercent: Double?
        get() = if (previousUnitNetValue > 0.0) {
            (unitNetValue - previousUnitNetValue) / previousUnitNetValue * 100.0
        } else {
            null
        }

    fun toRows(): List<ListRow> = buildList {
        add(ListRow("基金名称", name))
        add(ListRow("基金代码", code))
        add(ListRow("单位净值", formatNetValue(unitNetValue)))
        add(ListRow("累计净值", formatNetValue(accumulatedNetValue)))
        changePercent?.let { add(ListRow("日涨跌幅", formatSignedPercent(it))) }
        add(ListRow("上期单位净值", formatNetValue(previousUnitNetValue)))
        add(ListRow("净值日期", netValueDate))
        scaleBillionYuan?.let { add(ListRow("基金规模", "${formatDecimal(it, 2)}亿元")) }
    }

    private fun formatNetValue(value: Double): String = formatDecimal(value, 4)

    private fun formatSignedPercent(value: Double): String {
        val sign = if (value > 0.0) "+" else ""
        return "$sign${formatDecimal(value, 2)}%"
    }

    /**
     * Rounds half-up and then drops trailing zeros, so 1.23000 at scale 4 prints as 1.23 and 2.00
     * at scale 2 prints as 2.
     */
    private fun formatDecimal(value: Double, scale: Int): String {
        return BigDecimal.valueOf(value)
            .setScale(scale, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    }
}
