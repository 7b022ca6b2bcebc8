/*
 * Routes market-data requests from Kotlin to a native plugin host through one JNI entry point.
 * Each public method packs its arguments into a JSONObject and passes it, with a module name and a
 * command, to nativeInvoke, which returns a JSON string. The native library loads when the object
 * is first initialized, and every call also sends the app's native library directory. Gateway
 * queries flagged secured go through a path that configures the query module with a fetched token,
 * calls, and retries once after auth-looking or connection failures. nativeHttpGet is a JVM-static
 * GET helper built on a shared OkHttp client that returns the status code and body in one string.
 */
package com.talnotec.quotes.data

import com.talnotec.quotes.TalnotecQuotesApp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 行情数据原生插件入口。
 */
object NativeDataPlugins {
    /**
     * Used only by nativeHttpGet. The 30 s call timeout bounds the whole call, including
     * connection retries, so a slow connect plus a slow read cannot run the full 15 + 25 s.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(25L, TimeUnit.SECONDS)
        .callTimeout(30L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Runs on first access to the object, so the library is loaded before any external function
     * can be reached. If the library is missing, loadLibrary throws UnsatisfiedLinkError and the
     * object fails to initialize.
     */
    init {
        System.loadLibrary("quote_plugin_host")
    }

    /**
     * module selects a native module (guba, fund, ma, composite and query are used below), command
     * selects an operation within it, and requestJson carries the arguments. Replies are read
     * below as JSON whose integer code is 0 on success.
     */
    @JvmStatic
    private external fun nativeInvoke(
        nativeLibraryDir: String,
        module: String,
        command: String,
        requestJson: String,
    ): String

    /**
     * Public, unlike nativeInvoke, so outside code can ask the host to unload its modules.
     */
    @JvmStatic
    external fun nativeUnloadAll()

    private fun invoke(module: String, command: String, request: JSONObject): String {
        // The directory is resolved on every call from the application instance, so the app must
        // already be created; a null directory is sent as an empty string.
        val nativeLibraryDir = TalnotecQuotesApp.instance.applicationInfo.nativeLibraryDir.orEmpty()
        return nativeInvoke(nativeLibraryDir, module, command, request.toString())
    }

    // 受保护的查询先匿名调用；鉴权失败或连接中断时再配置一次并重试
    private fun invokeQuoteQuery(command: String, request: JSONObject, secured: Boolean): String {
        // Unsecured queries run against whatever configuration the query module already holds,
        // with no reconfigure or retry.
        if (!secured) return invoke("query", command, request)

        // Even this first attempt goes through configureAndInvoke with authRequired false, which
        // still fetches credentials through ApiClient and reconfigures the query module before
        // calling.
        val anonymousResponse = configureAndInvoke(command, request, authRequired = false)
        // A reply that is not JSON is returned as is, without a retry.
        val anonymousResult = runCatching { JSONObject(anonymousResponse) }.getOrNull()
            ?: return anonymousResponse
        // A reply with code 0, or with no code at all, counts as success.
        if (anonymousResult.optInt("code", 0) == 0) return anonymousResponse

        // Lowercasing with Locale.ROOT makes the matching independent of the device locale; "HTTP
        // 401 Unauthorized" becomes "http 401 unauthorized", which matches below.
        val message = anonymousResult.optString("msg").lowercase(Locale.ROOT)
        // Code 1004 is also what configureAndInvoke emits when token acquisition fails, so a token
        // failure on the first attempt is treated as needing auth.
        val authRequired = message.contains("http 401") ||
            message.contains("http 403") ||
            message.contains("token") ||
            anonymousResult.optInt("code") == 1004
        // Matches transport failures by message text, so any wording outside these four phrases is
        // not retried.
        val connectionBroken = message.contains("connection abort") ||
            message.contains("connection reset") ||
            message.contains("timed out") ||
            message.contains("failed to connect")
        // Retries at most once. For example, "Connection reset by peer" with no auth hint retries
        // with authRequired false. A reply with msg "not found" and code 404 returns the first
        // reply unchanged.
        return if (authRequired || connectionBroken) {
            configureAndInvoke(command, request, authRequired)
        } else {
            anonymousResponse
        }
    }

