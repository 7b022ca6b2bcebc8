/*
 * Turns raw market-data payloads for a single stock, fund or market list into display rows of
 * title and text pairs. Most load functions fetch a payload through NativeDataPlugins and hand it
 * to a matching parse function, which unwraps it with NativePayloadParser, reads optional JSON
 * fields through the lenient optAmount and optText helpers, and formats numbers with the
 * Chinese-unit formatters near the end. Margin and fund detail try the plugin first and fall back
 * to a direct HTTP request or the Sina fund module when the plugin throws or returns nothing. ETF
 * rank and overview results are kept for 60 seconds in a shared, synchronized cache keyed per
 * request. Missing or non-numeric fields are dropped rather than failing, except where a payload's
 * error code or malformed margin JSON makes a parser throw.
 */
package com.talnotec.quotes.data

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object NativeMarketRepository {
    /**
     * Shared by every caller of cachedRows and guarded by synchronizing on the map itself; entries
     * are only overwritten, never removed.
     */
    private val rowsCache = linkedMapOf<String, CachedRows>()
    /**
     * Age limit for cached rows: an entry stored at time t is served until t + 59_999 ms and
     * reloaded from t + 60_000 ms.
     */
    private const val ETF_CACHE_MS = 60_000L
    /**
     * Used only by the direct margin request. The call timeout of 25 s bounds the whole request,
     * including connection retries, even though connect and read timeouts alone could add up to
     * more.
     */
    private val fallbackHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Only titles are joined because every range-analysis row has an empty text; with no rows the
     * joined string is blank and the placeholder is returned instead.
     */
    fun loadRangeAnalysisText(stockCode: String): String = loadRangeAnalysisRows(stockCode)
        .joinToString("\n") { it.title }
        .ifBlank { "暂无区间价位分析" }

    /**
     * A failed or empty realtime quote leaves the price at 0.0, which later falls back to the last
     * bar's close. If that is also missing, the calculator receives 0.0 and whatever bars were
     * found.
     */
    fun loadRangeAnalysisRows(stockCode: String): List<ListRow> {
        val price = runCatching {
            ApiClient.fetchMarketDetail(stockCode).realtime.firstDouble("p", "price", "latest", "close")
        }.getOrDefault(0.0)
        // Bar sources are tried in order; the first non-empty result wins.
        val bars = sequenceOf<() -> List<KlineBar>>(
            { ApiClient.fetchDailyKline(stockCode) },
            { ApiClient.fetchKline(stockCode) },
            { loadYahooDailyBars(stockCode) }
        ).map { it.invoke() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        // Prefers the realtime price; if it was 0.0 and bars exist, the last bar's close is used.
        // With neither, currentPrice is 0.0.
        val currentPrice = if (price > 0.0) price else bars.lastOrNull()?.close ?: 0.0
        return RangeAnalysisCalculator.calculate(currentPrice, bars).map {
            ListRow(it.toDisplayText(), "")
        }
    }

    fun loadFundFlow(stockCode: String): List<ListRow> = parseFundFlowRows(
        NativeDataPlugins.queryTencentFundFlow(stockCode)
    )

    /**
     * Each of the three sections is optional and adds rows only when its object is present, so a
     * payload with none of them yields an empty list rather than an error.
     */
    internal fun parseFundFlowRows(raw: String): List<ListRow> {
        val root = payloadObject(raw) ?: return emptyList()
        val rows = mutableListOf<ListRow>()

        root.optJSONObject("todayFundFlow")?.let { today ->
            rows += ListRow("今日资金流", "按成交单规模统计")
            // addMoneyRow drops pairs whose amount is null and skips the row entirely when all are
            // null.
            rows.addMoneyRow("主力资金", listOf(
                "净流入" to today.optAmount("mainNetIn"),
                "流入" to today.optAmount("mainIn"),
                "流出" to today.optAmount("mainOut")
            ))
            rows.addMoneyRow("分单净流入", listOf(
                "超大单" to today.optAmount("superFlow"),
                "大单" to today.optAmount("bigFlow"),
                "中单" to today.optAmount("normalFlow"),
                "小单" to today.optAmount("smallFlow")
            ))
            rows.addMoneyRow("散户资金", listOf(
                "流入" to today.optAmount("retailIn"),
                "流出" to today.optAmount("retailOut")
            ))
            // Rank and the s0 text are joined with a full-width comma; the row is added only if at
            // least one of them is non-blank.
            today.optJSONObject("summary")?.let { summary ->
                val text = buildList {
                    summary.optText("rank")?.let { add("排名 $it") }
                    summary.optText("s0")?.let { add(it) }
                }.joinToString("，")
                if (text.isNotBlank()) rows += ListRow("资金说明", text)
            }
        }

        root.optJSONObject("fiveDayFundFlow")?.let { five ->
            five.optAmount("fiveDayMainNetIn")?.let {
                rows += ListRow("近五日主力净流入", formatAmount(it))
            }
            // Both capitalizations of the list key are accepted, with the upper-case one checked
            // first.
            val days = five.optJSONArray("DayMainNetInList") ?: five.optJSONArray("dayMainNetInList")
            if (days != null) {
                // At most the first five daily entries are shown; entries that are not objects or
                // lack mainNetIn are skipped without replacing them with later ones.
                for (index in 0 until minOf(days.length(), 5)) {
                    val day = days.optJSONObject(index) ?: continue
                    day.optAmount("mainNetIn")?.let { amount ->
                        rows += ListRow(formatDate(day.optString("date")), "主力净流入 ${formatAmount(amount)}")
                    }
                }
            }
        }

        root.optJSONObject("historyFundFlow")?.let { history ->
            val days = history.optJSONArray("oneDayKlineList")
            // The header row reports the capped count of 20, even if some entries are later
            // skipped for having no usable fields.
            if (days != null && days.length() > 0) {
                rows += ListRow("近期资金明细", "最近 ${minOf(days.length(), 20)} 个交易日")
            }
            days?.let { list ->
                for (index in 0 until minOf(list.length(), 20)) {
                    val item = list.optJSONObject(index) ?: continue
                    val parts = buildList {
                        item.optText("price")?.let { add("收盘 $it") }
                        item.optAmount("mainNetIn")?.let { add("主力净流入 ${formatAmount(it)}") }
                        item.optAmount("avgIn")?.let { add("均值 ${formatAmount(it)}") }
                    }.joinToString("，")
                    if (parts.isNotBlank()) rows += ListRow(formatDate(item.optString("date")), parts)
                }
            }
        }

        return rows
    }

    fun loadPlate(stockCode: String): List<ListRow> = parsePlateRows(
        NativeDataPlugins.queryTencentPlate(stockCode)
    )

    /**
     * Group limits are 10 industry, 10 region and 60 concept entries; a missing or empty array
     * adds no header for that group.
     */
    internal fun parsePlateRows(raw: String): List<ListRow> {
        val root = payloadObject(raw) ?: return emptyList()
        val rows = mutableListOf<ListRow>()
        rows.addPlateGroup(root.optJSONArray("plate"), "行业板块", 10)
        rows.addPlateGroup(root.optJSONArray("area"), "地域板块", 10)
        rows.addPlateGroup(root.optJSONArray("concept"), "概念板块", 60)
        return rows
    }

    /**
     * Any exception from the plugin calls or parsing is swallowed and treated like an empty
     * result, so the HTTP fallback runs. Errors from the fallback itself are not caught here and
     * reach the caller.
     */
    fun loadMargin(stockCode: String): List<ListRow> {
        val plugin = runCatching {
            val detail = NativePayloadParser.toRows(
                NativeDataPlugins.getPlainHsMargin("margin_detail", stockCode)
            )
            val indicator = NativePayloadParser.toRows(
                NativeDataPlugins.getPlainHsMargin("margin_indicator", stockCode)
            )
            // A section header is added only when its rows are non-empty, so the two sections can
            // appear independently.
            buildList {
                if (detail.isNotEmpty()) add(ListRow("融资融券实时明细", ""))
                addAll(detail)
                if (indicator.isNotEmpty()) add(ListRow("融资融券指标", ""))
                addAll(indicator)
            }
        }.getOrDefault(emptyList())
        if (plugin.isNotEmpty()) return plugin
        return loadEastmoneyMargin(stockCode)
    }

    /**
     * Throws on malformed JSON. Error detection needs both a false success flag and a code other
     * than 0; a missing code counts as -1, so a payload with neither field throws, while code 0
     * passes even without success.
     */
    internal fun parseEastmoneyMarginRows(raw: String): List<ListRow> {
        val root = JSONObject(raw)
        if (!root.optBoolean("success") && root.optInt("code", -1) != 0) {
            throw IllegalStateException(root.optString("message").ifBlank { "融资融券请求失败" })
        }
        // The request sorts by DATE descending, so element 0 is the most recent trading day.
        val rows = root.optJSONObject("result")?.optJSONArray("data") ?: return emptyList()
        val result = mutableListOf<ListRow>()
        // The latest row feeds the summary block, and the loop below lists it again as the first
        // history entry.
        rows.optJSONObject(0)?.let { latest ->
            result += ListRow("最新日期", formatDate(latest.optString("DATE")))
            result.addMoneyRow("最新余额", listOf(
                "融资" to latest.optAmount("RZYE"),
                "融券" to latest.optAmount("RQYE"),
                "两融合计" to latest.optAmount("RZRQYE")
            ))
            result.addMoneyRow("当日融资", listOf(
                "买入" to latest.optAmount("RZMRE"),
                "偿还" to latest.optAmount("RZCHE"),
                "净买入" to latest.optAmount("RZJME")
            ))
            // Short-selling figures are share counts rather than money, so they use
            // formatShareCount.
            val short = buildList {
                latest.optAmount("RQMCL")?.let { add("卖出 ${formatShareCount(it)}") }
                latest.optAmount("RQCHL")?.let { add("偿还 ${formatShareCount(it)}") }
                latest.optAmount("RQJMG")?.let { add("净卖出 ${formatShareCount(it)}") }
            }.joinToString("，")
            if (short.isNotBlank()) result += ListRow("当日融券", short)
            result += ListRow("历史明细", "最近 ${minOf(rows.length(), 20)} 个交易日")
        }
        // At most 20 history rows are shown, matching the page size of the request; rows with none
        // of the four fields are skipped.
        for (index in 0 until minOf(rows.length(), 20)) {
            val row = rows.optJSONObject(index) ?: continue
            val text = buildList {
                row.optAmount("RZRQYE")?.let { add("两融余额 ${formatAmount(it)}") }
                row.optAmount("RZJME")?.let { add("融资净买入 ${formatAmount(it)}") }
                row.optAmount("RZYEZB")?.let { add("融资占比 ${formatUnsignedPercent(it)}") }
                row.optAmount("SPJ")?.let { add("收盘 ${formatDecimal(it)}") }
            }.joinToString("，")
            if (text.isNotBlank()) result += ListRow(formatDate(row.optString("DATE")), text)
        }
        return result
    }

    fun loadDepth(stockCode: String): List<ListRow> = parseDepthRows(
        NativeDataPlugins.queryOrderBookDepth(stockCode)
    )

    /**
     * Returns an empty list when no nested object holds both buy and sell. Otherwise the summary,
     * imbalance and detail header rows are always added, even if the level arrays are missing.
     */
    internal fun parseDepthRows(raw: String): List<ListRow> {
        val root = payloadObject(raw) ?: return emptyList()
        val depth = findDepthContainer(root) ?: return emptyList()
        val buy = depth.optJSONObject("buy")
        val sell = depth.optJSONObject("sell")
        val rows = mutableListOf<ListRow>()
        rows.addDepthSummary(buy, "买方委托")
        rows.addDepthSummary(sell, "卖方委托")
        rows.addDepthImbalance(buy, sell)
        rows += ListRow("盘口明细", "按买卖价格从近到远排列")
        rows.addDepthLevels(buy, "买盘")
        rows.addDepthLevels(sell, "卖盘")
        return rows
    }

    fun loadStopPrices(stockCode: String): List<ListRow> = parseStopPriceRows(
        NativeDataPlugins.getPlainHistoryStopPrice(stockCode)
    )

    fun loadInstrument(stockCode: String): List<ListRow> = parseInstrumentRows(
        NativeDataPlugins.getPlainHsInstrument(stockCode)
    )

    /**
     * The unwrapped payload may be an object, an array whose first element is used, or plain text
     * handled by the line parser; anything else yields no rows.
     */
    internal fun parseInstrumentRows(raw: String): List<ListRow> {
        val root = when (val payload = NativePayloadParser.unwrap(raw).payload) {
            is JSONObject -> payload
            is JSONArray -> payload.optJSONObject(0)
            is String -> return parseInstrumentTextRows(payload)
            else -> null
        } ?: return emptyList()
        // The exchange is upper-cased so that formatExchange and the combined code, such as 000001
        // with SZ giving 000001.SZ, are consistent.
        val exchange = root.optString("ei").trim().uppercase(Locale.ROOT)
        val code = root.optString("ii").trim()
        val rows = mutableListOf<ListRow>()
        root.optText("name")?.let { rows += ListRow("股票名称", it) }
        if (code.isNotBlank()) rows += ListRow("股票代码", if (exchange.isNotBlank()) "$code.$exchange" else code)
        if (exchange.isNotBlank()) rows += ListRow("交易所", formatExchange(exchange))
        root.optText("od")?.let { rows += ListRow("上市日期", formatDate(it)) }
        root.optAmount("pc")?.let { rows += ListRow("昨收价", formatPrice(it)) }
        root.optAmount("up")?.let { rows += ListRow("涨停价", formatPrice(it)) }
        root.optAmount("dp")?.let { rows += ListRow("跌停价", formatPrice(it)) }
        root.optAmount("fv")?.let { rows += ListRow("流通股本", formatShareCapital(it)) }
        root.optAmount("tv")?.let { rows += ListRow("总股本", formatShareCapital(it)) }
        // The tick size is shown as a bare number without the currency unit.
        root.optAmount("pk")?.let { rows += ListRow("最小变动价位", formatPrice(it, includeYuan = false)) }
        root.optText("is")?.let { rows += ListRow("证券状态", formatInstrumentStatus(it)) }
        return rows
    }

    // Parses the plain-text "key value" line format of the instrument endpoint.
    private fun parseInstrumentTextRows(raw: String): List<ListRow> {
        // Each line is matched to the first key in this order that it starts with, and the rest of
        // the line after the key becomes the value; for example, a line reading pc 10.5 stores
        // 10.5 under pc. Later lines with the same key overwrite earlier ones.
        val keys = listOf("name", "od", "up", "dp", "fv", "tv", "pk", "pc", "ei", "ii", "is")
        val values = linkedMapOf<String, String>()
        raw.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            keys.firstNotNullOfOrNull { key ->
                line.takeIf { it.startsWith(key) && it.length > key.length }?.substring(key.length)?.trim()
            }?.let { value ->
                keys.first { line.startsWith(it) }.let { values[it] = value }
                // Skips the change-percent check for lines that already matched a key.
                return@forEach
            }
            // The change percent appears only in this text format and is stored under a synthetic
            // key so the row builder can read it alongside the real keys.
            if (line.startsWith("涨跌幅")) values["change_percent"] = line.removePrefix("涨跌幅").trim()
        }
        // Text with no recognized lines yields no rows, not a list of placeholders.
        if (values.isEmpty()) return emptyList()
        val exchange = values["ei"].orEmpty().uppercase(Locale.ROOT)
        val code = values["ii"].orEmpty()
        val rows = mutableListOf<ListRow>()
        values["name"]?.takeIf(String::isNotBlank)?.let { rows += ListRow("股票名称", it) }
        if (code.isNotBlank()) rows += ListRow("股票代码", if (exchange.isNotBlank()) "$code.$exchange" else code)
        if (exchange.isNotBlank()) rows += ListRow("交易所", formatExchange(exchange))
        values["od"]?.takeIf(String::isNotBlank)?.let { rows += ListRow("上市日期", formatDate(it)) }
        // Numeric fields that do not parse as doubles are silently left out.
        values["pc"]?.toDoubleOrNull()?.let { rows += ListRow("昨收价", formatPrice(it)) }
        values["change_percent"]?.toDoubleOrNull()?.let { rows += ListRow("涨跌幅", formatSignedPercent(it)) }
        values["up"]?.toDoubleOrNull()?.let { rows += ListRow("涨停价", formatPrice(it)) }
        values["dp"]?.toDoubleOrNull()?.let { rows += ListRow("跌停价", formatPrice(it)) }
        values["fv"]?.toDoubleOrNull()?.let { rows += ListRow("流通股本", formatShareCapital(it)) }
        values["tv"]?.toDoubleOrNull()?.let { rows += ListRow("总股本", formatShareCapital(it)) }
        values["pk"]?.toDoubleOrNull()?.let { rows += ListRow("最小变动价位", formatPrice(it, includeYuan = false)) }
        values["is"]?.takeIf(String::isNotBlank)?.let { rows += ListRow("证券状态", formatInstrumentStatus(it)) }
        return rows
    }

    /**
     * Accepts a bare array, an object with a data array, or a single object treated as a one-row
     * array; any other payload gives an empty result.
     */
    internal fun parseStopPriceRows(raw: String): List<ListRow> {
        val rows = when (val payload = NativePayloadParser.unwrap(raw).payload) {
            is JSONArray -> payload
            is JSONObject -> payload.optJSONArray("data") ?: JSONArray().put(payload)
            else -> JSONArray()
        }
        return buildList {
            // At most 30 entries are read. Entries without either limit price are skipped, and a
            // missing date falls back to the unknown-date label.
            for (index in 0 until minOf(rows.length(), 30)) {
                val row = rows.optJSONObject(index) ?: continue
                val date = row.optText("t")?.let(::formatDate) ?: "未知日期"
                val text = buildList {
                    row.optAmount("h")?.let { add("涨停价 ${formatPrice(it)}") }
                    row.optAmount("l")?.let { add("跌停价 ${formatPrice(it)}") }
                }.joinToString("，")
                if (text.isNotBlank()) add(ListRow(date, text))
            }
        }
    }

    /**
     * As with margin, plugin errors and empty results both lead to the Sina quote fallback, whose
     * own errors propagate.
     */
    fun loadFundDetail(fundCode: String): List<ListRow> {
        val plugin = runCatching {
            NativePayloadParser.toRows(NativeDataPlugins.getFundRealtime(fundCode))
        }.getOrDefault(emptyList())
        if (plugin.isNotEmpty()) return plugin
        return SinaFundQuoteModule.fetchQuote(fundCode).toRows()
    }

    /**
     * The type is part of the cache key, so each rank type is cached and expires on its own.
     */
    fun loadEtfRank(type: String): List<ListRow> = cachedRows("etf_rank_$type") {
        NativePayloadParser.toRows(NativeDataPlugins.getEtfRank(type), 500)
    }

    fun loadEtfOverview(): List<ListRow> = cachedRows("etf_overview") {
        parseEtfOverviewRows(NativeDataPlugins.getEtfChart())
    }

    /**
     * A missing ret counts as success; any non-zero ret throws with the payload's message or a
     * default text. Only the first two groups carry scale-change data, and only they get the
     * amount suffix.
     */
    internal fun parseEtfOverviewRows(raw: String): List<ListRow> {
        val root = payloadObject(raw) ?: return emptyList()
        val ret = root.optInt("ret", 0)
        if (ret != 0) throw IllegalStateException(root.optString("msg").ifBlank { "ETF资金数据请求失败" })
        val rows = mutableListOf<ListRow>()
        root.optText("time")?.let { rows += ListRow("数据日期", it) }
        rows.addEtfOverviewGroup(root, "净流入排行", "jlrnames", "jlrvalues", "jlrgmbh", "净流入", "亿元")
        rows.addEtfOverviewGroup(root, "净流出排行", "jlcnames", "jlcvalues", "jlcgmbh", "净流出", "亿元")
        rows.addEtfOverviewGroup(root, "份额变化排行", "rfenames", "rfevalues", null, "份额或规模变化", "")
        return rows
    }

    fun loadMarketList(kind: String): List<ListRow> =
        NativePayloadParser.toRows(NativeDataPlugins.getPlainHsList(kind), 500)

    fun loadBoardRank(type: String): List<ListRow> =
        NativePayloadParser.toRows(NativeDataPlugins.queryEastmoneyBoardRank(type), 500)

    fun loadHkWarrants(): List<ListRow> =
        NativePayloadParser.toRows(NativeDataPlugins.queryTencentHkWarrant(), 500)

    private data class CachedRows(val timestamp: Long, val rows: List<ListRow>)

    /**
     * The timestamp is taken before loading, so an entry's age counts from the start of the
     * request. The loader runs outside the lock, so lookups for other keys are not held up while
     * it works. If the loader throws, nothing is stored and the exception reaches the caller.
     */
    private fun cachedRows(key: String, loader: () -> List<ListRow>): List<ListRow> {
        val now = System.currentTimeMillis()
        synchronized(rowsCache) {
            rowsCache[key]?.takeIf { now - it.timestamp < ETF_CACHE_MS }?.let { return it.rows }
        }
        val loaded = loader()
        synchronized(rowsCache) { rowsCache[key] = CachedRows(now, loaded) }
        return loaded
    }

    private fun loadEastmoneyMargin(stockCode: String): List<ListRow> {
        // Keeps only digits before any dot, so a code such as 000001.SZ becomes 000001; anything
        // not exactly six digits is rejected before a request is made.
        val code = stockCode.substringBefore('.').filter(Char::isDigit)
        if (code.length != 6) throw IllegalArgumentException("股票代码格式错误")
        val url = "https://datacenter-web.eastmoney.com/api/data/v1/get".toHttpUrl().newBuilder()
            .addQueryParameter("reportName", "RPTA_WEB_RZRQ_GGMX")
            .addQueryParameter("columns", "ALL")
            .addQueryParameter("filter", "(SCODE=\"$code\")")
            .addQueryParameter("pageNumber", "1")
            .addQueryParameter("pageSize", "20")
            .addQueryParameter("sortTypes", "-1")
            .addQueryParameter("sortColumns", "DATE")
            .addQueryParameter("source", "WEB")
            .addQueryParameter("client", "WEB")
            .build()
        val request = Request.Builder()
            .url(Endpoint.map(url.toString()))
            .header("User-Agent", "Mozilla/5.0 (Android) TalnotecQuotes/1.2")
            .header("Referer", "https://data.eastmoney.com/")
            .build()
        // The response is closed by use on every path; a non-2xx status throws with the code, and
        // a missing body is parsed as an empty string, which makes the parser throw.
        fallbackHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            return parseEastmoneyMarginRows(response.body?.string().orEmpty())
        }
    }

    /**
     * Returns the first key whose value, after removing commas and percent signs, parses to a
     * finite positive number. For example, 1,234.50 gives 1234.5, while 0 or a negative value
     * moves on to the next key; with no match the result is 0.0.
     */
    private fun Map<String, String>.firstDouble(vararg keys: String): Double = keys.firstNotNullOfOrNull { key ->
        this[key]?.replace(",", "")?.replace("%", "")?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
    } ?: 0.0

    // Reads daily bars from a Yahoo-style chart payload; rows with missing or non-positive high/low are skipped.
    private fun loadYahooDailyBars(stockCode: String): List<KlineBar> {
        // The unwrapped payload may hold the chart object directly or nested under chart; both
        // shapes are accepted.
        val root = payloadObject(NativeDataPlugins.queryYahooKLine(stockCode, "240", dataLen = 756))
            ?: return emptyList()
        val chart = root.optJSONObject("chart") ?: root
        val result = chart.optJSONArray("result")?.optJSONObject(0) ?: return emptyList()
        val timestamps = result.optJSONArray("timestamp") ?: JSONArray()
        val quote = result.optJSONObject("indicators")?.optJSONArray("quote")?.optJSONObject(0)
            ?: return emptyList()
        val opens = quote.optJSONArray("open") ?: JSONArray()
        val highs = quote.optJSONArray("high") ?: JSONArray()
        val lows = quote.optJSONArray("low") ?: JSONArray()
        val closes = quote.optJSONArray("close") ?: JSONArray()
        val volumes = quote.optJSONArray("volume") ?: JSONArray()
        // The bar count is the shortest of the timestamp and price arrays. Volume is excluded, so
        // a short or missing volume array still yields bars with volume 0.0.
        val count = listOf(
            timestamps.length(),
            opens.length(),
            highs.length(),
            lows.length(),
            closes.length()
        ).minOrNull() ?: 0
        val bars = ArrayList<KlineBar>(count)
        for (index in 0 until count) {
            // A null or non-finite value in any price series drops that bar rather than stopping
            // the loop.
            val open = opens.optFiniteDouble(index) ?: continue
            val high = highs.optFiniteDouble(index) ?: continue
            val low = lows.optFiniteDouble(index) ?: continue
            val close = closes.optFiniteDouble(index) ?: continue
            if (high <= 0.0 || low <= 0.0) continue
            bars += KlineBar(
                timestamps.optLong(index, 0L).toString(),
                open,
                high,
                low,
                close,
                volumes.optFiniteDouble(index) ?: 0.0,
                0.0,
                0.0,
                0
            )
        }
        return bars
    }

    /**
     * Accepts JSON numbers and numeric strings; JSON null, out-of-range indexes and NaN or
     * infinite values all give null.
     */
    private fun JSONArray.optFiniteDouble(index: Int): Double? {
        val value = opt(index) ?: return null
        if (value == JSONObject.NULL) return null
        val number = (value as? Number)?.toDouble() ?: value.toString().toDoubleOrNull()
        return number?.takeIf(Double::isFinite)
    }

    /**
     * Builds one row from labeled amounts, for example a net inflow of 12_345 becomes 净流入 1.23万元;
     * pairs with null amounts are dropped.
     */
    private fun MutableList<ListRow>.addMoneyRow(
        title: String,
        items: List<Pair<String, Double?>>
    ) {
        val text = items.mapNotNull { (label, value) -> value?.let { "$label ${formatAmount(it)}" } }.joinToString("，")
        if (text.isNotBlank()) add(ListRow(title, text))
    }

    /**
     * The header count uses the capped length, so entries later skipped for lacking a name are
     * still counted. Entries with a name but no other fields show -- as their text.
     */
    private fun MutableList<ListRow>.addPlateGroup(
        source: JSONArray?,
        groupTitle: String,
        limit: Int
    ) {
        if (source == null || source.length() == 0) return
        add(ListRow(groupTitle, "共 ${minOf(source.length(), limit)} 项"))
        for (index in 0 until minOf(source.length(), limit)) {
            val item = source.optJSONObject(index) ?: continue
            val name = item.optText("name") ?: continue
            val value = buildList {
                item.optAmount("zdf")?.let { add("涨跌幅 ${formatPercent(it)}") }
                item.optText("tag")?.let(::add)
                item.optText("id")?.let { add("板块代码 $it") }
            }.joinToString("，").ifBlank { "--" }
            add(ListRow(name, value))
        }
    }

    /**
     * names, values and changes are parallel arrays read by the same index, and values or changes
     * may be shorter or missing. The header counts all names, including blank ones that are
     * skipped below.
     */
    private fun MutableList<ListRow>.addEtfOverviewGroup(
        root: JSONObject,
        title: String,
        namesKey: String,
        valuesKey: String,
        changesKey: String?,
        valueLabel: String,
        valueSuffix: String
    ) {
        val names = root.optJSONArray(namesKey) ?: return
        if (names.length() == 0) return
        val values = root.optJSONArray(valuesKey)
        val changes = changesKey?.let(root::optJSONArray)
        add(ListRow(title, "共 ${names.length()} 只"))
        for (index in 0 until names.length()) {
            val name = names.optString(index).trim()
            if (name.isBlank()) continue
            val text = buildList {
                values?.optString(index)?.trim()?.takeIf(String::isNotBlank)?.let {
                    add("$valueLabel $it$valueSuffix")
                }
                // A numeric change is shown as a signed percent, for example 1.5 becomes +1.50%; a
                // non-numeric one is kept as-is with a percent sign appended.
                changes?.optString(index)?.trim()?.takeIf(String::isNotBlank)?.let { change ->
                    add("规模变化 ${change.toDoubleOrNull()?.let(::formatPercent) ?: "$change%"}")
                }
            }.joinToString("，").ifBlank { "--" }
            add(ListRow(name, text))
        }
    }

    /**
     * A non-null side always adds a row, even when its static block is missing, in which case the
     * text is --. The average is read from avg_pirce first and from avg_price only when that is
     * absent.
     */
    private fun MutableList<ListRow>.addDepthSummary(source: JSONObject?, title: String) {
        if (source == null) return
        val summary = source.optJSONObject("static")
        val quantity = summary?.optAmount("total_vol")
        val amount = summary?.optAmount("total_amt")
        val average = summary?.optAmount("avg_pirce") ?: summary?.optAmount("avg_price")
        val text = buildList {
            quantity?.let { add("${formatInteger(it)}手") }
            amount?.let { add("金额${formatAmount(it)}") }
            average?.let { add("均价${formatDecimal(it)}") }
        }.joinToString("，").ifBlank { "--" }
        add(ListRow(title, text))
    }

    /**
     * Imbalance ratio is 100 × (buy − sell) / (buy + sell). For example, buy 300 and sell 100 give
     * a difference of 200 and a ratio of +50.00%, marked as buy-side. A near-zero total shows
     * placeholders instead of dividing by zero, and a difference of exactly 0 counts as buy-side.
     */
    private fun MutableList<ListRow>.addDepthImbalance(buy: JSONObject?, sell: JSONObject?) {
        val buyVolume = buy?.optJSONObject("static")?.optAmount("total_vol")
        val sellVolume = sell?.optJSONObject("static")?.optAmount("total_vol")
        if (buyVolume == null || sellVolume == null || abs(buyVolume + sellVolume) < 0.000001) {
            add(ListRow("委比委差", "委比--，委差 --手"))
            return
        }
        val diff = buyVolume - sellVolume
        val ratio = 100.0 * diff / (buyVolume + sellVolume)
        val side = if (diff >= 0) "买盘占优" else "卖盘占优"
        add(ListRow("委比委差", "委比${formatPercent(ratio)}，委差 ${formatInteger(diff)}手，$side"))
    }

    /**
     * Each level is an array with the name at index 1, price at 2, volume at 3 and order count at
     * 4. Up to 20 levels are read per side, and a blank name becomes the fallback plus a 1-based
     * index, such as 买盘1.
     */
    private fun MutableList<ListRow>.addDepthLevels(side: JSONObject?, fallbackName: String) {
        val data = side?.optJSONArray("data") ?: return
        for (index in 0 until minOf(data.length(), 20)) {
            val row = data.optJSONArray(index) ?: continue
            val name = row.optString(1).trim().ifBlank { "$fallbackName${index + 1}" }
            val text = buildList {
                row.optFiniteDouble(2)?.let { add("价格 ${formatDecimal(it)}") }
                row.optFiniteDouble(3)?.let { add("委托 ${formatDecimal(it)}手") }
                row.optFiniteDouble(4)?.let { add("订单 ${formatInteger(it)}笔") }
            }.joinToString("，").ifBlank { "--" }
            add(ListRow(name, text))
        }
    }

    /**
     * Numbers are taken as-is and strings are parsed after removing commas, so 1,234.5 gives
     * 1234.5; JSON null, unparsable text and non-finite values give null.
     */
    private fun JSONObject.optAmount(key: String): Double? {
        val value = opt(key) ?: return null
        if (value == JSONObject.NULL) return null
        return ((value as? Number)?.toDouble() ?: value.toString().replace(",", "").trim().toDoubleOrNull())
            ?.takeIf(Double::isFinite)
    }

    /**
     * Treats a literal null string in any letter case the same as a blank value, since optString
     * returns it as text.
     */
    private fun JSONObject.optText(key: String): String? = optString(key).trim().takeIf {
        it.isNotBlank() && !it.equals("null", ignoreCase = true)
    }

    private inline fun JSONArray.forEachObject(limit: Int, block: (JSONObject) -> Unit) {
        for (index in 0 until minOf(length(), limit)) {
            optJSONObject(index)?.let(block)
        }
    }

    /**
     * Chooses the unit from the magnitude, so negative amounts scale the same way. For example,
     * 123_456_789 gives 1.23亿元, -25_000 gives -2.50万元, and 999.5 gives 999.50元.
     */
    private fun formatAmount(value: Double): String {
        val abs = kotlin.math.abs(value)
        return when {
            abs >= 100_000_000.0 -> "%.2f亿元".format(Locale.CHINA, value / 100_000_000.0)
            abs >= 10_000.0 -> "%.2f万元".format(Locale.CHINA, value / 10_000.0)
            else -> "%.2f元".format(Locale.CHINA, value)
        }
    }

    /**
     * Always signed, so zero prints as +0.00% and 3.456 prints as +3.46%.
     */
    private fun formatPercent(value: Double): String = "%+.2f%%".format(Locale.CHINA, value)

    private fun formatUnsignedPercent(value: Double): String = "%.2f%%".format(Locale.CHINA, value)

    private fun formatDecimal(value: Double): String = "%.2f".format(Locale.CHINA, value)

    /**
     * Adds a plus sign only for positive values, so zero prints as 0.00%, unlike formatPercent.
     */
    private fun formatSignedPercent(value: Double): String =
        "${if (value > 0.0) "+" else ""}${"%.2f".format(Locale.CHINA, value)}%"

    private fun formatPrice(value: Double, includeYuan: Boolean = true): String {
        val number = "%.2f".format(Locale.CHINA, value)
        return if (includeYuan) "${number}元" else number
    }

    private fun formatInteger(value: Double): String = "%.0f".format(Locale.CHINA, value)

    /**
     * Below 10_000 shares the count is rounded to a whole number, for example 9_999.6 gives
     * 10000股, since the unit is chosen before rounding.
     */
    private fun formatShareCount(value: Double): String {
        val abs = kotlin.math.abs(value)
        return if (abs >= 10_000.0) "%.2f万股".format(Locale.CHINA, value / 10_000.0)
        else "%.0f股".format(Locale.CHINA, value)
    }

    private fun formatShareCapital(value: Double): String {
        val abs = kotlin.math.abs(value)
        return when {
            abs >= 100_000_000.0 -> "%.2f亿股".format(Locale.CHINA, value / 100_000_000.0)
            abs >= 10_000.0 -> "%.2f万股".format(Locale.CHINA, value / 10_000.0)
            else -> "%.0f股".format(Locale.CHINA, value)
        }
    }

    /**
     * Unknown exchange codes are returned unchanged rather than mapped to a placeholder.
     */
    private fun formatExchange(value: String): String = when (value.uppercase(Locale.ROOT)) {
        "SZ" -> "深圳证券交易所（SZ）"
        "SH" -> "上海证券交易所（SH）"
        "BJ" -> "北京证券交易所（BJ）"
        else -> value
    }

    private fun formatInstrumentStatus(value: String): String = when (value.trim()) {
        "0" -> "正常交易"
        "1" -> "临时停牌"
        "-1" -> "停牌"
        else -> value
    }

    /**
     * Uses the first eight digits found anywhere in the value as YYYYMMDD and formats them as
     * YYYY-MM-DD. Shorter digit runs return the value unchanged, and a blank value gives the
     * unknown-date label.
     */
    private fun formatDate(value: String): String {
        val digits = value.filter(Char::isDigit)
        return if (digits.length >= 8) {
            "${digits.substring(0, 4)}-${digits.substring(4, 6)}-${digits.substring(6, 8)}"
        } else value.ifBlank { "未知日期" }
    }

    /**
     * Any payload that is not a JSON object after unwrapping, including arrays and text, gives
     * null, so callers return empty lists.
     */
    private fun payloadObject(raw: String): JSONObject? =
        NativePayloadParser.unwrap(raw).payload as? JSONObject

    // Depth-first search (max 8 levels) for the object holding both "buy" and "sell".
    private fun findDepthContainer(value: Any?, depth: Int = 0): JSONObject? {
        // Depths 0 through 8 are examined, and non-object values, including arrays, end that
        // branch.
        if (depth > 8 || value !is JSONObject) return null
        if (value.optJSONObject("buy") != null && value.optJSONObject("sell") != null) return value
        val names = value.keys()
        while (names.hasNext()) {
            val child = value.opt(names.next())
            // Returns the first match found in key iteration order, so when several nested objects
            // qualify, only one of them is used.
            if (child is JSONObject) findDepthContainer(child, depth + 1)?.let { return it }
        }
        return null
    }
}
