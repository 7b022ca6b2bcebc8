/*
 * Fetches candlestick bars for a stock code over HTTP and turns them into KlineBar lists. The
 * public entry normalizes the code to a lowercase market prefix plus digits, then sends minute
 * frames to a Sina JSON endpoint and day, week and month frames to the Tencent fqkline endpoint.
 * Yearly bars come from monthly bars merged per calendar year. Every request goes through
 * requestText, a blocking GET, so callers wait on the network. Both parsers fill prevClose from
 * the close of the previous kept bar, giving 0.0 for the first.
 */
package com.talnotec.quotes.data

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.math.max

object IfzqKlineModule {

    private const val TAG = "IfzqKlineModule"

    enum class Frame { MIN5, MIN15, MIN30, MIN60, DAY, WEEK, MONTH, YEAR }

    /**
     * Shorthand for daily, forward-adjusted bars.
     */
    fun fetchKlineBars(codeInput: String, limit: Int): List<KlineBar> =
        fetchKlineBars(codeInput, Frame.DAY, limit, forwardAdjust = true)

    fun fetchKlineBars(
        codeInput: String,
        frame: Frame,
        limit: Int,
        forwardAdjust: Boolean,
    ): List<KlineBar> {
        val normalized = normalizeCode(codeInput)
        // A blank code returns an empty list before any request is built.
        if (normalized.isBlank()) return emptyList()
        return when (frame) {
            Frame.MIN5 -> fetchMinuteBars(normalized, 5, limit)
            Frame.MIN15 -> fetchMinuteBars(normalized, 15, limit)
            Frame.MIN30 -> fetchMinuteBars(normalized, 30, limit)
            Frame.MIN60 -> fetchMinuteBars(normalized, 60, limit)
            Frame.DAY -> fetchPeriodBars(normalized, "day", limit, forwardAdjust)
            Frame.WEEK -> fetchPeriodBars(normalized, "week", limit, forwardAdjust)
            Frame.MONTH -> fetchPeriodBars(normalized, "month", limit, forwardAdjust)
            Frame.YEAR -> {
                // Enough months are requested to cover the wanted years, with at least 120. For
                // example, limit 3 gives max(120, 36) = 120 and limit 50 gives 600.
                // fetchPeriodBars then caps the count at 1000.
                val months = fetchPeriodBars(
                    normalized,
                    "month",
                    limit = max(120, limit.coerceAtMost(500) * 12),
                    forwardAdjust = forwardAdjust,
                )
                // Only the newest years are kept, and the count is clamped to 1..500, so a limit
                // of 0 still returns one year.
                aggregateYearBars(months).takeLast(limit.coerceIn(1, 500))
            }
        }
    }

    private fun fetchMinuteBars(normalized: String, scale: Int, limit: Int): List<KlineBar> {
        // 分钟级K线走新浪接口
        val url = "https://money.finance.sina.com.cn/quotes_service/api/json_v2.php/" +
                "CN_MarketData.getKLineData?symbol=$normalized&scale=$scale&ma=no&datalen=${limit.coerceIn(5, 242)}"
        Log.i(TAG, "request minute kline: $url")
        return parseSinaMinuteBars(requestText(url))
    }

    private fun fetchPeriodBars(
        normalized: String,
        period: String,
        limit: Int,
        forwardAdjust: Boolean,
    ): List<KlineBar> {
        val adj = if (forwardAdjust) "qfq" else "bfq"
        // Builds the fields code, period, two empty fields, count (clamped to 5..1000) and the
        // adjustment flag, for example "sh600000,day,,,320,qfq".
        val param = "$normalized,$period,,,${limit.coerceIn(5, 1000)},$adj"
        val url = "https://web.ifzq.gtimg.cn/appstock/app/fqkline/get?param=$param"
        Log.i(TAG, "request fqkline: $url")
        return parseTencentPeriodBars(requestText(url), normalized, period)
    }