    private fun configureAndInvoke(
        command: String,
        request: JSONObject,
        authRequired: Boolean,
    ): String {
        val context = TalnotecQuotesApp.instance
        // The pair's first element is sent as the device id and its second as the token. On
        // failure, the getOrElse lambda returns from configureAndInvoke itself with a code 1004
        // envelope, using the error message or a fallback text.
        val auth = runCatching { ApiClient.acquireGatewayAccessToken(context, authRequired) }
            .getOrElse { error ->
                return JSONObject()
                    .put("code", 1004)
                    .put("msg", error.message.orEmpty().ifBlank { "访问令牌获取失败" })
                    .put("data", JSONObject.NULL)
                    .toString()
            }
        // Always configures with authRequired true and the default baseUrl, whatever authRequired
        // was passed; that parameter only reaches acquireGatewayAccessToken.
        val configureResponse = configureQuoteQuery(
            authToken = auth.second,
            deviceId = auth.first,
            authRequired = true,
        )
        // A configure reply that cannot be parsed, or has no code, counts as -1, so that reply is
        // returned in place of the query result.
        val configureResult = runCatching { JSONObject(configureResponse).optInt("code", -1) }
            .getOrDefault(-1)
        if (configureResult != 0) return configureResponse
        // Runs only after a successful configure, so the query sees the new token and device id.
        return invoke("query", command, request)
    }

    /**
     * Checks health on five modules, calling every one even after a failure, so data holds a
     * report under each module name.
     */
    fun verifyInstalled(): String {
        val modules = listOf("guba", "fund", "ma", "composite", "query")
        var allReady = true
        val data = JSONObject()
        modules.forEach { module ->
            val text = invoke(module, "health", JSONObject())
            // A module reply that cannot be parsed, or has no code, counts as -1, meaning not
            // ready; an unparseable reply is kept under the module's name as its raw text.
            val code = runCatching { JSONObject(text).optInt("code", -1) }.getOrDefault(-1)
            data.put(module, runCatching { JSONObject(text) }.getOrDefault(text))
            if (code != 0) allReady = false
        }
        // The envelope code is 0 only when all five modules reported 0; otherwise it is 9004, with
        // the per-module replies still attached.
        return JSONObject()
            .put("code", if (allReady) 0 else 9004)
            .put("msg", if (allReady) "ok" else "部分原生数据模块加载失败")
            .put("data", data)
            .toString()
    }

    // ===== 股吧 =====

    fun configureGuba(
        webBaseUrl: String = "https://guba.eastmoney.com",
        apiBaseUrl: String = "https://gbapi.eastmoney.com",
    ): String = invoke(
        "guba",
        "setBaseUrls",
        JSONObject().put("webBaseUrl", webBaseUrl).put("apiBaseUrl", apiBaseUrl),
    )

    /**
     * Like the other guba wrappers, this forwards its arguments unchanged as JSON fields and
     * returns the native reply string without inspecting it; the page defaults are applied here.
     */
    fun getGubaPostList(stockCode: String, page: Int = 1, pageSize: Int = 20): String = invoke(
        "guba",
        "postList",
        JSONObject().put("stockCode", stockCode).put("page", page).put("pageSize", pageSize),
    )

    fun getGubaPostDetail(stockCode: String, postId: String): String = invoke(
        "guba",
        "postDetail",
        JSONObject().put("stockCode", stockCode).put("postId", postId),
    )

    fun getGubaHotReplies(postId: String): String = invoke(
        "guba",
        "hotReplies",
        JSONObject().put("postId", postId),
    )

    fun getGubaReplyList(postId: String, page: Int = 1, pageSize: Int = 20): String = invoke(
        "guba",
        "replyList",
        JSONObject().put("postId", postId).put("page", page).put("pageSize", pageSize),
    )

    // ===== 基金与 ETF =====

    fun configureFund(
        baseUrl: String = "https://api.quote-gateway.example",
        authToken: String = "",
        authRequired: Boolean = false,
    ): String {
        // setAuth is sent only when the setBaseUrl reply parses with code 0. Otherwise the
        // setBaseUrl reply is returned, so the caller sees the first failure.
        var response = invoke("fund", "setBaseUrl", JSONObject().put("baseUrl", baseUrl))
        val setBaseUrlResult = runCatching { JSONObject(response) }.getOrNull()
        if (setBaseUrlResult != null && setBaseUrlResult.optInt("code", -1) == 0) {
            // The boolean is sent as 1 or 0; an empty token is still sent.
            response = invoke(
                "fund",
                "setAuth",
                JSONObject()
                    .put("token", authToken)
                    .put("required", if (authRequired) 1 else 0),
            )
        }
        return response
    }

