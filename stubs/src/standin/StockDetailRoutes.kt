/*
 * Stand-in for the backend's stock detail data (not real data), on app.market-data.example: the
 * Mairui indicator proxy `/api/v4/market/mairui/{hsstock|hsindex}/history/<indicator>/<symbol>/
 * <level>[/<adjust>]?lt=N` (ma, boll, macd, kdj with the standard parameters), the announcements
 * list `/api/v1/stock/announcements` and each announcement's PDF (written with pdfbox). Everything
 * is computed from the stand-in market's bars (KlineRoutes' periods and minutes).
 */
package standin

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt

object StockDetailRoutes : Route {
    /** How many indicator arrays were asked for, so a test can tell a cached load from a fetch. */
    val indicatorRequests = AtomicInteger()

    private const val HOST = "app.market-data.example"

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != HOST) return null
        val route = path.substringBefore('?')
        val url = request.requestUrl ?: return null
        return when {
            route.startsWith("/api/v4/market/mairui/") -> indicatorArray(route, url.queryParameter("lt")?.toIntOrNull() ?: 100, request)
            route == "/api/v1/stock/announcements" -> ok(JSONArray(announcements(url.queryParameter("code").orEmpty()).map { it.json }))
            route.startsWith("/api/v1/stock/announcements/pdf/") -> {
                val id = route.substringAfterLast('/').removeSuffix(".pdf")
                val item = announcements(id.substringBefore('-')).firstOrNull { it.id == id }
                    ?: return StandinServer.json(404, JSONObject().put("code", 404).put("msg", "公告不存在"))
                MockResponse().setResponseCode(200).setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf(item.lines)))
            }
            else -> null
        }
    }

    private fun ok(data: Any) = Accounts.ok(data)

    // ---- indicator arrays ----

    private fun indicatorArray(route: String, limit: Int, request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").isBlank()) {
            return StandinServer.json(401, JSONObject().put("code", 401).put("msg", "登录已过期，请重新登录"))
        }
        indicatorRequests.incrementAndGet()
        // hsstock|hsindex, "history", indicator, symbol, level[, adjust]
        val parts = route.removePrefix("/api/v4/market/mairui/").split('/')
        val indicator = parts.getOrNull(2).orEmpty()
        val code = parts.getOrNull(3).orEmpty().lowercase(Locale.ROOT)
        val bars = when (val level = parts.getOrNull(4).orEmpty()) {
            "d" -> KlineRoutes.periodBars(code, "day")
            "w" -> KlineRoutes.periodBars(code, "week")
            "m" -> KlineRoutes.periodBars(code, "month")
            "y" -> KlineRoutes.periodBars(code, "year")
            else -> level.removeSuffix("m").toIntOrNull()?.let { KlineRoutes.minuteBars(code, it, false) }.orEmpty()
        }
        val closes = bars.map { it.close }
        val lines: Map<String, List<Double?>> = when (indicator) {
            "ma" -> listOf(3, 5, 10, 15, 20, 30, 60, 120, 200, 250).associate { "ma$it" to movingAverage(closes, it) }
            "boll" -> {
                val mid = movingAverage(closes, 20)
                val deviation = mid.mapIndexed { i, m -> m?.let { mean -> sqrt((i - 19..i).sumOf { (closes[it] - mean) * (closes[it] - mean) } / 20) } }
                mapOf("mid" to mid, "upper" to mid.mapIndexed { i, m -> m?.plus(2 * deviation[i]!!) }, "lower" to mid.mapIndexed { i, m -> m?.minus(2 * deviation[i]!!) })
            }
            "macd" -> {
                val dif = ema(closes, 12).zip(ema(closes, 26)) { a, b -> a - b }
                val dea = ema(dif, 9)
                mapOf("diff" to dif, "dea" to dea, "macd" to dif.zip(dea) { a, b -> (a - b) * 2 })
            }
            "kdj" -> kdj(bars)
            else -> return StandinServer.json(404, JSONObject().put("code", 404).put("msg", "不支持的指标 $indicator"))
        }
        val rows = bars.indices.map { i ->
            JSONObject().put("t", bars[i].time).also { row -> lines.forEach { (key, values) -> row.put(key, values[i] ?: JSONObject.NULL) } }
        }
        return ok(JSONArray(rows.takeLast(limit)))
    }

    internal fun movingAverage(values: List<Double>, period: Int): List<Double?> =
        values.indices.map { i -> if (i + 1 < period) null else (i - period + 1..i).sumOf { values[it] } / period }

    internal fun ema(values: List<Double>, period: Int): List<Double> {
        var last = 0.0
        return values.mapIndexed { i, value -> (if (i == 0) value else (2 * value + (period - 1) * last) / (period + 1)).also { last = it } }
    }

    internal fun kdj(bars: List<KBar>): Map<String, List<Double?>> {
        var k = 50.0
        var d = 50.0
        val out = List(3) { ArrayList<Double?>() }
        bars.indices.forEach { i ->
            val window = bars.subList(maxOf(0, i - 8), i + 1)
            val high = window.maxOf { it.high }
            val low = window.minOf { it.low }
            val rsv = if (high == low) 50.0 else (bars[i].close - low) / (high - low) * 100
            k = (2 * k + rsv) / 3
            d = (2 * d + k) / 3
            out[0] += k
            out[1] += d
            out[2] += 3 * k - 2 * d
        }
        return mapOf("k" to out[0], "d" to out[1], "j" to out[2])
    }

    // ---- announcements ----

    private class Announcement(val id: String, val json: JSONObject, val lines: List<String>)

    /** One quarterly report per finished quarter in the stand-in's bars, newest first, for stocks only. */
    private fun announcements(code: String): List<Announcement> {
        val security = Market.find(code.lowercase(Locale.ROOT))?.takeIf { it.kind == "stock" } ?: return emptyList()
        val quarters = Market.dailyBars(security.code).groupBy { "${it.date.year}Q${(it.date.monthValue - 1) / 3 + 1}" }.entries.toList().dropLast(1).takeLast(4)
        return quarters.reversed().map { (quarter, bars) ->
            val end = bars.last().date
            val id = "${security.code}-${end.toString().replace("-", "")}"
            val title = "${security.name}${end.year}年第${quarter.last()}季度报告"
            val lines = listOf(
                "${security.code.uppercase(Locale.ROOT)} quarterly report $quarter",
                "Quarter close: ${String.format(Locale.US, "%.2f", bars.last().close)}",
                "Quarter high: ${String.format(Locale.US, "%.2f", bars.maxOf { it.high })}  low: ${String.format(Locale.US, "%.2f", bars.minOf { it.low })}",
                "Trading days: ${bars.size}  volume: ${bars.sumOf { it.volume }.toLong()}"
            )
            val json = JSONObject().put("id", id).put("title", title).put("publishDate", end.plusDays(25).toString())
                .put("pdfPath", "https://$HOST:443/api/v1/stock/announcements/pdf/$id.pdf").put("content", "")
            Announcement(id, json, lines)
        }
    }

    private fun pdf(lines: List<String>): ByteArray = PDDocument().use { document ->
        val page = PDPage()
        document.addPage(page)
        PDPageContentStream(document, page).use { stream ->
            stream.beginText()
            stream.setFont(PDType1Font.HELVETICA, 12f)
            stream.newLineAtOffset(72f, 700f)
            lines.forEach { line ->
                stream.showText(line)
                stream.newLineAtOffset(0f, -18f)
            }
            stream.endText()
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }
}
