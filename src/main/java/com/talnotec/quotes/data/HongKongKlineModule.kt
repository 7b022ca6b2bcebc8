/*
 * Fetches Hong Kong K-line bars over HTTP and parses the JSON replies into KlineBar lists.
 * fetchKlineBars normalizes the code and clamps the limit, then dispatches by frame: intraday goes
 * to a minute endpoint, day, week and month go to a second endpoint, and year fetches monthly bars
 * and folds them into calendar years. Both fetchers read through requestText and link each bar's
 * prevClose to the previous parsed bar. A reply that is not a JSON object, or that has a nonzero
 * status, yields an empty list, while network and JSON parse errors propagate to the caller.
 */
package com.talnotec.quotes.data

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

object HongKongKlineModule {
    enum class Frame {
        INTRADAY,
        DAY,
        WEEK,
        MONTH,
        YEAR
    }

    /**
     * The limit is clamped to 1..2000 here and clamped again by each fetcher, so 5000 becomes
     * 2000, then 1023 for intraday or 1000 for the other frames.
     */
    fun fetchKlineBars(codeInput: String, frame: Frame, limit: Int): List<KlineBar> {
        val code = normalizeHkCode(codeInput)
        if (code.isBlank()) return emptyList()
        val capped = limit.coerceIn(1, 2000)
        return when (frame) {
            Frame.INTRADAY -> fetchMinuteBars(code, scale = 1, limit = capped)
            Frame.DAY -> fetchFqBars(code, level = "day", limit = capped)
            Frame.WEEK -> fetchFqBars(code, level = "week", limit = capped)
            Frame.MONTH -> fetchFqBars(code, level = "month", limit = capped)
            Frame.YEAR -> {
                // At least 120 months are requested, or 12 per wanted year: capped 3 gives 120,
                // capped 20 gives 240. fetchFqBars caps the request at 1000, and takeLast keeps
                // the newest capped years.
                val months = fetchFqBars(code, level = "month", limit = maxOf(120, capped * 12))
                aggregateYearBars(months).takeLast(capped)
            }
        }
    }

