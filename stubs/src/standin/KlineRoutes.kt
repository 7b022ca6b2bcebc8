/*
 * Stand-in for the public K-line sources (not real data): Tencent's fqkline
 * (`web.ifzq.gtimg.cn/appstock/app/fqkline/get`), Sina's A-share minute K
 * (`money.finance.sina.com.cn/.../CN_MarketData.getKLineData`) and Sina's Hong Kong minute K
 * (`quotes.sina.cn/hk/.../HK_MinKLineService.getKLineData`), in the formats IfzqKlineModule and
 * HongKongKlineModule parse, all computed from the stand-in market's daily bars.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalTime
import java.time.temporal.IsoFields
import java.util.Locale
import kotlin.math.sin

/** One bar of any period; [time] is written the way the source writes it. */
data class KBar(val time: String, val open: Double, val high: Double, val low: Double, val close: Double, val volume: Double, val amount: Double)

object KlineRoutes : Route {
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        return when {
            host == "web.ifzq.gtimg.cn" && path.startsWith("/appstock/app/fqkline/get") -> fqkline(url.queryParameter("param").orEmpty())
            host == "money.finance.sina.com.cn" && path.contains("CN_MarketData.getKLineData") -> {
                val bars = minuteBars(sourceCode(url.queryParameter("symbol").orEmpty()), url.queryParameter("scale")?.toIntOrNull() ?: 5, false)
                    .takeLast(url.queryParameter("datalen")?.toIntOrNull() ?: 242)
                StandinServer.text(200, if (bars.isEmpty()) "null" else JSONArray(bars.map(::sinaBar)).toString(), "application/json")
            }
            host == "quotes.sina.cn" && path.contains("HK_MinKLineService.getKLineData") -> {
                val bars = minuteBars("${url.queryParameter("symbol").orEmpty()}.hk", url.queryParameter("scale")?.toIntOrNull() ?: 1, true)
                    .takeLast(url.queryParameter("datalen")?.toIntOrNull() ?: 1023)
                StandinServer.json(200, JSONObject().put("result", JSONObject().put("status", JSONObject().put("code", 0)).put("data", JSONArray(bars.map(::sinaBar)))))
            }
            else -> null
        }
    }

    /** `param=sh600519,day,<start>,<end>,<count>,qfq|bfq`: A-share bars keyed `qfq<period>` when adjusted, Hong Kong bars `<period>`. */
    private fun fqkline(param: String): MockResponse {
        val parts = param.split(',')
        val source = parts.getOrNull(0).orEmpty()
        val period = parts.getOrNull(1).orEmpty()
        val count = parts.getOrNull(4)?.toIntOrNull() ?: 320
        val bars = periodBars(sourceCode(source), period).takeLast(count)
        val key = if (parts.getOrNull(5) == "qfq" && !source.startsWith("hk")) "qfq$period" else period
        val rows = JSONArray(bars.map { JSONArray(listOf(it.time, fmt(it.open), fmt(it.close), fmt(it.high), fmt(it.low), fmt(it.volume / 100))) })
        val data = JSONObject()
        if (bars.isNotEmpty()) data.put(source, JSONObject().put(key, rows))
        return StandinServer.json(200, JSONObject().put("code", 0).put("msg", "").put("data", data))
    }

    private fun sinaBar(bar: KBar) = JSONObject().put("day", bar.time).put("open", fmt(bar.open)).put("high", fmt(bar.high))
        .put("low", fmt(bar.low)).put("close", fmt(bar.close)).put("volume", fmt(bar.volume)).put("amount", fmt(bar.amount))

    /** `sh600519` → `600519.sh`, `hk00700` → `00700.hk`. */
    private fun sourceCode(source: String): String = source.drop(2) + "." + source.take(2).lowercase(Locale.ROOT)

    private fun fmt(value: Double) = String.format(Locale.US, "%.2f", value)

    /** Daily bars, or weekly, monthly and yearly ones made from them (dated by their last day; years `YYYY-12-31`). */
    fun periodBars(code: String, period: String): List<KBar> {
        val daily = Market.dailyBars(code)
        val groups: Map<String, List<Bar>> = when (period) {
            "day" -> return daily.map { KBar(it.date.toString(), it.open, it.high, it.low, it.close, it.volume, it.amount) }
            "week" -> daily.groupBy { "${it.date.get(IsoFields.WEEK_BASED_YEAR)}-${it.date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}" }
            "month" -> daily.groupBy { it.date.toString().take(7) }
            "year" -> daily.groupBy { it.date.year.toString() }
            else -> return emptyList()
        }
        return groups.values.map { bars ->
            val time = if (period == "year") "${bars.last().date.year}-12-31" else bars.last().date.toString()
            KBar(time, bars.first().open, bars.maxOf { it.high }, bars.minOf { it.low }, bars.last().close, bars.sumOf { it.volume }, bars.sumOf { it.amount })
        }
    }

    /**
     * Minute bars of [scale] minutes over the last trading days, each day's path running from its
     * open through its low and high (or high and low) to its close; A-share sessions 09:30–11:30 and
     * 13:00–15:00, Hong Kong 09:30–12:00 and 13:00–16:00. Times are `yyyy-MM-dd HH:mm:00`.
     */
    fun minuteBars(code: String, scale: Int, hongKong: Boolean): List<KBar> {
        val minutes = (if (hongKong) (1..150).map { LocalTime.of(9, 30).plusMinutes(it.toLong()) } + (1..180).map { LocalTime.of(13, 0).plusMinutes(it.toLong()) }
        else (1..120).map { LocalTime.of(9, 30).plusMinutes(it.toLong()) } + (1..120).map { LocalTime.of(13, 0).plusMinutes(it.toLong()) })
        // Only the last six daily bars are split into minutes, so a larger datalen still gets at
        // most six days of minute bars. Sina serves bars from further back.
        return Market.dailyBars(code, 6).flatMap { day -> dayMinutes(day, minutes).chunked(scale.coerceAtLeast(1)) }.map { chunk ->
            KBar(chunk.last().time, chunk.first().open, chunk.maxOf { it.high }, chunk.minOf { it.low }, chunk.last().close, chunk.sumOf { it.volume }, chunk.sumOf { it.amount })
        }
    }

    private fun dayMinutes(day: Bar, minutes: List<LocalTime>): List<KBar> {
        val rising = day.close >= day.open
        val anchors = listOf(0.0 to day.open, 0.3 to if (rising) day.low else day.high, 0.7 to if (rising) day.high else day.low, 1.0 to day.close)
        var previous = day.open
        return minutes.mapIndexed { i, time ->
            val x = (i + 1.0) / minutes.size
            val (a, b) = anchors.zipWithNext().first { x <= it.second.first }
            val base = a.second + (b.second - a.second) * (x - a.first) / (b.first - a.first)
            val price = Market.round2((base + sin(i * 1.7) * (day.high - day.low) * 0.05).coerceIn(day.low, day.high))
            val open = previous
            previous = price
            val volume = (day.volume / minutes.size).let { it - it % 100 }
            KBar("${day.date} $time:00", open, maxOf(open, price), minOf(open, price), price, volume, Market.round2(volume * price))
        }
    }
}
