/*
 * Stand-in for the backend's market data routes (not the real backend): one security's quote with
 * its five-level order book, and its daily K-line, computed from the stand-in market (Market.kt).
 * MarketFigures holds the figures derived from the daily bars that several stand-in routes share
 * (order book, limit prices, main fund flow, margin balances).
 */
package standin

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max

object MarketDataRoutes : Route {
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "app.market-data.example" || request.method != "GET") return null
        val url = request.requestUrl ?: return null
        return when (path.substringBefore('?')) {
            "/api/v1/market/detail" -> detail(url.queryParameter("code").orEmpty())
            "/api/v1/market/kline" -> kline(url)
            else -> null
        }
    }

    private fun ok(data: Any) = Accounts.ok(data)

    private fun notFound(): MockResponse = StandinServer.json(404, JSONObject().put("code", 404).put("msg", "未找到该证券"))

    private fun detail(code: String): MockResponse {
        val security = Market.find(code) ?: return notFound()
        val bar = Market.quote(security.code) ?: return notFound()
        val realtime = JSONObject()
            .put("name", security.name).put("dm", MarketFigures.displayCode(security))
            .put("p", bar.close).put("o", bar.open).put("h", bar.high).put("l", bar.low).put("yc", bar.prevClose)
            .put("ud", Market.round2(bar.change)).put("pc", Market.round2(bar.changePct))
            .put("v", bar.volume.toLong()).put("cje", Math.round(bar.amount))
            .put("zf", Market.round2((bar.high - bar.low) / bar.prevClose * 100))
            .put("t", "${bar.date} 15:00:00")
        if (security.kind != "index" && security.kind != "forex") {
            realtime.put("hs", Market.round2(bar.volume / security.shares * 100))
                .put("lt", Math.round(security.shares * bar.close)).put("sz", Math.round(security.shares * bar.close))
        }
        val fiveLevel = JSONObject()
        val (bids, asks) = MarketFigures.orderBook(security, 5)
        bids.forEachIndexed { i, level -> fiveLevel.put("pb${i + 1}", level.price).put("vb${i + 1}", level.lots) }
        asks.forEachIndexed { i, level -> fiveLevel.put("ps${i + 1}", level.price).put("vs${i + 1}", level.lots) }
        val extraRows = JSONArray()
        if (security.industry.isNotBlank()) extraRows.put(JSONObject().put("title", "所属行业").put("subtitle", security.industry))
        if (security.concepts.isNotEmpty()) extraRows.put(JSONObject().put("title", "概念板块").put("subtitle", security.concepts.joinToString("、")))
        if (security.kind == "stock") extraRows.put(JSONObject().put("title", "总股本").put("subtitle", "%.2f亿股".format(security.shares / 1e8)))
        return ok(
            JSONObject().put("code", security.code).put("marketType", security.market)
                .put("realtime", realtime).put("fiveLevel", fiveLevel).put("extraRows", extraRows)
        )
    }

    /** Daily bars only (`period=day`, the default); the stand-in has no corporate actions, so `adjust` changes nothing. */
    private fun kline(url: HttpUrl): MockResponse {
        val security = Market.find(url.queryParameter("code").orEmpty()) ?: return notFound()
        val period = url.queryParameter("period") ?: "day"
        if (period != "day") return StandinServer.json(400, JSONObject().put("code", 400).put("msg", "不支持的周期：$period"))
        val limit = (url.queryParameter("limit")?.toIntOrNull() ?: 300).coerceIn(1, 1000)
        val bars = JSONArray()
        Market.dailyBars(security.code, limit).forEach { bar ->
            bars.put(
                JSONObject().put("t", bar.date.toString()).put("o", bar.open).put("h", bar.high).put("l", bar.low)
                    .put("c", bar.close).put("v", bar.volume.toLong()).put("a", Math.round(bar.amount)).put("pc", bar.prevClose)
                    .put("hs", if (security.kind == "index" || security.kind == "forex") 0.0 else Market.round2(bar.volume / security.shares * 100))
            )
        }
        return ok(bars)
    }
}

