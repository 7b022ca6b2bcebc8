/*
 * Stand-in for the native data plugins and the quote gateway behind them (not the real plugins or
 * gateway). The stand-in plugin host (stubs/native/quote_plugin_host.c) sends every command as
 * GET plugin-host/{module}/{command}?request=<JSON>; this answers the commands the fund & ETF,
 * market data and professional data screens use, plus `health`, in the plugins' envelope
 * {"code":0,"data":{"provider","api","payload"}}, computed from the stand-in market. It also
 * issues the gateway access tokens (POST /api/v1/gateway/token on the backend) that the query
 * module's secured commands check.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

object PluginHostRoutes : Route {
    /** Issued gateway tokens, each marked true when it was asked for with a login token. */
    private val gatewayTokens = ConcurrentHashMap<String, Boolean>()

    /** The token the query module was last configured with. */
    @Volatile private var queryToken = ""

    /** Modules whose health check answers with a plain-text error page instead of the envelope. */
    val unhealthyModules: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** When false the gateway refuses anonymous tokens, as when it is set to members only. */
    @Volatile var anonymousTokensAccepted = true

    private val securedQueries = setOf(
        "stockSeries", "indexSeries", "hsList", "hsMarketPool", "hsCategory", "hsCompany", "hsMargin",
        "hsRealtime", "hsBatchRealtime", "hsHistoryTransaction", "hsInstrument", "hsFinancial",
    )

    /** The provinces of the A-share stocks (the stand-in market's area boards). */
    private val areas = mapOf(
        "600519.sh" to "贵州", "601318.sh" to "广东", "600036.sh" to "广东", "601012.sh" to "陕西",
        "600900.sh" to "湖北", "688981.sh" to "上海", "688111.sh" to "北京", "603259.sh" to "江苏",
        "000001.sz" to "广东", "000858.sz" to "四川", "000333.sz" to "广东", "002594.sz" to "广东",
        "300750.sz" to "福建", "300059.sz" to "上海", "002415.sz" to "浙江", "300124.sz" to "广东",
        "002371.sz" to "北京", "301269.sz" to "北京", "830799.bj" to "上海", "835185.bj" to "广东",
    )

    /** The index each ETF tracks (null: not in the stand-in market) and its name. */
    private val etfIndices = mapOf(
        "510300.sh" to ("000300.sh" to "沪深300"), "510050.sh" to ("000016.sh" to "上证50"),
        "588000.sh" to ("000688.sh" to "科创50"), "159915.sz" to ("399006.sz" to "创业板指"),
        "512480.sh" to (null to "中证全指半导体"),
    )

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? = when {
        host == "app.market-data.example" && path == "/api/v1/gateway/token" && request.method == "POST" -> issueToken(request)
        host == "plugin-host" -> plugin(path.substringBefore('?').trim('/'), request)
        else -> null
    }

    private fun issueToken(request: RecordedRequest): MockResponse {
        val deviceId = runCatching { JSONObject(request.body.clone().readUtf8()).optString("deviceId") }.getOrDefault("")
        if (deviceId.isBlank()) return StandinServer.json(400, JSONObject().put("code", 400).put("msg", "缺少设备标识"))
        val withLogin = request.getHeader("Authorization").orEmpty().removePrefix("Bearer").isNotBlank()
        val token = UUID.randomUUID().toString()
        gatewayTokens[token] = withLogin
        return StandinServer.json(200, JSONObject().put("code", 0).put("msg", "ok").put("data", JSONObject().put("accessToken", token).put("expiresIn", 600)))
    }

    private fun plugin(path: String, request: RecordedRequest): MockResponse? {
        val module = path.substringBefore('/')
        val command = path.substringAfter('/', "")
        val req = runCatching { JSONObject(request.requestUrl?.queryParameter("request") ?: "{}") }.getOrDefault(JSONObject())
        if (command == "health" && module in unhealthyModules) return StandinServer.text(200, "module $module not loaded")
        if (command == "health") return answer("stand-in", command, JSONObject().put("module", module).put("ready", true))
        if (module == "query" && command in securedQueries) {
            val withLogin = gatewayTokens[queryToken]
            if (withLogin == null || (!withLogin && !anonymousTokensAccepted)) {
                return StandinServer.json(401, JSONObject().put("code", 401).put("msg", "token invalid"))
            }
        }
        val code = req.optString("stockCode").ifBlank { req.optString("fundCode") }
        val security = Market.find(code)
        return when ("$module/$command") {
            "fund/realtime" -> answer("eastmoney", command, fundEstimate(Market.find(code.substringBefore('.'))))
            "fund/etfChart" -> answer("eastmoney", command, etfChart(req.optInt("count", 50)))
            "fund/etfRank" -> etfRank(req.optString("type"), req.optInt("pageSize", 50), req.optInt("pageIndex", 1))
            "ma/yahooKline" -> answer("yahoo", command, yahooChart(security, req.optInt("dataLen", 200)))
            "ma/orderBookDepth" -> security?.let { answer("sina", command, depth(it, req.optInt("maxLevels", 20))) } ?: failure("未找到该证券")
            "composite/tencentFundFlow" -> security?.takeIf(MarketFigures::isAShare)
                ?.let { answer("tencent", command, fundFlow(it, req.optString("types").split(','), req.optInt("klineNeedDay", 20))) }
                ?: failure("暂无该证券的资金流")
            "composite/tencentPlate" -> security?.takeIf(MarketFigures::isAShare)
                ?.let { answer("tencent", command, plates(it, req.optInt("zdf", 1) == 1)) } ?: failure("暂无该证券的板块")
            "composite/tencentHkWarrant" -> hkWarrants(req.optString("mainCode"), req.optString("sortType"), req.optString("direct"))
            "composite/eastmoneyBoardRank" -> boardRank(req.optString("boardType"), req.optInt("page", 1), req.optInt("pageSize", 100))
            "query/configure" -> {
                queryToken = req.optString("token")
                StandinServer.json(200, JSONObject().put("code", 0).put("msg", "ok").put("data", JSONObject.NULL))
            }
            "query/hsList" -> hsList(req.optString("kind"))
            "query/hsMargin" -> security?.takeIf(MarketFigures::isAShare)?.let { margin(it, req.optString("kind")) } ?: failure("未找到该证券")
            "query/stockSeries" -> if (req.optString("type") != "stopprice") failure("不支持的序列类型") else
                security?.takeIf(MarketFigures::isAShare)?.let { answer("gateway", command, stopPrices(it, req)) } ?: failure("未找到该证券")
            "query/hsInstrument" -> security?.takeIf(MarketFigures::isAShare)?.let { answer("gateway", command, instrument(it)) } ?: failure("未找到该证券")
            else -> null
        }
    }

    private fun answer(provider: String, api: String, payload: Any): MockResponse = StandinServer.json(
        200,
        JSONObject().put("code", 0).put("msg", "ok").put("data", JSONObject().put("provider", provider).put("api", api).put("payload", payload)),
    )

    private fun failure(message: String): MockResponse =
        StandinServer.json(200, JSONObject().put("code", 1001).put("msg", message).put("data", JSONObject.NULL))

    // ---- fund & ETF ----

    /** An open-end fund's valuation; ETFs and unknown codes have none (a failed business envelope). */
    private fun fundEstimate(fund: Security?): JSONObject {
        val bar = fund?.takeIf { it.kind == "fund" }?.let { Market.quote(it.code) }
            ?: return JSONObject().put("code", "404").put("msg", "该基金暂无实时估值").put("data", JSONObject.NULL)
        return JSONObject().put("FUND_CODE", fund.digits).put("FUND_SNAME", fund.name).put("LASTPX", bar.close)
            .put("CHGPCT", Market.round2(bar.changePct)).put("TRADEDATE", bar.date.toString())
    }

    private class EtfDay(val etf: Security, val bar: Bar) {
        /** Net subscription in yuan: a tenth of the amount per percent of change. */
        val netInflow: Double get() = bar.amount * bar.changePct / 10
        val scale: Double get() = etf.shares * bar.close
        val trackedChange: Double get() = etfIndices[etf.code]?.first?.let { Market.quote(it)?.changePct } ?: bar.changePct
        val premium: Double get() = (bar.close / (bar.prevClose * (1 + trackedChange / 100)) - 1) * 100
    }

    private fun etfDays(): List<EtfDay> = Market.securities.filter { it.kind == "etf" }
        .mapNotNull { etf -> Market.quote(etf.code)?.let { EtfDay(etf, it) } }

    private fun etfChart(count: Int): JSONObject {
        val days = etfDays()
        val inflows = days.filter { it.netInflow > 0 }.sortedByDescending { it.netInflow }.take(count)
        val outflows = days.filter { it.netInflow < 0 }.sortedBy { it.netInflow }.take(count)
        val shareChanges = days.sortedByDescending { abs(it.netInflow) }.take(count)
        fun names(list: List<EtfDay>) = JSONArray(list.map { it.etf.name })
        fun billions(list: List<EtfDay>) = JSONArray(list.map { "%.2f".format(abs(it.netInflow) / 1e8) })
        fun scaleChange(list: List<EtfDay>) = JSONArray(list.map { "%.2f".format(it.netInflow / (it.etf.shares * it.bar.prevClose) * 100) })
        return JSONObject().put("ret", 0).put("msg", "success").put("time", days.firstOrNull()?.bar?.date?.toString().orEmpty())
            .put("jlrnames", names(inflows)).put("jlrvalues", billions(inflows)).put("jlrgmbh", scaleChange(inflows))
            .put("jlcnames", names(outflows)).put("jlcvalues", billions(outflows)).put("jlcgmbh", scaleChange(outflows))
            .put("rfenames", names(shareChanges))
            .put("rfevalues", JSONArray(shareChanges.map { "%+.2f亿份".format(it.netInflow / it.bar.close / 1e8) }))
    }

    /** ETF rankings: `gm` by scale, `zd` by change, `yj` by premium, largest first. */
    private fun etfRank(type: String, pageSize: Int, pageIndex: Int): MockResponse {
        val key: (EtfDay) -> Double = when (type) {
            "gm" -> { day -> day.scale }
            "zd" -> { day -> day.bar.changePct }
            "yj" -> { day -> day.premium }
            else -> return failure("不支持的排行类型：$type")
        }
        val all = etfDays().sortedByDescending(key)
        val items = all.drop((pageIndex - 1).coerceAtLeast(0) * pageSize).take(pageSize).map { day ->
            JSONObject().put("FUND_CODE", day.etf.digits).put("FUND_SNAME", day.etf.name).put("LASTPX", day.bar.close)
                .put("CHGPCT", Market.round2(day.bar.changePct)).put("VOLUME", day.bar.volume.toLong()).put("VALUE", Math.round(day.bar.amount))
                .put("YZ_RATIO", Market.round2(day.premium)).put("CAL_FREE_NAV", Math.round(day.scale))
                .put("NETIN_VALUE", Math.round(day.netInflow)).put("INDEX_NAME", etfIndices[day.etf.code]?.second.orEmpty())
                .put("TRADEDATE", day.bar.date.toString())
        }
        return answer("eastmoney", "etfRank", JSONObject().put("total", all.size).put("data", JSONArray(items)))
    }

    // ---- one stock ----

    private fun yahooChart(security: Security?, count: Int): JSONObject {
        val bars = security?.let { Market.dailyBars(it.code, count.coerceIn(1, 1000)) }.orEmpty()
        if (bars.isEmpty()) return JSONObject().put("chart", JSONObject().put("result", JSONObject.NULL).put("error", "No data found"))
        val zone = ZoneId.of("Asia/Shanghai")
        val quote = JSONObject().put("open", JSONArray(bars.map { it.open })).put("high", JSONArray(bars.map { it.high }))
            .put("low", JSONArray(bars.map { it.low })).put("close", JSONArray(bars.map { it.close }))
            .put("volume", JSONArray(bars.map { it.volume.toLong() }))
        val result = JSONObject().put("meta", JSONObject().put("symbol", security!!.code))
            .put("timestamp", JSONArray(bars.map { it.date.atTime(9, 30).atZone(zone).toEpochSecond() }))
            .put("indicators", JSONObject().put("quote", JSONArray().put(quote)))
        return JSONObject().put("chart", JSONObject().put("result", JSONArray().put(result)).put("error", JSONObject.NULL))
    }

    private fun depth(security: Security, maxLevels: Int): JSONObject {
        val (bids, asks) = MarketFigures.orderBook(security, maxLevels.coerceIn(1, 20))
        fun side(levels: List<MarketFigures.Level>, name: String): JSONObject {
            val lots = levels.sumOf { it.lots }
            val amount = levels.sumOf { it.price * it.lots * 100 }
            return JSONObject()
                .put("static", JSONObject().put("total_vol", lots).put("total_amt", Math.round(amount)).put("avg_pirce", Market.round2(amount / max(lots * 100.0, 1.0))))
                .put("data", JSONArray(levels.mapIndexed { i, level -> JSONArray(listOf(i + 1, "$name${i + 1}", level.price, level.lots, level.orders)) }))
        }
        return JSONObject().put("symbol", MarketFigures.displayCode(security))
            .put("depth", JSONObject().put("buy", side(bids, "买")).put("sell", side(asks, "卖")))
    }

    private fun fundFlow(security: Security, types: List<String>, days: Int): JSONObject {
        val bars = Market.dailyBars(security.code, max(days, 5) + 5).reversed()
        val payload = JSONObject()
        val today = bars.first()
        if ("todayFundFlow" in types) {
            val main = MarketFigures.mainNetInflow(today)
            val rank = Market.securities.filter(MarketFigures::isAShare)
                .count { other -> Market.quote(other.code)?.let(MarketFigures::mainNetInflow)?.let { it > main } == true } + 1
            val total = Market.securities.count(MarketFigures::isAShare)
            payload.put(
                "todayFundFlow",
                JSONObject().put("mainNetIn", Math.round(main)).put("mainIn", Math.round(today.amount * 0.25 + main / 2))
                    .put("mainOut", Math.round(today.amount * 0.25 - main / 2)).put("superFlow", Math.round(main * 0.6))
                    .put("bigFlow", Math.round(main * 0.4)).put("normalFlow", Math.round(-main * 0.55)).put("smallFlow", Math.round(-main * 0.45))
                    .put("retailIn", Math.round(today.amount * 0.2 - main / 2)).put("retailOut", Math.round(today.amount * 0.2 + main / 2))
                    .put("summary", JSONObject().put("rank", "$rank/$total").put("s0", if (main >= 0) "主力资金净流入" else "主力资金净流出")),
            )
        }
        if ("fiveDayFundFlow" in types) {
            val five = bars.take(5)
            payload.put(
                "fiveDayFundFlow",
                JSONObject().put("fiveDayMainNetIn", Math.round(five.sumOf(MarketFigures::mainNetInflow)))
                    .put("DayMainNetInList", JSONArray(five.map { JSONObject().put("date", it.date.toString()).put("mainNetIn", Math.round(MarketFigures.mainNetInflow(it))) })),
            )
        }
        if ("historyFundFlow" in types) {
            val list = bars.take(days).mapIndexed { i, bar ->
                val average = bars.drop(i).take(5).map(MarketFigures::mainNetInflow).average()
                JSONObject().put("date", bar.date.toString()).put("price", bar.close)
                    .put("mainNetIn", Math.round(MarketFigures.mainNetInflow(bar))).put("avgIn", Math.round(average))
            }
            payload.put("historyFundFlow", JSONObject().put("oneDayKlineList", JSONArray(list)))
        }
        return payload
    }

    // ---- boards ----

    private class Board(val type: String, val code: String, val name: String, val members: List<Security>) {
        val quotes get() = members.mapNotNull { member -> Market.quote(member.code)?.let { member to it } }
        val change: Double get() = quotes.map { it.second.changePct }.average()
        val leader get() = quotes.maxByOrNull { it.second.changePct }
    }

    /** The industry, area or concept boards of the A-share stocks, coded BK0400+, BK0100+ and BK0500+. */
    private fun boards(type: String): List<Board> {
        val stocks = Market.securities.filter(MarketFigures::isAShare)
        val names: Map<String, List<Security>> = when (type) {
            "industry" -> stocks.groupBy { it.industry }
            "area" -> stocks.groupBy { areas[it.code].orEmpty() }
            "concept" -> stocks.flatMap { stock -> stock.concepts.map { it to stock } }.groupBy({ it.first }, { it.second })
            else -> return emptyList()
        }.filterKeys { it.isNotBlank() }.toSortedMap()
        val base = mapOf("industry" to 400, "area" to 100, "concept" to 500).getValue(type)
        return names.entries.mapIndexed { i, (name, members) -> Board(type, "BK%04d".format(base + i), name, members) }
    }

    private fun plates(security: Security, withChange: Boolean): JSONObject {
        fun group(type: String) = JSONArray(boards(type).filter { security in it.members }.map { board ->
            JSONObject().put("name", board.name).apply { if (withChange) put("zdf", Market.round2(board.change)) }
                .put("tag", "领涨 ${board.leader?.first?.name.orEmpty()}").put("id", board.code)
        })
        return JSONObject().put("plate", group("industry")).put("area", group("area")).put("concept", group("concept"))
    }

    private fun boardRank(type: String, page: Int, pageSize: Int): MockResponse {
        val boards = boards(type).sortedByDescending { it.change }
        if (boards.isEmpty()) return failure("不支持的板块类型：$type")
        val diff = boards.drop((page - 1).coerceAtLeast(0) * pageSize).take(pageSize).map { board ->
            val quotes = board.quotes
            JSONObject().put("f12", board.code).put("f14", board.name).put("f3", Market.round2(board.change))
                .put("f20", Math.round(quotes.sumOf { (member, bar) -> member.shares * bar.close }))
                .put("f62", Math.round(quotes.sumOf { MarketFigures.mainNetInflow(it.second) }))
                .put("f104", quotes.count { it.second.change > 0 }).put("f105", quotes.count { it.second.change < 0 })
                .put("f128", board.leader?.first?.name.orEmpty()).put("f136", Market.round2(board.leader?.second?.changePct ?: 0.0))
                .put("f140", board.leader?.first?.digits.orEmpty())
        }
        return answer("eastmoney", "eastmoneyBoardRank", JSONObject().put("total", boards.size).put("diff", JSONArray(diff)))
    }

    // ---- HK warrants ----

    /**
     * Calls, puts, bulls and bears on the underlying of [mainCode] (`hkHSI`, `hk00700`, ...) at
     * strikes 3% and 6% either side of its close, priced from its close and previous close.
     */
    private fun hkWarrants(mainCode: String, sortType: String, direct: String): MockResponse {
        val underlying = Market.find(mainCode.removePrefix("hk") + ".hk") ?: return failure("未找到正股：$mainCode")
        val bar = Market.quote(underlying.code) ?: return failure("未找到正股：$mainCode")
        val ratio = if (underlying.kind == "index") 10000.0 else 10.0
        val types = listOf("QZ-CALL" to "购", "QZ-PUT" to "沽", "QZ-BULL" to "牛", "QZ-BEAR" to "熊")
        val warrants = types.flatMapIndexed { t, (type, word) ->
            listOf(-0.06, -0.03, 0.03, 0.06).mapIndexed { s, offset ->
                val upward = type == "QZ-CALL" || type == "QZ-BULL"
                val callable = type == "QZ-BULL" || type == "QZ-BEAR"
                // Bulls sit below the close and bears above it; calls and puts take every strike.
                val strike = Market.round2(bar.close * (1 + if (callable) (if (upward) -abs(offset) - s * 0.01 else abs(offset) + s * 0.01) else offset))
                val days = 90 + 60 * s
                fun price(spot: Double): Double {
                    val intrinsic = max(if (upward) spot - strike else strike - spot, 0.0)
                    val time = if (callable) spot * 0.002 else spot * 0.02 * sqrt(days / 90.0)
                    return max((intrinsic + time) / ratio, 0.001)
                }
                val now = price(bar.close)
                val premium = (if (upward) strike + now * ratio - bar.close else bar.close - strike + now * ratio) / bar.close * 100
                val lever = bar.close / (now * ratio)
                val delta = if (callable) 1.0 else if ((bar.close - strike) * (if (upward) 1 else -1) > 0) 0.7 else 0.35
                val volume = (1e6 + noise(underlying.code, bar.date, type, s) * 5e7).toLong()
                JSONObject().put("code", "%05d".format(if (callable) 60000 + t * 10 + s else 20000 + t * 10 + s))
                    .put("name", "${underlying.name.take(2)}${word}${"%.0f".format(strike)}")
                    .put("price", "%.3f".format(now).toDouble()).put("price_ratio", Market.round2((now / price(bar.prevClose) - 1) * 100))
                    .put("volume", volume).put("turnover", Math.round(volume * now)).put("warrant_type", type)
                    .put("exercise_price", strike).apply { if (callable) put("call_level", strike).put("call_level_dis", Market.round2((strike / bar.close - 1) * 100)) }
                    .put("period_end", bar.date.plusDays(days.toLong()).toString()).put("premium", Market.round2(premium))
                    .put("lever", Market.round2(lever)).put("lever_ratio", Market.round2(lever * delta))
                    .put("iv", if (callable) 0.0 else Market.round2(18 + noise(underlying.code, type, s) * 10))
                    .put("ent_ratio", ratio.toLong()).put("still_out_ratio", Market.round2(noise(underlying.code, bar.date, type, s, "out") * 50))
                    .put("in_ex_price", Market.round2((if (upward) bar.close / strike - 1 else strike / bar.close - 1) * 100))
            }
        }
        val key = mapOf("Turnover" to "turnover", "Volume" to "volume", "Price" to "price", "Premium" to "premium", "ChangeRatio" to "price_ratio")[sortType] ?: "turnover"
        val sorted = warrants.sortedBy { it.optDouble(key) }.let { if (direct == "down") it.reversed() else it }
        return answer("tencent", "tencentHkWarrant", JSONObject().put("total", sorted.size).put("list", JSONArray(sorted)))
    }

    private fun noise(vararg parts: Any): Double = MarketFigures.noise(*parts)

    // ---- the quote gateway's mainland queries ----

    private fun hsList(kind: String): MockResponse {
        fun listed(filter: (Security) -> Boolean) = JSONArray(Market.securities.filter(filter).map {
            JSONObject().put("dm", MarketFigures.displayCode(it)).put("mc", it.name).put("jys", it.market.uppercase())
        })
        val items = when (kind) {
            "stock_list" -> listed { it.kind == "stock" && it.market in setOf("sh", "sz") }
            "stock_kc_list" -> listed { it.kind == "stock" && it.digits.startsWith("688") }
            "stock_hk_list" -> listed { it.kind == "stock" && it.market == "hk" }
            "index_hs_list" -> listed { it.kind == "index" && it.market in setOf("sh", "sz") }
            "index_bj_list" -> listed { it.kind == "index" && it.market == "bj" }
            // The stand-in counts the registration-system boards (STAR, ChiNext 301, BJ) as its new listings.
            "new_stock" -> listed { MarketFigures.isAShare(it) && (it.digits.startsWith("688") || it.digits.startsWith("301") || it.market == "bj") }
            "fund_etf_list" -> listed { it.kind == "etf" }
            "fund_all_list" -> JSONArray(Market.securities.filter { it.kind == "fund" || it.kind == "etf" }.map {
                JSONObject().put("dm", if (it.kind == "etf") MarketFigures.displayCode(it) else it.digits).put("mc", it.name)
                    .put("jys", if (it.kind == "etf") it.market.uppercase() else "")
            })
            "category_list" -> JSONArray(listOf("industry" to "行业", "concept" to "概念").flatMap { (type, label) ->
                boards(type).map { JSONObject().put("name", it.name).put("类型", label).put("成分股", it.members.joinToString("、") { m -> m.name }) }
            })
            else -> return failure("不支持的列表类型：$kind")
        }
        return answer("gateway", "hsList", items)
    }

    /** The gateway's margin data covers SH and SZ; for BJ stocks it has none (an empty list). */
    private fun margin(security: Security, kind: String): MockResponse {
        if (security.market == "bj") return answer("gateway", "hsMargin", JSONArray())
        val days = MarketFigures.marginDays(security, 20)
        val payload: Any = when (kind) {
            "margin_detail" -> JSONArray(days.map {
                JSONObject().put("date", it.date).put("融资余额", Math.round(it.financingBalance)).put("融资买入额", Math.round(it.financingBought))
                    .put("融资偿还额", Math.round(it.financingRepaid)).put("融券余量", it.shortShares).put("融券卖出量", it.shortSold)
                    .put("融券偿还量", it.shortRepaid).put("融资融券余额", Math.round(it.total))
            })
            "margin_indicator" -> days.first().let { latest ->
                JSONObject().put("date", latest.date).put("融资余额占流通市值比", "%.2f%%".format(latest.financingShare))
                    .put("近5日融资净买入", Math.round(days.take(5).sumOf { it.financingNet }))
                    .put("近20日融资净买入", Math.round(days.sumOf { it.financingNet })).put("融资融券余额", Math.round(latest.total))
            }
            else -> return failure("不支持的两融类型：$kind")
        }
        return answer("gateway", "hsMargin", payload)
    }

    /** Each day's limit-up (h) and limit-down (l) price, newest first, within startTime..endTime. */
    private fun stopPrices(security: Security, req: JSONObject): JSONArray {
        fun day(text: String) = text.filter(Char::isDigit).takeIf { it.length >= 8 }?.let { LocalDate.parse("${it.take(4)}-${it.substring(4, 6)}-${it.substring(6, 8)}") }
        val start = day(req.optString("startTime"))
        val end = day(req.optString("endTime"))
        val bars = Market.dailyBars(security.code).filter { (start == null || it.date >= start) && (end == null || it.date <= end) }
        return JSONArray(bars.takeLast(req.optInt("limit", 200).coerceIn(1, 1000)).reversed().map { bar ->
            val (up, down) = MarketFigures.limitPrices(security, bar.prevClose)
            JSONObject().put("t", bar.date.toString()).put("h", up).put("l", down)
        })
    }

    private fun instrument(security: Security): JSONObject {
        val bar = Market.quote(security.code)!!
        val (up, down) = MarketFigures.limitPrices(security, bar.prevClose)
        return JSONObject().put("name", security.name).put("ii", security.digits).put("ei", security.market.uppercase())
            .put("pc", bar.prevClose).put("up", up).put("dp", down).put("fv", security.shares.toLong()).put("tv", security.shares.toLong())
            .put("pk", 0.01).put("is", 0)
    }
}