    fun getFundRealtime(fundCode: String): String = invoke(
        "fund",
        "realtime",
        JSONObject().put("fundCode", fundCode),
    )

    fun getEtfChart(count: Int = 50): String = invoke(
        "fund",
        "etfChart",
        JSONObject().put("count", count),
    )

    fun getEtfRank(type: String, pageSize: Int = 50, pageIndex: Int = 1): String = invoke(
        "fund",
        "etfRank",
        JSONObject().put("type", type).put("pageSize", pageSize).put("pageIndex", pageIndex),
    )

    // ===== MA/技术指标 =====

    fun queryMAKLine(
        stockCode: String,
        period: String = "240",
        maList: String = "5,10,20",
        startDate: String = "",
        endDate: String = "",
        dataLen: Int = 200,
    ): String = invoke(
        "ma",
        "maKline",
        JSONObject()
            .put("stockCode", stockCode)
            .put("period", period)
            .put("maList", maList)
            .put("startDate", startDate)
            .put("endDate", endDate)
            .put("dataLen", dataLen),
    )

    /**
     * Sends the same fields as queryMAKLine, including the empty date strings, but uses the
     * yahooKline command.
     */
    fun queryYahooKLine(
        stockCode: String,
        period: String = "240",
        maList: String = "5,10,20",
        startDate: String = "",
        endDate: String = "",
        dataLen: Int = 200,
    ): String = invoke(
        "ma",
        "yahooKline",
        JSONObject()
            .put("stockCode", stockCode)
            .put("period", period)
            .put("maList", maList)
            .put("startDate", startDate)
            .put("endDate", endDate)
            .put("dataLen", dataLen),
    )

    /**
     * dtype is always sent, even when it is empty, so the native module receives every key.
     */
    fun queryChipDistribution(
        stockCode: String,
        date: String,
        costList: String = "90,70",
        adjustType: String = "qfq",
        dtype: String = "",
        pageSize: Int = 20,
    ): String = invoke(
        "ma",
        "chipDist",
        JSONObject()
            .put("stockCode", stockCode)
            .put("date", date)
            .put("costList", costList)
            .put("adjustType", adjustType)
            .put("dtype", dtype)
            .put("pageSize", pageSize),
    )

    /**
     * stockCodes travels as a single string, and the native module decides how it is split.
     */
    fun queryRealtimeQuotes(stockCodes: String): String = invoke(
        "ma",
        "realtimeQuotes",
        JSONObject().put("stockCodes", stockCodes),
    )

    fun queryOrderBookDepth(stockCode: String, maxLevels: Int = 20): String = invoke(
        "ma",
        "orderBookDepth",
        JSONObject().put("stockCode", stockCode).put("maxLevels", maxLevels),
    )

    // ===== 公开数据：腾讯 / 东方财富 =====

    fun queryTencentFundFlow(
        stockCode: String,
        types: String = "historyFundFlow,fiveDayFundFlow,todayFundTrend,todayFundFlow",
        klineNeedDay: Int = 20,
    ): String = invoke(
        "composite",
        "tencentFundFlow",
        JSONObject()
            .put("stockCode", stockCode)
            .put("types", types)
            .put("klineNeedDay", klineNeedDay),
    )

    /**
     * zdf is forwarded as an integer field, with a default of 1.
     */
    fun queryTencentPlate(stockCode: String, zdf: Int = 1): String = invoke(
        "composite",
        "tencentPlate",
        JSONObject().put("stockCode", stockCode).put("zdf", zdf),
    )

    fun queryTencentHkWarrant(
        mainCode: String = "hkHSI",
        sortType: String = "Turnover",
        direct: String = "down",
    ): String = invoke(
        "composite",
        "tencentHkWarrant",
        JSONObject()
            .put("mainCode", mainCode)
            .put("sortType", sortType)
            .put("direct", direct),
    )

    fun queryEastmoneyBoardRank(
        boardType: String,
        page: Int = 1,
        pageSize: Int = 100,
    ): String = invoke(
        "composite",
        "eastmoneyBoardRank",
        JSONObject()
            .put("boardType", boardType)
            .put("page", page)
            .put("pageSize", pageSize),
    )