/** Figures the stand-in derives from the daily bars, shared by its routes so their answers agree. */
object MarketFigures {
    /** One order-book level: price, size in lots (100 shares) and number of orders. */
    data class Level(val price: Double, val lots: Long, val orders: Int)

    /** One day's margin trading (yuan, shares), as the exchanges publish it. */
    data class MarginDay(
        val date: String, val close: Double, val financingBalance: Double, val financingBought: Double,
        val financingRepaid: Double, val shortShares: Long, val shortSold: Long, val shortRepaid: Long,
        val floatValue: Double,
    ) {
        val financingNet: Double get() = financingBought - financingRepaid
        val shortBalance: Double get() = shortShares * close
        val total: Double get() = financingBalance + shortBalance
        val financingShare: Double get() = financingBalance / floatValue * 100
    }

    /** A stable number in [0, 1) for the given parts. */
    fun noise(vararg parts: Any): Double {
        var hash = parts.joinToString("|").hashCode().toLong() * 2654435761L
        hash = hash xor (hash ushr 15)
        return (hash and 0x7fffffffL) % 1_000_000L / 1_000_000.0
    }

    fun displayCode(security: Security): String = "${security.digits}.${security.market.uppercase()}"

    fun isAShare(security: Security): Boolean = security.kind == "stock" && security.market in setOf("sh", "sz", "bj")

    /** The daily price limit of an A-share stock: 30% on BJ, 20% on STAR and ChiNext, 10% elsewhere. */
    fun limitRatio(security: Security): Double = when {
        security.market == "bj" -> 0.3
        // The ratio depends only on market and code prefix. ST stocks get no 5% limit here, unlike
        // on the exchanges.
        security.digits.startsWith("688") || security.digits.startsWith("30") -> 0.2
        else -> 0.1
    }

    /** Limit-up and limit-down prices over [prevClose], rounded half up to the cent. */
    fun limitPrices(security: Security, prevClose: Double): Pair<Double, Double> {
        fun cents(value: Double) = BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
        val ratio = limitRatio(security)
        return cents(prevClose * (1 + ratio)) to cents(prevClose * (1 - ratio))
    }

    /** Bids (best first) and asks (best first) around the latest close. */
    fun orderBook(security: Security, levels: Int): Pair<List<Level>, List<Level>> {
        val bar = Market.quote(security.code) ?: return emptyList<Level>() to emptyList()
        val tick = if (security.kind == "etf") 0.001 else 0.01
        fun side(name: String, sign: Int) = (1..levels).map { i ->
            val lots = 10 + (noise(security.code, bar.date, name, i) * security.shares / 2e6).toLong()
            Level(BigDecimal(bar.close + sign * tick * i).setScale(3, RoundingMode.HALF_UP).toDouble(), lots, 1 + (lots / 7).toInt())
        }
        return side("bid", -1) to side("ask", 1)
    }

    /** The main (large-order) net inflow of one day, in yuan: the amount weighted by where the close sits in the day's range. */
    fun mainNetInflow(bar: Bar): Double = bar.amount * (bar.close - bar.open) / max(bar.high - bar.low, 0.01) * 0.3

    /** The last [count] days of margin trading, newest first, run forward over the last 60 bars. */
    fun marginDays(security: Security, count: Int): List<MarginDay> {
        val bars = Market.dailyBars(security.code, 60)
        if (bars.isEmpty()) return emptyList()
        var balance = security.shares * bars.first().prevClose * 0.015
        var shortShares = (security.shares * 0.0003).toLong()
        return bars.map { bar ->
            val bought = bar.amount * (0.05 + 0.03 * noise(security.code, bar.date, "bought"))
            val repaid = bar.amount * (0.05 + 0.03 * noise(security.code, bar.date, "repaid"))
            val sold = (bar.volume * 0.002 * noise(security.code, bar.date, "sold")).toLong()
            val covered = (bar.volume * 0.002 * noise(security.code, bar.date, "covered")).toLong()
            balance += bought - repaid
            shortShares += sold - covered
            MarginDay(bar.date.toString(), bar.close, balance, bought, repaid, shortShares, sold, covered, security.shares * bar.close)
        }.reversed().take(count)
    }
}