    /**
     * Expects a JSON array of objects. Any payload not starting with '[' gives an empty list,
     * while a malformed array makes JSONArray throw JSONException. Rows missing a numeric open,
     * high, low or close are skipped, and volume and amount fall back to 0.0.
     */
    internal fun parseSinaMinuteBars(raw: String): List<KlineBar> {
        if (!raw.startsWith("[")) return emptyList()
        val arr = JSONArray(raw)
        val out = ArrayList<KlineBar>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val t = o.optString("day").trim()
            val open = o.optString("open").toDoubleOrNull() ?: continue
            val high = o.optString("high").toDoubleOrNull() ?: continue
            val low = o.optString("low").toDoubleOrNull() ?: continue
            val close = o.optString("close").toDoubleOrNull() ?: continue
            val volume = o.optString("volume").toDoubleOrNull() ?: 0.0
            val amount = o.optString("amount").toDoubleOrNull() ?: 0.0
            // prev reads the last bar actually added, so skipped rows don't break the chain of
            // closes.
            val prev = out.lastOrNull()?.close ?: 0.0
            out += KlineBar(t, open, high, low, close, volume, amount, prev, turnoverRatePct = 0)
        }
        return out
    }

    internal fun parseTencentPeriodBars(
        raw: String,
        normalized: String,
        period: String,
    ): List<KlineBar> {
        if (!raw.startsWith("{")) {
            Log.w(TAG, "invalid fqkline payload: $raw")
            return emptyList()
        }
        val root = JSONObject(raw)
        // A missing "code" reads as -1 and is treated like any other nonzero failure.
        val code = root.optInt("code", -1)
        if (code != 0) {
            Log.w(TAG, "fqkline response code=$code payload=$raw")
            return emptyList()
        }
        val dataObj = root.optJSONObject("data") ?: run {
            Log.w(TAG, "fqkline missing data: $raw")
            return emptyList()
        }
        // The symbol key is tried as given, then in upper case, then in lower case.
        val symbolObj = dataObj.optJSONObject(normalized)
            ?: dataObj.optJSONObject(normalized.uppercase(Locale.ROOT))
            ?: dataObj.optJSONObject(normalized.lowercase(Locale.ROOT))
            ?: return emptyList()

        // For period "day" the keys tried are "day", "qfqday" and "fqday". If none exists, an
        // empty array is used, so the result is an empty list and a log line.
        val klines = symbolObj.optJSONArray(period)
            ?: symbolObj.optJSONArray("qfq$period")
            ?: symbolObj.optJSONArray("fq$period")
            ?: JSONArray()
        if (klines.length() == 0) {
            Log.i(TAG, "fqkline $period array empty for $normalized | payload: $raw")
        }

        val out = ArrayList<KlineBar>(klines.length())
        for (i in 0 until klines.length()) {
            val row = klines.optJSONArray(i) ?: continue
            // Row order is date, open, close, high, low, volume, with close ahead of high, unlike
            // the Sina fields. Volume at index 5 is optional because optString returns "" past the
            // end.
            if (row.length() < 5) continue
            val date = row.optString(0, "").trim()
            val open = row.optString(1, "").trim().toDoubleOrNull() ?: continue
            val close = row.optString(2, "").trim().toDoubleOrNull() ?: continue
            val high = row.optString(3, "").trim().toDoubleOrNull() ?: continue
            val low = row.optString(4, "").trim().toDoubleOrNull() ?: continue
            val volume = row.optString(5, "").trim().toDoubleOrNull() ?: 0.0
            val prev = out.lastOrNull()?.close ?: 0.0
            // This payload has no amount to read, so amount is fixed at 0.0.
            out += KlineBar(
                time = date,
                open = open,
                high = high,
                low = low,
                close = close,
                volume = volume,
                amount = 0.0,
                prevClose = prev,
                turnoverRatePct = 0,
            )
        }
        return out
    }

    /**
     * Groups monthly bars by the first four digits found in time, so "2023-05-31" goes to "2023".
     * Bars with fewer than four digits are dropped. The linked map keeps years in the order they
     * first appear, so output order follows input order.
     */
    internal fun aggregateYearBars(monthBars: List<KlineBar>): List<KlineBar> {
        val groups = linkedMapOf<String, MutableList<KlineBar>>()
        monthBars.forEach { bar ->
            val year = bar.time.filter { it.isDigit() }.take(4).takeIf { it.length == 4 } ?: return@forEach
            groups.getOrPut(year) { mutableListOf() }.add(bar)
        }
        return groups.mapNotNull { (year, bars) ->
            val sorted = bars.sortedBy { it.time }
            if (sorted.isEmpty()) return@mapNotNull null
            val open = sorted.first().open
            val close = sorted.last().close
            val high = sorted.maxOf { it.high }
            val low = sorted.minOf { it.low }
            val volume = sorted.sumOf { it.volume }
            val amount = sorted.sumOf { it.amount }
            // The date is always December 31 of that year, even when the latest month is earlier.
            KlineBar(
                time = "$year-12-31",
                open = open,
                high = high,
                low = low,
                close = close,
                volume = volume,
                amount = amount,
                prevClose = 0.0,
                turnoverRatePct = 0,
            )
        }.fold(mutableListOf<KlineBar>()) { out, bar ->
            val prev = out.lastOrNull()?.close ?: 0.0
            // prevClose is chained only after grouping, so each year points to the previous year's
            // close.
            out += bar.copy(prevClose = prev)
            out
        }
    }

    private fun requestText(url: String): String {
        // The URL is passed through Endpoint.map before connecting. The connect timeout is 15 s
        // and the read timeout 20 s.
        val conn = (URL(Endpoint.map(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Mozilla/5.0")
        }
        val text = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        // Stripping whitespace and a leading byte-order mark lets the parsers' '[' and '{' prefix
        // checks see the real first character.
        return text.trim().removePrefix("\uFEFF")
    }

    /**
     * Examples: "600000.SH" becomes "sh600000", "700.HK" and "HK700" both become "hk00700",
     * "600000" becomes "sh600000" and "700" becomes "hk00700". A code with an unknown suffix keeps
     * its lowercased body.
     */
    private fun normalizeCode(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        val s = trimmed.uppercase(Locale.ROOT)
        if (s.contains(".")) {
            val body = s.substringBefore(".")
            val ex = s.substringAfter(".", "")
            return when (ex) {
                "SH" -> "sh" + body.substringAfter("SH")
                "SZ" -> "sz" + body.substringAfter("SZ")
                "HK" -> "hk" + body.substringAfter("HK").padStart(5, '0')
                "BJ" -> "bj" + body.substringAfter("BJ")
                else -> body.lowercase(Locale.ROOT)
            }
        }
        if (s.startsWith("HK")) return "hk" + s.removePrefix("HK").padStart(5, '0')
        if (s.startsWith("SH") || s.startsWith("SZ") || s.startsWith("BJ")) {
            return s.substring(0, 2).lowercase(Locale.ROOT) + s.substring(2)
        }
        if (s.length == 6 && s.all { it.isDigit() }) {
            val p = inferMainlandMarket(s)
            if (p.isNotBlank()) return p + s
        }
        // Only bare codes of one to five digits are treated as Hong Kong codes and padded to five
        // digits.
        if (s.length in 1..5 && s.all { it.isDigit() }) return "hk" + s.padStart(5, '0')
        return trimmed.lowercase(Locale.ROOT)
    }

    private fun inferMainlandMarket(codeDigits: String): String {
        if (codeDigits.length != 6) return ""
        val c = codeDigits.takeLast(6)
        return when {
            // The order of checks matters. "920001" is caught here as bj before the "9" rule
            // below, while "900901" falls through to sh and "000001" to sz.
            c.startsWith("92") || c.startsWith("4") || c.startsWith("8") ||
                c.startsWith("43") || c.startsWith("83") || c.startsWith("87") ||
                c.startsWith("88") -> "bj"
            c.startsWith("6") || c.startsWith("9") -> "sh"
            else -> "sz"
        }
    }
}
