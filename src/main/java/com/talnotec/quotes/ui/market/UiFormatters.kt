/*
 * Turns raw numeric strings into short display text, and shows blank input as "--".
 */
package com.talnotec.quotes.ui.market

import java.math.BigDecimal
import java.math.RoundingMode

object UiFormatters {
    fun formatMoney(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "--"
        return try {
            val value = BigDecimal(text)
            val yi = BigDecimal("100000000")
            val wan = BigDecimal("10000")
            when {
                // A value whose magnitude is at least 100,000,000 uses the 亿 unit, and one at
                // least 10,000 uses 万, both with two decimals rounded HALF_UP. So 123456789 gives
                // 1.23亿 and -25000 gives -2.50万, while a smaller value such as 12.300 drops its
                // trailing zeros to give 12.3.
                value.abs() >= yi -> "${value.divide(yi, 2, RoundingMode.HALF_UP).toPlainString()}亿"
                value.abs() >= wan -> "${value.divide(wan, 2, RoundingMode.HALF_UP).toPlainString()}万"
                else -> value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            }
        } catch (e: Exception) {
            // Text that does not parse is returned trimmed but otherwise unchanged.
            text
        }
    }

    fun formatPercentMaybe(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "--"
        // The percent sign is added only when it is missing, and the text is not checked to be a
        // number.
        return if (text.endsWith("%")) text else "$text%"
    }
}