    // ===== 行情主网关 =====

    fun configureQuoteQuery(
        baseUrl: String = "https://api.quote-gateway.example",
        authToken: String = "",
        deviceId: String = "",
        authRequired: Boolean = false,
    ): String = invoke(
        "query",
        "configure",
        JSONObject()
            .put("baseUrl", baseUrl)
            .put("token", authToken)
            .put("deviceId", deviceId)
            .put("authRequired", if (authRequired) 1 else 0),
    )

    /**
     * Goes straight through invoke, so it gets no configure or retry even if the gateway rejects
     * it.
     */
    fun convertQuoteQueryCode(stockCode: String): String = invoke(
        "query",
        "convertCode",
        JSONObject().put("stockCode", stockCode),
    )

    /**
     * The quote, batchQuote and kline wrappers pass secured false, while every series and Hs query
     * below passes true and can trigger a token fetch and reconfigure.
     */
    fun getPlainQuote(stockCode: String): String = invokeQuoteQuery(
        "quote",
        JSONObject().put("stockCode", stockCode),
        secured = false,
    )

    fun getPlainBatchQuote(stockCodes: String): String = invokeQuoteQuery(
        "batchQuote",
        JSONObject().put("stockCodes", stockCodes),
        secured = false,
    )

    fun getPlainKLine(
        stockCode: String,
        scale: Int = 240,
        dataLen: Int = 200,
    ): String = invokeQuoteQuery(
        "kline",
        JSONObject()
            .put("stockCode", stockCode)
            .put("scale", scale)
            .put("dataLen", dataLen),
        secured = false,
    )

    /**
     * type picks the series; the wrappers below fix it to latest, history, stopprice, indicators,
     * or a caller-chosen indicator name.
     */
    fun getPlainStockSeries(
        type: String,
        stockCode: String,
        level: String = "d",
        adjust: String = "n",
        startTime: String = "",
        endTime: String = "",
        limit: Int = 200,
    ): String = invokeQuoteQuery(
        "stockSeries",
        JSONObject()
            .put("type", type)
            .put("stockCode", stockCode)
            .put("level", level)
            .put("adjust", adjust)
            .put("startTime", startTime)
            .put("endTime", endTime)
            .put("limit", limit),
        secured = true,
    )

    fun getPlainLatestTimeShare(
        stockCode: String,
        level: String = "d",
        adjust: String = "n",
        limit: Int = 200,
    ): String = getPlainStockSeries(
        "latest",
        stockCode,
        level = level,
        adjust = adjust,
        limit = limit,
    )

    fun getPlainHistoryTimeShare(
        stockCode: String,
        level: String = "d",
        adjust: String = "n",
        startTime: String = "",
        endTime: String = "",
        limit: Int = 200,
    ): String = getPlainStockSeries(
        "history",
        stockCode,
        level = level,
        adjust = adjust,
        startTime = startTime,
        endTime = endTime,
        limit = limit,
    )

    /**
     * level, adjust and limit stay at their defaults "d", "n" and 200, because only the time range
     * is forwarded.
     */
    fun getPlainHistoryStopPrice(
        stockCode: String,
        startTime: String = "",
        endTime: String = "",
    ): String = getPlainStockSeries(
        "stopprice",
        stockCode,
        startTime = startTime,
        endTime = endTime,
    )

    fun getPlainStockIndicators(
        stockCode: String,
        startTime: String = "",
        endTime: String = "",
    ): String = getPlainStockSeries(
        "indicators",
        stockCode,
        startTime = startTime,
        endTime = endTime,
    )

    /**
     * The indicator name is sent as the series type, so any name accepted by the native
     * stockSeries command works here.
     */
    fun getPlainHistoryIndicator(
        indicator: String,
        stockCode: String,
        level: String = "d",
        adjust: String = "n",
        startTime: String = "",
        endTime: String = "",
        limit: Int = 200,
    ): String = getPlainStockSeries(
        indicator,
        stockCode,
        level = level,
        adjust = adjust,
        startTime = startTime,
        endTime = endTime,
        limit = limit,
    )