    private fun fetchMinuteBars(hkCode: String, scale: Int, limit: Int): List<KlineBar> {
        val url =
            "https://quotes.sina.cn/hk/api/openapi.php/HK_MinKLineService.getKLineData?symbol=$hkCode&scale=$scale&ma=5&datalen=${limit.coerceIn(1, 1023)}"
        val text = requestText(url)
        // A reply that does not start with a brace is not parsed at all, so a non-JSON body
        // returns empty instead of throwing.
        if (!text.startsWith("{")) return emptyList()
        val root = JSONObject(text)
        // A missing result or status object yields -1, which is rejected like any nonzero status.
        val code = root.optJSONObject("result")?.optJSONObject("status")?.optInt("code", -1) ?: -1
        if (code != 0) return emptyList()
        val arr = root.optJSONObject("result")?.optJSONArray("data") ?: JSONArray()
        val out = ArrayList<KlineBar>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries and rows whose open, high, low or close do not parse are skipped;
            // missing volume or amount becomes 0.0.
            val obj = arr.optJSONObject(i) ?: continue
            val t = obj.optString("day", "").trim()
            val o = obj.optString("open", "").trim().toDoubleOrNull() ?: continue
            val h = obj.optString("high", "").trim().toDoubleOrNull() ?: continue
            val l = obj.optString("low", "").trim().toDoubleOrNull() ?: continue
            val c = obj.optString("close", "").trim().toDoubleOrNull() ?: continue
            val v = obj.optString("volume", "").trim().toDoubleOrNull() ?: 0.0
            val amt = obj.optString("amount", "").trim().toDoubleOrNull() ?: 0.0
            // prevClose is taken from the previous parsed bar, so rows that are skipped shift the
            // chain and the first bar gets 0.0.
            val prev = out.lastOrNull()?.close ?: 0.0
            out.add(KlineBar(time = t, open = o, high = h, low = l, close = c, volume = v, amount = amt, prevClose = prev, turnoverRatePct = 0))
        }
        return out
    }

    private fun fetchFqBars(hkCode: String, level: String, limit: Int): List<KlineBar> {
        val url =
            "https://web.ifzq.gtimg.cn/appstock/app/fqkline/get?param=hk$hkCode,$level,2000-01-01,2035-12-31,${limit.coerceIn(1, 1000)},qfq"
        val text = requestText(url)
        if (!text.startsWith("{")) return emptyList()
        val root = JSONObject(text)
        // The payload is keyed by "hk" plus the code, and the bar array sits under the level name.
        val dataObj = root.optJSONObject("data")?.optJSONObject("hk$hkCode") ?: return emptyList()
        val arr = dataObj.optJSONArray(level) ?: JSONArray()
        val out = ArrayList<KlineBar>(arr.length())
        for (i in 0 until arr.length()) {
            val row = arr.optJSONArray(i) ?: continue
            if (row.length() < 6) continue
            // Row columns: time, open, close, high, low, volume
            val t = row.optString(0, "").trim()
            val o = row.optString(1, "").trim().toDoubleOrNull() ?: continue
            val c = row.optString(2, "").trim().toDoubleOrNull() ?: continue
            val h = row.optString(3, "").trim().toDoubleOrNull() ?: continue
            val l = row.optString(4, "").trim().toDoubleOrNull() ?: continue
            // This endpoint supplies no amount column, so amount stays 0.0 on these bars.
            val v = row.optString(5, "").trim().toDoubleOrNull() ?: 0.0
            val prev = out.lastOrNull()?.close ?: 0.0
            out.add(KlineBar(time = t, open = o, high = h, low = l, close = c, volume = v, amount = 0.0, prevClose = prev, turnoverRatePct = 0))
        }
        return out
    }

    private fun aggregateYearBars(monthBars: List<KlineBar>): List<KlineBar> {
        if (monthBars.isEmpty()) return emptyList()
        val byYear = LinkedHashMap<String, MutableList<KlineBar>>()
        monthBars.forEach { bar ->
            val key = bar.time.filter { it.isDigit() }.let { if (it.length >= 4) it.substring(0, 4) else "" }
            if (key.length == 4) {
                byYear.getOrPut(key) { ArrayList() }.add(bar)
            }
        }
        val out = ArrayList<KlineBar>()
        // The first year has no earlier close, so its prevClose is 0.0, matching the first bar of
        // the other fetchers.
        var prevClose = 0.0
        for ((year, list) in byYear) {
            // The string sort puts the earliest month first, so open comes from it and close from
            // the latest.
            val sorted = list.sortedBy { it.time }
            if (sorted.isEmpty()) continue
            val open = sorted.first().open
            val close = sorted.last().close
            val high = sorted.maxOf { it.high }
            val low = sorted.minOf { it.low }
            val volume = sorted.sumOf { it.volume }
            val amount = sorted.sumOf { it.amount }
            out.add(
                KlineBar(
                    time = "$year-01-01",
                    open = open,
                    high = high,
                    low = low,
                    close = close,
                    volume = volume,
                    amount = amount,
                    prevClose = prevClose,
                    turnoverRatePct = 0
                )
            )
            // This year's close becomes the next year's prevClose.
            prevClose = close
        }
        return out
    }

    private fun normalizeHkCode(codeInput: String): String {
        val raw = codeInput.trim().uppercase()
        // Only the part before the first dot is used, so "5.HK" gives "00005" and "123456" keeps
        // its last five digits, "23456"; any non-digit returns "".
        val digits = raw.substringBefore(".")
        if (!digits.all { it.isDigit() }) return ""
        return digits.padStart(5, '0').takeLast(5)
    }

    private fun requestText(url: String): String {
        // Connect times out after 15 s and read after 20 s.
        val conn = (URL(Endpoint.map(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Mozilla/5.0")
        }
        val text = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use(BufferedReader::readText)
        // A trailing newline or a byte-order mark would otherwise fail the startsWith check in the
        // callers.
        return text.trim().removePrefix("\uFEFF")
    }
}
