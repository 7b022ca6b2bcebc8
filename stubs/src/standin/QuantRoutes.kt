/*
 * Stand-in for the backend's quant service (not the real backend), `/api/v1/quant/...` on
 * app.market-data.example. For members (login token, membership a test granted): the fixed
 * strategies' hits and counts, the limit-board emotion, the manual screener over the A-share stocks
 * with each user's templates (in memory; the presets can't be changed or deleted), one stock's quant
 * detail and the server's own picks. Public: the hot lists, condition screens and buy/sell signals.
 * Everything is computed from the stand-in market's daily bars (Market.kt) with StockDetailRoutes'
 * indicators. The stand-in market has no free-float counts or listing dates: a stock's free float
 * is a fixed share (4–20%) of its shares, and 次新 are the registration-era codes (301xxx, 688xxx).
 * A test may have one strategy's hits answered late ([lateStrategies]).
 */
package standin

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object QuantRoutes : Route {
    private const val HOST = "app.market-data.example"

    /** Strategies whose hits a test has the service answer late, with the delay in milliseconds. */
    val lateStrategies = ConcurrentHashMap<String, Long>()

    /** One stock's figures on the latest trading day. */
    class Figures(val security: Security) {
        private val bars = Market.dailyBars(security.code, 30)
        private val dayBars = KlineRoutes.periodBars(security.code, "day")
        val bar = bars.last()
        val symbol = MarketFigures.displayCode(security)
        val market = if (security.market in setOf("sh", "sz", "bj")) "a" else security.market
        val tradeDate = bar.date.toString()
        val snapshotTs = "$tradeDate 15:00:00"
        val price = bar.close
        val changePct = Market.round2(bar.changePct)
        val floatShares = security.shares * (0.04 + 0.16 * MarketFigures.noise(security.code, "float"))
        val turnoverRate = Market.round2(bar.volume / floatShares * 100)
        val amount = Math.round(bar.amount).toDouble()
        val amplitude = Market.round2((bar.high - bar.low) / bar.prevClose * 100)
        val floatMarketValue = Math.round(floatShares * price).toDouble()
        val totalMarketValue = Math.round(security.shares * price).toDouble()
        private val closes = dayBars.map { it.close }
        private fun ma(period: Int) = Market.round2(StockDetailRoutes.movingAverage(closes, period).last() ?: price)
        val ma5 = ma(5)
        val ma10 = ma(10)
        val ma20 = ma(20)
        val macd: Double = StockDetailRoutes.ema(closes, 12).zip(StockDetailRoutes.ema(closes, 26)) { a, b -> a - b }
            .let { dif -> Market.round2((dif.last() - StockDetailRoutes.ema(dif, 9).last()) * 2) }
        val kdjJ = Market.round2(StockDetailRoutes.kdj(dayBars)["j"]?.last() ?: 50.0)

        private val aShare = MarketFigures.isAShare(security)
        private fun limitUp(day: Bar) = aShare && day.close >= MarketFigures.limitPrices(security, day.prevClose).first
        private fun touched(day: Bar) = aShare && day.high >= MarketFigures.limitPrices(security, day.prevClose).first
        val sealed = limitUp(bar)
        val burst = touched(bar) && !sealed
        val touchedLately = touched(bar) || touched(bars[bars.size - 2])
        val limitDown = aShare && bar.close <= MarketFigures.limitPrices(security, bar.prevClose).second
        val boardCount = bars.reversed().takeWhile { limitUp(it) }.size
        val isNew = security.digits.startsWith("301") || security.digits.startsWith("688")
        val averageAmount5 = bars.takeLast(5).map { it.amount }.average()
        val isSt = security.name.contains("ST")
        val boardType = when {
            security.market == "bj" -> "北交所"
            security.digits.startsWith("688") -> "科创板"
            security.digits.startsWith("30") -> "创业板"
            security.market == "hk" -> "港股"
            security.market == "us" -> "美股"
            else -> "主板"
        }
        val poolTypes = listOfNotNull("zt".takeIf { sealed }, "zb".takeIf { burst }, "dt".takeIf { limitDown }, "cx".takeIf { isNew })
        val riskLevel = when {
            amplitude >= 10 -> "stop"
            amplitude >= 6 -> "light"
            else -> "normal"
        }
        /** One score for every strategy's ranking: the day's gain and how actively it traded. */
        val score = Market.round2(50 + changePct * 3 + minOf(turnoverRate, 20.0))
    }

    private fun figures(market: String): List<Figures> = when (market) {
        "a" -> Market.stocks().filter { MarketFigures.isAShare(it) }
        "hk", "us" -> Market.stocks(market)
        else -> emptyList()
    }.map { Figures(it) }

    private fun figuresFor(symbol: String): Figures? =
        Market.find(symbol.trim().lowercase(Locale.ROOT))?.takeIf { it.kind == "stock" }?.let { Figures(it) }

    /** The fixed strategies, each a rule on one stock's day. */
    private val strategies: Map<String, (Figures) -> Boolean> = linkedMapOf(
        "limit_leader" to { f: Figures -> f.boardCount >= 1 },
        "burst_rebound" to { f: Figures -> f.touchedLately && f.changePct > 0 },
        "new_stock" to { f: Figures -> f.isNew && f.bar.amount >= f.averageAmount5 },
        "tail_absorb" to { f: Figures -> f.changePct > 0 && f.bar.close > f.bar.open && f.bar.close - f.bar.low >= 0.75 * (f.bar.high - f.bar.low) },
    )

    private fun strategyHits(strategy: String): List<Figures> =
        figures("a").filter { strategies.getValue(strategy)(it) }.sortedByDescending { it.score }

    // ---- routes ----

    private fun ok(data: Any) = Accounts.ok(data)

    private fun page(rows: List<JSONObject>, from: Int, size: Int) =
        JSONObject().put("list", JSONArray(rows.drop(from.coerceAtLeast(0)).take(size.coerceAtLeast(0)))).put("total", rows.size)

    @Synchronized
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != HOST || !path.startsWith("/api/v1/quant/")) return null
        val url = request.requestUrl ?: return null
        val route = request.method + " " + path.substringBefore('?').removePrefix("/api/v1/quant")
        val body = if (request.method == "POST") runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrDefault(JSONObject()) else JSONObject()
        publicRoute(route, url, body)?.let { return it }
        val user = Accounts.authorize(request) ?: return Accounts.unauthorized()
        if (user.currentLevel() == "普通用户") return Accounts.fail("量化选股仅对会员开放", 403)
        val templates = templatesByUser.getOrPut(user.phone) { LinkedHashMap() }
        return when {
            route == "GET /signals/summary" -> ok(JSONObject().also { json -> strategies.keys.forEach { json.put(it, strategyHits(it).size) } })
            route == "GET /market/emotion" -> ok(emotion())
            route == "GET /signals" -> {
                val strategy = url.queryParameter("strategy").orEmpty()
                if (strategy !in strategies) return Accounts.fail("未知策略：$strategy")
                val size = url.queryParameter("page_size")?.toIntOrNull() ?: 20
                val rows = strategyHits(strategy).mapIndexed { i, f -> fixedSignal(strategy, i + 1, f) }
                ok(page(rows, (url.queryParameter("page")?.toIntOrNull() ?: 0) * size, size))
                    .setHeadersDelay(lateStrategies[strategy] ?: 0L, TimeUnit.MILLISECONDS)
            }
            route == "GET /screener/templates" -> ok(JSONArray(presets + templates.values))
            route == "POST /screener/templates" -> {
                val name = body.optString("name").trim()
                if (name.isBlank()) return Accounts.fail("模板名称不能为空")
                if (presets.any { it.optString("name") == name }) return Accounts.fail("默认模板不能修改")
                val now = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')
                templates[name] = template(name, body.optString("description"), body.optJSONObject("filters") ?: JSONObject())
                    .put("created_at", templates[name]?.optString("created_at") ?: now).put("updated_at", now)
                ok(templates.getValue(name))
            }
            route.startsWith("DELETE /screener/templates/") -> {
                val name = java.net.URLDecoder.decode(route.substringAfter("/screener/templates/"), "UTF-8")
                if (presets.any { it.optString("name") == name }) return Accounts.fail("默认模板不能删除")
                templates.remove(name) ?: return Accounts.fail("模板不存在", 404)
                ok(JSONObject().put("name", name))
            }
            route == "POST /screener/run" -> screen(body)
            route.startsWith("GET /stocks/") -> {
                val f = figuresFor(java.net.URLDecoder.decode(route.substringAfter("/stocks/"), "UTF-8")) ?: return Accounts.fail("未找到该股票", 404)
                ok(stockDetail(f))
            }
            route == "GET /server-picks" -> ok(serverPicks())
            else -> null
        }
    }

    private fun publicRoute(route: String, url: HttpUrl, body: JSONObject): MockResponse? {
        fun query(key: String, default: Int) = url.queryParameter(key)?.toIntOrNull() ?: default
        return when (route) {
            "GET /hot/types" -> ok(JSONArray(hotTypes.map { (type, names) -> JSONObject().put("type", type).put("name", names.first).put("desc", names.second) }))
            "GET /hot" -> {
                val type = url.queryParameter("type").orEmpty()
                val market = url.queryParameter("market").orEmpty()
                if (type !in hotTypes) return Accounts.fail("未知榜单：$type")
                if (market !in setOf("a", "hk", "us")) return Accounts.fail("不支持的市场：$market")
                val sorted = when (type) {
                    "change_percent_asc" -> figures(market).sortedBy { it.changePct }
                    "amount_desc" -> figures(market).sortedByDescending { it.amount }
                    "turnover_desc" -> figures(market).sortedByDescending { it.turnoverRate }
                    else -> figures(market).sortedByDescending { it.changePct }
                }
                val size = query("page_size", 20)
                ok(page(sorted.map(::hotItem), (query("page", 1) - 1) * size, size))
            }
            "GET /screen/default" -> {
                val size = query("page_size", 20)
                val hits = figures(url.queryParameter("market").orEmpty()).filter { it.changePct > 0 && it.price > it.ma20 }.sortedByDescending { it.changePct }
                ok(page(hits.map(::screenItem), (query("page", 1) - 1) * size, size))
            }
            "POST /screen" -> conditionScreen(body)
            "GET /signal" -> {
                val f = figuresFor(url.queryParameter("symbol").orEmpty()) ?: return Accounts.fail("未找到该股票", 404)
                ok(signal(f, url.queryParameter("risk_preference").orEmpty()))
            }
            "POST /signal/batch" -> {
                val symbols = body.optJSONArray("symbols") ?: JSONArray()
                val type = body.optString("signal_type", "all")
                val results = (0 until symbols.length()).mapNotNull { figuresFor(symbols.optString(it)) }
                    .map { signal(it, body.optString("risk_preference")) }
                    .filter { type == "all" || it.optString("signal") == type }
                ok(JSONObject().put("list", JSONArray(results.map { JSONObject().put("symbol", it.optString("symbol")).put("result", it) })))
            }
            else -> null
        }
    }

    // ---- fixed picks and emotion ----

    private fun fixedSignal(strategy: String, rank: Int, f: Figures) = JSONObject()
        .put("id", abs((strategy + f.security.code).hashCode()) % 1_000_000).put("calc_ts", f.snapshotTs).put("trade_date", f.tradeDate)
        .put("strategy_code", strategy).put("symbol", f.symbol).put("name", f.security.name).put("rank_no", rank)
        .put("score", f.score).put("risk_level", f.riskLevel).put("snapshot_ts", f.snapshotTs)
        .put("signal_payload", JSONObject().put("change_pct", f.changePct).put("turnover_rate", f.turnoverRate)
            .put("amount", f.amount).put("board_count", f.boardCount).put("pool_types", JSONArray(f.poolTypes)))

    private fun emotion(): JSONObject {
        val all = figures("a")
        val limitUp = all.count { it.sealed }
        val burst = all.count { it.burst }
        val limitDown = all.count { it.limitDown }
        val burstRate = if (limitUp + burst == 0) 0.0 else burst.toDouble() / (limitUp + burst)
        val breadth = (all.count { it.changePct > 0 } - all.count { it.changePct < 0 }).toDouble() / all.size.coerceAtLeast(1)
        val score = Market.round2((50 + 50 * breadth + 5 * limitUp - 5 * limitDown - 10 * burstRate).coerceIn(0.0, 100.0))
        return JSONObject().put("calc_ts", all.first().snapshotTs).put("trade_date", all.first().tradeDate)
            .put("limit_up_count", limitUp).put("limit_down_count", limitDown).put("burst_count", burst)
            .put("burst_rate", Market.round2(burstRate * 10_000) / 10_000).put("max_board_count", all.maxOf { it.boardCount })
            .put("emotion_score", score).put("risk_level", if (score >= 60) "normal" else if (score >= 40) "light" else "stop")
    }

    // ---- manual screener and templates ----

    private val templatesByUser = HashMap<String, LinkedHashMap<String, JSONObject>>()

    private fun template(name: String, description: String, filters: JSONObject) =
        JSONObject().put("name", name).put("description", description).put("filters", filters)

    private val presets: List<JSONObject> = listOf(
        template("burst_rebound_core", "炸板后收涨", JSONObject().put("pool_type", "zb").put("exclude_st", true).put("exclude_risk_warning", true).put("change_pct_min", 0)),
        template("tail_absorb_pm", "收涨且站上五日线", JSONObject().put("exclude_st", true).put("change_pct_min", 0).put("require_price_above_ma5", true).put("sort_by", "amount")),
        template("new_stock_active", "次新股按换手排序", JSONObject().put("pool_type", "cx").put("sort_by", "turnover_rate")),
    ).onEach { it.put("created_at", "2024-01-01 09:00:00").put("updated_at", "2024-01-01 09:00:00") }

    private fun screen(filters: JSONObject): MockResponse {
        fun number(key: String) = if (filters.has(key) && !filters.isNull(key)) filters.optDouble(key) else null
        fun flag(key: String) = filters.optBoolean(key, false)
        fun within(value: Double, key: String) = (number("${key}_min")?.let { value >= it } ?: true) && (number("${key}_max")?.let { value <= it } ?: true)
        val pool = filters.optString("pool_type").takeIf { it.isNotBlank() && !filters.isNull("pool_type") }
        val hits = figures("a").filter { f ->
            (pool == null || pool in f.poolTypes) && !(flag("exclude_st") && f.isSt) && !(flag("exclude_risk_warning") && f.isSt) &&
                !(flag("exclude_gem") && f.boardType == "创业板") && within(f.price, "price") && within(f.changePct, "change_pct") &&
                within(f.turnoverRate, "turnover_rate") && within(f.amount, "amount") && within(f.floatMarketValue, "float_market_value") &&
                within(f.totalMarketValue, "total_market_value") && within(f.boardCount.toDouble(), "board_count") &&
                (number("kdj_j_max")?.let { f.kdjJ <= it } ?: true) &&
                (!flag("require_price_above_ma5") || f.price > f.ma5) && (!flag("require_price_above_ma10") || f.price > f.ma10) &&
                (!flag("require_price_above_ma20") || f.price > f.ma20) && (!flag("require_ma5_above_ma10") || f.ma5 > f.ma10) &&
                (!flag("require_ma10_above_ma20") || f.ma10 > f.ma20) && (!flag("require_macd_positive") || f.macd > 0) &&
                (!flag("require_macd_non_negative") || f.macd >= 0)
        }
        val key: (Figures) -> Double = when (val sortBy = filters.optString("sort_by", "change_pct")) {
            "change_pct" -> { f: Figures -> f.changePct }
            "turnover_rate" -> { f: Figures -> f.turnoverRate }
            "amount" -> { f: Figures -> f.amount }
            "board_count" -> { f: Figures -> f.boardCount.toDouble() }
            "price" -> { f: Figures -> f.price }
            else -> return Accounts.fail("不支持的排序字段：$sortBy")
        }
        val sorted = if (filters.optString("sort_order") == "asc") hits.sortedBy(key) else hits.sortedByDescending(key)
        return ok(page(sorted.map(::screenerItem), filters.optInt("offset", 0), filters.optInt("limit", 20)))
    }

    private fun screenerItem(f: Figures) = JSONObject()
        .put("symbol", f.symbol).put("name", f.security.name).put("trade_date", f.tradeDate).put("snapshot_ts", f.snapshotTs)
        .put("price", f.price).put("change_pct", f.changePct).put("turnover_rate", f.turnoverRate).put("amount", f.amount)
        .put("board_type", f.boardType).put("board_count", f.boardCount).put("pool_types", JSONArray(f.poolTypes))
        .put("ma20", f.ma20).put("macd", f.macd).put("kdj_j", f.kdjJ)

    private fun stockDetail(f: Figures) = JSONObject()
        .put("symbol", f.symbol).put("code", f.security.digits).put("exchange", f.security.market.uppercase(Locale.ROOT))
        .put("name", f.security.name).put("board_type", f.boardType).put("is_st", f.isSt).put("is_risk_warning", f.isSt)
        .put("status", "正常交易")
        .put("latest_snapshot", JSONObject().put("trade_date", f.tradeDate).put("price", f.price).put("change_pct", f.changePct)
            .put("turnover_rate", f.turnoverRate).put("amount", f.amount).put("board_count", f.boardCount))
        .put("latest_indicator", JSONObject().put("ma5", f.ma5).put("ma10", f.ma10).put("ma20", f.ma20).put("macd", f.macd).put("kdj_j", f.kdjJ))

    // ---- hot lists, condition screens, signals ----

    private val hotTypes = linkedMapOf(
        "change_percent_desc" to ("涨幅榜" to "按涨跌幅从高到低"),
        "change_percent_asc" to ("跌幅榜" to "按涨跌幅从低到高"),
        "amount_desc" to ("成交额榜" to "按成交额从高到低"),
        "turnover_desc" to ("换手榜" to "按换手率从高到低"),
    )

    private fun fmt(value: Double) = String.format(Locale.ROOT, "%.2f", value)

    private fun hotItem(f: Figures) = JSONObject()
        .put("symbol", f.symbol).put("name", f.security.name).put("market", f.market).put("price", fmt(f.price))
        .put("change_percent", fmt(f.changePct)).put("amount", String.format(Locale.ROOT, "%.0f", f.amount))
        .put("turnover", fmt(f.turnoverRate)).put("time", f.snapshotTs)

    private fun screenItem(f: Figures) = JSONObject()
        .put("symbol", f.symbol).put("name", f.security.name).put("market", f.market).put("price", f.price)
        .put("change_percent", f.changePct).put("turnover", f.turnoverRate).put("amount", f.amount).put("amplitude", f.amplitude)
        .put("indicators", JSONObject().put("ma5", f.ma5).put("ma20", f.ma20).put("macd", f.macd).put("kdj_j", f.kdjJ))

    private val screenFields: Map<String, (Figures) -> Double> = mapOf(
        "change_percent" to { f: Figures -> f.changePct }, "price" to { f: Figures -> f.price }, "turnover" to { f: Figures -> f.turnoverRate },
        "amount" to { f: Figures -> f.amount }, "amplitude" to { f: Figures -> f.amplitude },
    )

    private fun conditionScreen(body: JSONObject): MockResponse {
        val market = body.optString("market")
        if (market !in setOf("a", "hk", "us")) return Accounts.fail("不支持的市场：$market")
        val conditions = body.optJSONArray("conditions") ?: JSONArray()
        val tests = (0 until conditions.length()).map { i ->
            val condition = conditions.optJSONObject(i) ?: JSONObject()
            val field = condition.optString("field")
            val value = screenFields[field] ?: return Accounts.fail("不支持的筛选字段：$field")
            val bounds = condition.optJSONArray("value")
            val target = condition.optDouble("value")
            val test: (Double) -> Boolean = when (val op = condition.optString("op")) {
                "between" -> { v: Double -> bounds != null && v >= bounds.optDouble(0) && v <= bounds.optDouble(1) }
                ">=" -> { v: Double -> v >= target }
                "<=" -> { v: Double -> v <= target }
                ">" -> { v: Double -> v > target }
                "<" -> { v: Double -> v < target }
                "=" -> { v: Double -> v == target }
                else -> return Accounts.fail("不支持的条件：$op")
            }
            { f: Figures -> test(value(f)) }
        }
        val orderBy = body.optString("order_by", "change_percent")
        val key = screenFields[orderBy] ?: return Accounts.fail("不支持的排序字段：$orderBy")
        val hits = figures(market).filter { f -> tests.all { it(f) } }
        val sorted = if (body.optString("order") == "asc") hits.sortedBy(key) else hits.sortedByDescending(key)
        val size = body.optInt("page_size", 20)
        return ok(page(sorted.map(::screenItem), (body.optInt("page", 1) - 1) * size, size))
    }

    /**
     * The daily model's signal: buy when at least three of close > MA5 > MA10 > MA20 and MACD > 0
     * hold, sell when none does, else hold above MA20 or watch; stop and target distances by risk.
     */
    private fun signal(f: Figures, riskPreference: String): JSONObject {
        val checks = listOf(f.price > f.ma5, f.ma5 > f.ma10, f.ma10 > f.ma20, f.macd > 0)
        val bullish = checks.count { it }
        val signal = when {
            bullish >= 3 -> "buy"
            bullish == 0 -> "sell"
            f.price > f.ma20 -> "hold"
            else -> "watch"
        }
        val strength = when (signal) {
            "sell" -> 4.0 + if (f.kdjJ > 20) 0.5 else 0.0
            "watch" -> bullish * 0.5
            else -> bullish + if (f.kdjJ < 80) 0.5 else 0.0
        }
        val (stop, target) = when (riskPreference) {
            "low" -> 0.03 to 0.06
            "high" -> 0.08 to 0.16
            else -> 0.05 to 0.10
        }
        val direction = if (signal == "sell") -1 else 1
        val reasons = listOf(
            "收盘价${if (checks[0]) "站上" else "跌破"}MA5(${fmt(f.ma5)})",
            "MA5${if (checks[1]) "高于" else "低于"}MA10(${fmt(f.ma10)})",
            "MA10${if (checks[2]) "高于" else "低于"}MA20(${fmt(f.ma20)})",
            "MACD柱${fmt(f.macd)}",
            "KDJ J值${fmt(f.kdjJ)}",
        )
        return JSONObject().put("symbol", f.symbol).put("name", f.security.name).put("market", f.market).put("signal", signal)
            .put("strength", String.format(Locale.ROOT, "%.1f", strength)).put("entry_price", fmt(f.price))
            .put("stop_loss", fmt(f.price * (1 - direction * stop))).put("take_profit", fmt(f.price * (1 + direction * target)))
            .put("reasons", JSONArray(reasons)).put("updated_at", f.snapshotTs).put("source", "日线量化模型")
    }

    /** The service's own run: the A-share and Hong Kong stocks with a buy or hold signal of strength 1 or more, strongest first. */
    private fun serverPicks(): JSONObject {
        val labels = mapOf("buy" to ("买入" to "买点提示"), "hold" to ("持有" to "持有提示"))
        val picks = (figures("a") + figures("hk")).map { it to signal(it, "medium") }
            .filter { (_, s) -> s.optString("signal") in labels && s.optDouble("strength") >= 1.0 }
            .sortedWith(compareByDescending<Pair<Figures, JSONObject>> { it.second.optDouble("strength") }.thenByDescending { it.first.changePct })
        val items = picks.map { (f, s) ->
            val (text, tip) = labels.getValue(s.optString("signal"))
            JSONObject().put("symbol", f.symbol).put("standard_code", f.security.code).put("name", f.security.name).put("market", f.market)
                .put("signal", s.optString("signal")).put("signal_text", text).put("signal_tip", tip).put("strength", s.optString("strength"))
                .put("entry_price", s.optString("entry_price")).put("stop_loss", s.optString("stop_loss")).put("take_profit", s.optString("take_profit"))
                .put("reason_lines", s.optJSONArray("reasons")).put("updated_at", f.snapshotTs)
                .put("header_line", "${f.security.name} ${f.symbol} 市场:${f.market} $tip 信号:$text 强度:${s.optString("strength")}")
                .put("price_line", "入场:${s.optString("entry_price")} 止损:${s.optString("stop_loss")} 止盈:${s.optString("take_profit")}")
        }
        return JSONObject().put("updated_at", picks.firstOrNull()?.first?.snapshotTs.orEmpty()).put("items", JSONArray(items))
    }
}
