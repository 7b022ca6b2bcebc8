package com.talnotec.quotes.data

import java.math.BigDecimal
import java.math.RoundingMode

object MainlandHistoryDerivedFields {

    fun build(
        realtime: Map<String, String>,
        bars: List<KlineBar>
    ): Map<String, String> {
        val validBars = bars.filter { bar ->
            bar.close.isFinite() &&
                bar.high.isFinite() &&
                bar.low.isFinite() &&
                bar.close > 0.0 &&
                bar.high > 0.0 &&
                bar.low > 0.0
        }
        if (validBars.isEmpty()) return emptyMap()

        val currentPrice = parseNumber(realtime["p"])
            ?.takeIf { it > 0.0 }
            ?: validBars.last().close
                .takeIf { it > 0.0 }
            ?: return emptyMap()

        val fields = linkedMapOf<String, String>()
        val trailingWindow = validBars.takeLast(minOf(250, validBars.size))

        if (!hasMeaningfulValue(realtime["high_52w"])) {
            trailingWindow.maxOfOrNull { it.high }?.let { high52w ->
                fields["high_52w"] = formatPriceNumber(high52w)
            }
        }
        if (!hasMeaningfulValue(realtime["low_52w"])) {
            trailingWindow.minOfOrNull { it.low }?.let { low52w ->
                fields["low_52w"] = formatPriceNumber(low52w)
            }
        }
        if (!hasMeaningfulValue(realtime["zdf60"])) {
            val baseClose = validBars.getOrNull(validBars.lastIndex - 60)?.close?.takeIf { it > 0.0 }
            if (baseClose != null) {
                fields["zdf60"] = formatPercentNumber(((currentPrice - baseClose) / baseClose) * 100.0)
            }
        }
        if (!hasMeaningfulValue(realtime["zdfnc"])) {
            resolveYearStartClose(validBars)?.takeIf { it > 0.0 }?.let { yearStartClose ->
                fields["zdfnc"] = formatPercentNumber(((currentPrice - yearStartClose) / yearStartClose) * 100.0)
            }
        }
        return fields
    }

    // Prefers the last close before the latest year, else the first close within it.
    private fun resolveYearStartClose(bars: List<KlineBar>): Double? {
        val latestYear = extractYear(bars.last().time) ?: return null
        val lastClosePreviousYear = bars.lastOrNull { bar ->
            (extractYear(bar.time) ?: latestYear) < latestYear
        }?.close?.takeIf { it > 0.0 }
        if (lastClosePreviousYear != null) return lastClosePreviousYear
        return bars.firstOrNull { bar ->
            extractYear(bar.time) == latestYear
        }?.close
    }

    private fun extractYear(raw: String): Int? {
        val digits = raw.filter(Char::isDigit)
        if (digits.length < 4) return null
        return digits.substring(0, 4).toIntOrNull()
    }

    private fun hasMeaningfulValue(raw: String?): Boolean {
        val value = raw?.trim().orEmpty()
        return value.isNotBlank() && value != "--" && !value.equals("null", ignoreCase = true)
    }

    private fun parseNumber(raw: String?): Double? {
        return raw?.trim()
            .orEmpty()
            .removeSuffix("%")
            .replace(",", "")
            .toDoubleOrNull()
    }

    private fun formatPercentNumber(value: Double): String {
        return BigDecimal.valueOf(value)
            .setScale(2, RoundingMode.HALF_UP)
            .toPlainString()
    }

    private fun formatPriceNumber(value: Double): String {
        return BigDecimal.valueOf(value)
            .setScale(2, RoundingMode.HALF_UP)
            .toPlainString()
    }
}
