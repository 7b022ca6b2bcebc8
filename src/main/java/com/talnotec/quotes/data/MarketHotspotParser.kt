/*
 * Turns a JSON chart response into a list of label and text rows for display. parseChart checks
 * the status code, then adds an optional summary row built from the header values. It then walks
 * point_list from newest to oldest, up to maxPoints entries, and pairs each value column with a
 * header name through the key list. The private helpers trim string arrays and format values: keys
 * containing turnover or amount are scaled into large-number units, while other values only lose
 * trailing zeros. The object holds no state between calls.
 */
package com.talnotec.quotes.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MarketHotspotParser {

    /**
     * Fails with JSONException on input that is not a JSON object, and with IllegalStateException
     * when status_code is missing or nonzero; a missing data.charts yields an empty list.
     */
    @Throws(JSONException::class)
    fun parseChart(raw: String, maxPoints: Int = 50): List<ListRow> {
        // The byte-order mark is removed after trimming, so a leading U+FEFF does not break JSON
        // parsing.
        val root = JSONObject(raw.trim().removePrefix("\uFEFF"))
        val statusCode = root.optInt("status_code", -1)
        if (statusCode != 0) {
            val msg = root.optString("message")
            throw IllegalStateException(msg.ifBlank { "市场热点数据请求失败" })
        }
        val charts = root.optJSONObject("data")?.optJSONObject("charts") ?: return emptyList()

        val headers = parseHeaders(charts.optJSONArray("header"))
        val rows = mutableListOf<ListRow>()

        val latestSnapshot = headers.joinToString("，") { h -> "${h.name} ${formatMetric(h.key, h.value)}" }
        val updateTime = charts.optString("mtime").trim()
        if (latestSnapshot.isNotBlank()) {
            val utNote = if (updateTime.isBlank()) "" else "，更新时间 $updateTime"
            rows += ListRow(
                charts.optString("name").trim().ifBlank { "最新概览" },
                latestSnapshot + utNote
            )
        }

        val pointList = charts.optJSONArray("point_list") ?: return rows
        var pointKeyList = parseStringArray(charts.optJSONArray("point_key_list"))
        // Without a key list, value columns are matched to headers in header order.
        if (pointKeyList.isEmpty()) pointKeyList = headers.map { it.key }
        val headerByKey = headers.associateBy { it.key }
        val xLabels = parseStringArray(charts.optJSONArray("x_label_list"))

        // A first column holding epoch milliseconds marks a time-based series
        val first = pointList.optJSONArray(0)
        val epochFirst = first?.optLong(0, 0L) ?: 0L
        // Ten-digit second timestamps stay below this threshold, so only millisecond values mark a
        // time series.
        val isEpochSeries = epochFirst > 1_000_000_000_000L
        // Skip the time key when the key list names the timestamp column too
        val keysForColumns = if (isEpochSeries && pointKeyList.isNotEmpty()) {
            val k0 = pointKeyList.first().lowercase()
            if (k0 == "timestamp" || k0 == "time" || k0 == "t") pointKeyList.drop(1)
            else pointKeyList
        } else pointKeyList

        // Newest points first, limited to the last maxPoints entries
        val start = maxOf(0, pointList.length() - maxPoints)
        // With 120 points and maxPoints 50, start is 70 and indices 119 down to 70 are visited; a
        // larger maxPoints gives start 0.
        for (i in pointList.length() - 1 downTo start) {
            val row = pointList.optJSONArray(i) ?: continue
            val label = if (isEpochSeries) {
                formatEpochMinute(row.optLong(0, 0L))
            } else {
                // i is the original point index, so labels stay aligned with x_label_list, and a
                // missing label falls back to ordinal text using i+1.
                xLabels.getOrNull(i).orEmpty().ifBlank { "第${i + 1}期" }
            }

            val metricText = buildList {
                // In epoch rows the timestamp sits in column 0, so subtracting the offset lines
                // value columns up with keysForColumns.
                val colOffset = if (isEpochSeries) 1 else 0
                for (col in colOffset until row.length()) {
                    val valueIdx = col - colOffset
                    val key = keysForColumns.getOrNull(valueIdx).orEmpty()
                    val name = headerByKey[key]?.name.orEmpty().ifBlank { "指标${valueIdx + 1}" }
                    val rawValue = row.opt(col)?.toString().orEmpty()
                    add("$name ${formatMetric(key, rawValue)}")
                }
            }.joinToString("，")

            // Rows with no value columns produce empty text and are dropped.
            if (metricText.isNotBlank()) {
                rows += ListRow(label, metricText)
            }
        }
        return rows
    }

    private fun parseHeaders(array: JSONArray?): List<Header> {
        if (array == null) return emptyList()
        val result = mutableListOf<Header>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val key = obj.optString("key").trim()
            val name = obj.optString("name").trim().ifBlank { key }
            // Headers without a key are skipped, and a blank name falls back to the key.
            if (key.isNotBlank() && name.isNotBlank()) {
                result += Header(key = key, name = name, value = obj.opt("val")?.toString().orEmpty())
            }
        }
        return result
    }

    private fun parseStringArray(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val result = mutableListOf<String>()
        for (i in 0 until array.length()) {
            result += array.optString(i).trim()
        }
        return result
    }

    private fun formatEpochMinute(epochMs: Long): String {
        // Non-positive timestamps render as "--", and the formatter uses the device's default time
        // zone.
        if (epochMs <= 0L) return "--"
        return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(epochMs))
    }

    private fun formatMetric(key: String, raw: String): String {
        val value = raw.trim()
        // A JSON null turns into the text "null" through toString, so it is caught here as well.
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return "--"
        val lowerKey = key.lowercase()
        val isMoneyLike = "turnover" in lowerKey || "amount" in lowerKey
        return if (isMoneyLike) formatLargeNumber(value) else normalizeNumber(value)
    }

    private fun formatLargeNumber(raw: String): String {
        val n = raw.toBigDecimalOrNull() ?: return raw
        val abs = n.abs()
        // For example, 123456789 is at least 10^8, so it divides to 1.23 (HALF_UP, two places) and
        // becomes "1.23亿"; abs lets -50000 become "-5万".
        val (unit, suffix) = when {
            abs >= BigDecimal("1000000000000") -> BigDecimal("1000000000000") to "万亿"
            abs >= BigDecimal("100000000") -> BigDecimal("100000000") to "亿"
            abs >= BigDecimal("10000") -> BigDecimal("10000") to "万"
            else -> return normalizeNumber(raw)
        }
        // Dividing 100000 by 10000 gives 10.00, stripTrailingZeros gives 1E+1, and toPlainString
        // restores "10".
        val scaled = n.divide(unit, 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        return "$scaled$suffix"
    }

    private fun normalizeNumber(raw: String): String {
        // Non-numeric text is returned unchanged.
        val n = raw.toBigDecimalOrNull() ?: return raw
        return n.stripTrailingZeros().toPlainString()
    }

    private data class Header(val key: String, val name: String, val value: String)
}