    /**
     * An empty indexCode is still sent, which leaves any meaning of an empty code to the native
     * command.
     */
    fun getPlainIndexSeries(
        type: String,
        indexCode: String = "",
        level: String = "d",
        startTime: String = "",
        endTime: String = "",
        limit: Int = 200,
    ): String = invokeQuoteQuery(
        "indexSeries",
        JSONObject()
            .put("type", type)
            .put("indexCode", indexCode)
            .put("level", level)
            .put("startTime", startTime)
            .put("endTime", endTime)
            .put("limit", limit),
        secured = true,
    )

    /**
     * Each Hs query below is secured, so a single call can make up to two configure calls and two
     * query calls.
     */
    fun getPlainHsList(kind: String): String = invokeQuoteQuery(
        "hsList",
        JSONObject().put("kind", kind),
        secured = true,
    )

    fun getPlainHsMarketPool(kind: String, date: String): String = invokeQuoteQuery(
        "hsMarketPool",
        JSONObject().put("kind", kind).put("date", date),
        secured = true,
    )

    fun getPlainHsCategory(kind: String, code: String): String = invokeQuoteQuery(
        "hsCategory",
        JSONObject().put("kind", kind).put("code", code),
        secured = true,
    )

    fun getPlainHsCompany(kind: String, stockCode: String): String = invokeQuoteQuery(
        "hsCompany",
        JSONObject().put("kind", kind).put("stockCode", stockCode),
        secured = true,
    )

    fun getPlainHsMargin(kind: String, stockCode: String): String = invokeQuoteQuery(
        "hsMargin",
        JSONObject().put("kind", kind).put("stockCode", stockCode),
        secured = true,
    )

    fun getPlainHsRealtime(kind: String, stockCode: String): String = invokeQuoteQuery(
        "hsRealtime",
        JSONObject().put("kind", kind).put("stockCode", stockCode),
        secured = true,
    )

    fun getPlainHsBatchRealtime(kind: String, stockCodes: String): String = invokeQuoteQuery(
        "hsBatchRealtime",
        JSONObject().put("kind", kind).put("stockCodes", stockCodes),
        secured = true,
    )

    fun getPlainHsHistoryTransaction(
        stockCode: String,
        startTime: String = "",
        endTime: String = "",
        limit: Int = 200,
    ): String = invokeQuoteQuery(
        "hsHistoryTransaction",
        JSONObject()
            .put("stockCode", stockCode)
            .put("startTime", startTime)
            .put("endTime", endTime)
            .put("limit", limit),
        secured = true,
    )

    fun getPlainHsInstrument(stockCode: String): String = invokeQuoteQuery(
        "hsInstrument",
        JSONObject().put("stockCode", stockCode),
        secured = true,
    )

    fun getPlainHsFinancial(
        kind: String,
        stockCode: String,
        startTime: String = "",
        endTime: String = "",
    ): String = invokeQuoteQuery(
        "hsFinancial",
        JSONObject()
            .put("kind", kind)
            .put("stockCode", stockCode)
            .put("startTime", startTime)
            .put("endTime", endTime),
        secured = true,
    )

    // 返回 "状态码\n响应体"；失败时状态码为 -1，响应体为错误 JSON
    @JvmStatic
    fun nativeHttpGet(url: String, headersJson: String): String {
        // Endpoint.map rewrites the URL before the request is built. Exceptions from mapping, URL
        // parsing or I/O all land in the catch below.
        return try {
            val requestBuilder = Request.Builder()
                .url(Endpoint.map(url))
                .get()
            // Headers that are not valid JSON are ignored, and the request goes out without them.
            val headers = runCatching { JSONObject(headersJson) }.getOrNull()
            headers?.keys()?.forEach { key ->
                val value = headers.optString(key).trim()
                // Blank names or values are skipped, and header() replaces any earlier value with
                // the same name.
                if (key.isNotBlank() && value.isNotBlank()) {
                    requestBuilder.header(key, value)
                }
            }
            // use closes the response. A 404 still comes back as "404\n" plus its body, because
            // only thrown exceptions produce -1. A null body yields "200\n" with nothing after it.
            httpClient.newCall(requestBuilder.build()).execute().use { response ->
                response.code.toString() + "\n" + response.body?.string().orEmpty()
            }
        } catch (e: Exception) {
            "-1\n" + JSONObject()
                .put("code", 2001)
                .put("msg", e.message.orEmpty().ifBlank { "网络请求失败" })
                .put("data", JSONObject.NULL)
        }
    }
}
