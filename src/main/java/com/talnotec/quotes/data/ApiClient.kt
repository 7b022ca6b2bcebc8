package com.talnotec.quotes.data

import android.content.Context
import com.talnotec.quotes.TalnotecQuotesApp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP client: blocking calls to its own backend and to the public sources. Every call
 * goes through [Endpoint.map]; a failure throws [IllegalStateException] with the server's message.
 * Backend replies are `{"code": 0, "msg": "...", "data": ...}`; a non-zero code is a failure.
 */
object ApiClient {
    const val BASE_URL = "https://app.market-data.example:443"
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * These calls block the calling thread, so they must run off the main thread. callTimeout caps
     * the whole call, connect and read included, at 30 s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    // ---- HTTP helpers ----

    fun doTextGet(url: String, accessToken: String = "", headers: Map<String, String> = emptyMap()): String =
        execute(request(url, accessToken, headers).get().build())

    /**
     * A reply without a `code` field passes checkEnvelope unchanged. Public JSON that has no
     * envelope can come through here too.
     */
    fun doJsonGet(url: String, accessToken: String = "", headers: Map<String, String> = emptyMap()): JSONObject =
        checkEnvelope(doTextGet(url, accessToken, headers))

    fun doJsonPost(url: String, body: JSONObject, accessToken: String = "", headers: Map<String, String> = emptyMap()): JSONObject =
        checkEnvelope(execute(request(url, accessToken, headers).post(body.toString().toRequestBody(JSON_TYPE)).build()))

    fun doJsonPut(url: String, body: JSONObject, accessToken: String = "", headers: Map<String, String> = emptyMap()): JSONObject =
        checkEnvelope(execute(request(url, accessToken, headers).put(body.toString().toRequestBody(JSON_TYPE)).build()))

    fun doJsonDelete(url: String, accessToken: String = "", headers: Map<String, String> = emptyMap()): JSONObject =
        checkEnvelope(execute(request(url, accessToken, headers).delete().build()))

    /**
     * Bypasses execute and checkEnvelope. A non-2xx status throws IllegalStateException through
     * check(), but an IOException reaches the caller unwrapped. A missing body yields an empty
     * array.
     */
    fun downloadBinary(url: String): ByteArray {
        http.newCall(Request.Builder().url(Endpoint.map(url)).get().build()).execute().use { response ->
            check(response.isSuccessful) { "下载失败：HTTP ${response.code}" }
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    private fun request(url: String, accessToken: String, headers: Map<String, String>): Request.Builder {
        val builder = Request.Builder().url(Endpoint.map(url))
        // A blank token sends no Authorization header, so anonymous and signed-in calls share one
        // path.
        if (accessToken.isNotBlank()) builder.header("Authorization", "Bearer $accessToken")
        // header() replaces any earlier value, so an entry in headers named Authorization wins
        // over the token. Blank names are skipped because OkHttp rejects an empty header name.
        headers.forEach { (key, value) -> if (key.isNotBlank()) builder.header(key, value) }
        return builder
    }

    /** Runs the call and returns the body; a non-2xx status throws with the server's message. */
    private fun execute(request: Request): String {
        val (code, body) = try {
            // The body is read inside use, while the response is still open. use then closes it
            // even when reading throws.
            http.newCall(request).execute().use { it.code to (it.body?.string().orEmpty()) }
        } catch (e: java.io.IOException) {
            // Timeouts and lost connections become IllegalStateException, so callers catch one
            // type. The original exception is kept as the cause.
            throw IllegalStateException("网络请求失败：${e.message ?: e.javaClass.simpleName}", e)
        }
        if (code !in 200..299) {
            // The message prefers `msg`, then `message`. For example, a 500 with `{"msg":"x"}`
            // throws "x". A body that isn't JSON, or has neither field, falls back to the HTTP
            // code text.
            val message = runCatching { JSONObject(body).let { it.optString("msg").ifBlank { it.optString("message") } } }
                .getOrNull().orEmpty()
            throw IllegalStateException(message.ifBlank { "请求失败：HTTP $code" })
        }
        return body
    }

    /** Throws with `msg` when the backend envelope's `code` is not 0. */
    private fun checkEnvelope(body: String): JSONObject {
        // A 2xx body that isn't a JSON object, such as an HTML page, fails here with the format
        // message.
        val json = runCatching { JSONObject(body) }.getOrElse { throw IllegalStateException("返回数据格式错误") }
        // Only a present `code` is checked. A non-numeric code reads as -1 and fails, and a
        // missing code is accepted.
        if (json.has("code") && json.optInt("code", -1) != 0) {
            throw IllegalStateException(json.optString("msg").ifBlank { json.optString("message", "请求失败") })
        }
        return json
    }

    /**
     * path must begin with "/", because it is appended to the host and port as is.
     */
    private fun backendUrl(path: String): String = "$BASE_URL$path"

    // ---- device ----

    fun resolvePushDeviceId(context: Context): String {
        // The id is made once and kept in private preferences until the app's data is cleared.
        // Every backend call that sends X-Device-Id reuses it.
        val prefs = context.applicationContext.getSharedPreferences("talnotec_device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    /**
     * Guarded by synchronized in cachedToken. Keys include the login token, so a different account
     * never reuses another account's token.
     */
    private val tokenCache = HashMap<String, Pair<String, Long>>()

    /**
     * A short-lived token for the market push sockets, issued by the backend for the login token
     * and kept until a minute before it expires.
     */
    fun getOrRefreshMarketPushAccessToken(context: Context, loginToken: String, forceRefresh: Boolean = false): String =
        cachedToken("push:$loginToken", forceRefresh) {
            // The body is an empty JSON object; the login token alone authorises the request.
            doJsonPost(backendUrl("/api/v1/push/token"), JSONObject(), loginToken, deviceHeader(context)).optJSONObject("data")
        }

    /**
     * The quote gateway's access token for the native query module, as (device id, token). Without
     * [authRequired] an anonymous token is asked for; with it the login token must be present.
     */
    fun acquireGatewayAccessToken(context: Context, authRequired: Boolean): Pair<String, String> {
        val deviceId = resolvePushDeviceId(context)
        // An anonymous request has a blank login token, so every anonymous caller shares the cache
        // key "gateway:false:".
        val loginToken = if (authRequired) LoginStore.getToken(context) else ""
        // Throws IllegalStateException("请先登录") before any network call when a login is required
        // but none is stored.
        check(!authRequired || loginToken.isNotBlank()) { "请先登录" }
        // Never forced: a gateway token is fetched again only after its cached expiry has passed.
        val token = cachedToken("gateway:$authRequired:$loginToken", false) {
            doJsonPost(backendUrl("/api/v1/gateway/token"), JSONObject().put("deviceId", deviceId), loginToken, deviceHeader(context))
                .optJSONObject("data")
        }
        return deviceId to token
    }

    private fun deviceHeader(context: Context): Map<String, String> = mapOf("X-Device-Id" to resolvePushDeviceId(context))

    /** Reads `data.accessToken` and `data.expiresIn` (seconds) and keeps the token until shortly before expiry. */
    private fun cachedToken(key: String, forceRefresh: Boolean, fetch: () -> JSONObject?): String = synchronized(tokenCache) {
        val now = System.currentTimeMillis()
        // forceRefresh skips the cached entry, and the fresh token still replaces it below.
        tokenCache[key]?.takeIf { !forceRefresh && it.second > now }?.let { return it.first }
        // The fetch runs under the lock. A second caller of the same key waits and then takes the
        // stored token, and callers of other keys wait as well.
        val data = fetch() ?: throw IllegalStateException("访问令牌获取失败")
        val token = data.optString("accessToken").ifBlank { throw IllegalStateException("访问令牌获取失败") }
        // Kept until a minute before expiry. For example, expiresIn 600 keeps the token 540 s,
        // while expiresIn 30 gives 0 s, so the next call fetches again. A missing expiresIn counts
        // as 600.
        tokenCache[key] = token to now + (data.optLong("expiresIn", 600L) - 60L).coerceAtLeast(0L) * 1000L
        token
    }

    /** The code table of the last [reloadStandardCodeTableFromLocalStore]: bare digits to its entries. */
    @Volatile
    private var standardCodeTable: Map<String, List<StandardSecurityCode.TableEntry>> = emptyMap()

    /** Loads the code table kept by [MarketSymbolRepository] into memory. */
    fun reloadStandardCodeTableFromLocalStore(context: Context) {
        // Replaces the whole map in one write, so readers of the volatile field see either the old
        // table or the new one.
        standardCodeTable = MarketSymbolRepository.loadStandardCodeTable(context)
    }

    // ---- account ----

    data class LoginResult(
        val userId: Int,
        val phone: String,
        val token: String,
        val memberLevel: String,
        val nickname: String,
        val membershipExpiresAt: String
    )

    /** The plain reply of the SMS and password calls: success, the server's message and `data`. */
    data class ApiResult(val success: Boolean, val message: String, val data: JSONObject)

    fun loginV1(phone: String, password: String, deviceInfo: String): LoginResult {
        val body = JSONObject().put("phone", phone).put("password", password).put("deviceInfo", deviceInfo)
        /**
         * The envelope has already been checked by doJsonPost. Only an absent `data` object is
         * handled here.
         */
        val data = doJsonPost(backendUrl("/api/v1/auth/login"), body).optJSONObject("data")
            ?: throw IllegalStateException("登录失败：返回数据为空")
        /**
         * phone falls back to the phone asked with, and memberLevel falls back to "普通用户". A blank
         * token throws, so a returned result always carries a token.
         */
        return LoginResult(
            userId = data.optInt("userId"),
            phone = data.optString("phone", phone),
            token = data.optString("token").ifBlank { throw IllegalStateException("登录失败：未返回令牌") },
            memberLevel = data.optString("memberLevel", "普通用户"),
            nickname = data.optString("nickname"),
            membershipExpiresAt = data.optString("membershipExpiresAt")
        )
    }

    fun registerV1(
        phone: String,
        password: String,
        nickname: String,
        securityAnswer: String,
        deviceInfo: String,
        challengeId: String,
        smsCode: String
    ): ApiResult = apiResult(
        doJsonPost(
            backendUrl("/api/v1/auth/register"),
            JSONObject().put("phone", phone).put("password", password).put("nickname", nickname)
                .put("securityAnswer", securityAnswer).put("deviceInfo", deviceInfo)
                .put("challengeId", challengeId).put("smsCode", smsCode)
        )
    )

    fun sendSmsCodeV1(phone: String): ApiResult =
        apiResult(doJsonPost(backendUrl("/api/v1/auth/sms/send"), JSONObject().put("phone", phone)))

    fun verifySmsCodeV1(phone: String, challengeId: String, code: String): ApiResult = apiResult(
        doJsonPost(
            backendUrl("/api/v1/auth/sms/verify"),
            JSONObject().put("phone", phone).put("challengeId", challengeId).put("code", code)
        )
    )

    /** Checks the SMS code of a password reset; `data.resetToken` authorises [resetPasswordV1]. */
    fun forgotPasswordSmsV1(phone: String, challengeId: String, code: String): ApiResult = apiResult(
        doJsonPost(
            backendUrl("/api/v1/auth/password/forgot"),
            JSONObject().put("phone", phone).put("challengeId", challengeId).put("code", code)
        )
    )

    /**
     * resetToken is the `data.resetToken` returned by forgotPasswordSmsV1.
     */
    fun resetPasswordV1(resetToken: String, newPassword: String): ApiResult = apiResult(
        doJsonPost(
            backendUrl("/api/v1/auth/password/reset"),
            JSONObject().put("resetToken", resetToken).put("newPassword", newPassword)
        )
    )

    fun changePasswordV1(token: String, oldPassword: String, newPassword: String): ApiResult = apiResult(
        doJsonPut(
            backendUrl("/api/v1/user/password"),
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword),
            token
        )
    )

    fun updateNicknameV1(token: String, nickname: String): ApiResult =
        apiResult(doJsonPut(backendUrl("/api/v1/user/nickname"), JSONObject().put("nickname", nickname), token))

    /**
     * doJsonPost and doJsonPut already throw on a non-zero `code`. A result that reaches here
     * therefore has success true, and failures arrive as IllegalStateException. A missing `data`
     * becomes an empty object.
     */
    private fun apiResult(json: JSONObject): ApiResult = ApiResult(
        success = json.optInt("code", 0) == 0,
        message = json.optString("msg"),
        data = json.optJSONObject("data") ?: JSONObject()
    )

    // ---- membership ----

    data class MembershipStatus(val memberLevel: String, val membershipExpiresAt: String, val daysLeft: Int)

    fun fetchMembershipStatus(token: String): MembershipStatus {
        // A missing `data` gives blank fields and daysLeft 0 rather than an error.
        val data = doJsonGet(backendUrl("/api/v1/membership/status"), token).optJSONObject("data") ?: JSONObject()
        return MembershipStatus(
            memberLevel = data.optString("memberLevel"),
            membershipExpiresAt = data.optString("membershipExpiresAt"),
            daysLeft = data.optInt("daysLeft")
        )
    }

    /** One plan of the backend's plan list; `status` "disabled" hides it, `sort` orders the list. */
    data class MembershipPlanResult(
        val planCode: String,
        val title: String,
        val amount: String,
        val days: Int,
        val memberType: String,
        val purchaseLimitMode: String,
        val purchaseLimitCount: Int,
        val allowStack: Boolean,
        val planGroup: String,
        val status: String,
        val sort: Int,
    )

    /** A created order and where it is paid: a pay page URL, a QR link or a QR image URL. */
    data class MembershipOrder(val outTradeNo: String, val payUrl: String, val qr: String, val qrImgUrl: String)

    data class MembershipOrderStatus(val statusText: String, val paid: Boolean, val membershipExpiresAt: String)

    /** What a paid order granted; [membershipExpiresAtAfter] is null until the order is paid. */
    data class MembershipOrderDetailResult(
        val title: String,
        val days: Int,
        val membershipExpiresAtAfter: String?,
        val paidAt: String,
    )

    data class RedeemResult(val message: String, val title: String, val grantDays: Int)

    /** The plans on sale, ordered by `sort` and then by days. */
    fun fetchMembershipPlans(): List<MembershipPlanResult> {
        val data = doJsonGet(backendUrl("/api/v1/membership/plans")).optJSONArray("data") ?: JSONArray()
        /**
         * Entries that aren't objects are dropped. The rest are ordered by the comparators below:
         * sort first, then days.
         */
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map {
            MembershipPlanResult(
                planCode = it.optString("planCode"),
                title = it.optString("title"),
                amount = it.optString("amount"),
                days = it.optInt("days"),
                memberType = it.optString("memberType"),
                purchaseLimitMode = it.optString("purchaseLimitMode"),
                purchaseLimitCount = it.optInt("purchaseLimitCount"),
                allowStack = it.optBoolean("allowStack", false),
                planGroup = it.optString("planGroup"),
                status = it.optString("status"),
                sort = it.optInt("sort"),
            )
        }.sortedWith(MembershipPlanDaysComparator(MembershipPlanSortComparator()))
    }

    /** Creates an order for [planCode]; a blank [payChannel] leaves the channel to the server. */
    fun createMembershipOrder(planCode: String, token: String, payChannel: String): MembershipOrder {
        val body = JSONObject().put("planCode", planCode).put("payChannel", payChannel)
        // A missing `data` throws, and so does a blank outTradeNo. Any order returned therefore
        // has its trade number.
        val data = doJsonPost(backendUrl("/api/v1/membership/orders"), body, token).optJSONObject("data")
            ?: throw IllegalStateException("下单失败：返回数据为空")
        return MembershipOrder(
            outTradeNo = data.optString("outTradeNo").ifBlank { throw IllegalStateException("下单失败：未返回订单号") },
            payUrl = data.optString("payUrl"),
            qr = data.optString("qr"),
            qrImgUrl = data.optString("qrImgUrl")
        )
    }

    fun queryMembershipOrder(userId: Int, outTradeNo: String, token: String): MembershipOrderStatus {
        // outTradeNo is URL-encoded before it goes into the path.
        val url = backendUrl("/api/v1/membership/orders/${java.net.URLEncoder.encode(outTradeNo, "UTF-8")}?userId=$userId")
        val data = doJsonGet(url, token).optJSONObject("data") ?: JSONObject()
        return MembershipOrderStatus(
            statusText = data.optString("status"),
            paid = data.optBoolean("paid", false),
            membershipExpiresAt = data.optString("membershipExpiresAt")
        )
    }

    fun fetchMembershipOrderDetail(outTradeNo: String, token: String): MembershipOrderDetailResult {
        val url = backendUrl("/api/v1/membership/orders/${java.net.URLEncoder.encode(outTradeNo, "UTF-8")}/detail")
        val data = doJsonGet(url, token).optJSONObject("data") ?: JSONObject()
        // isNull is true for a missing key as well as JSON null. Either case gives null, not an
        // empty string.
        return MembershipOrderDetailResult(
            title = data.optString("title"),
            days = data.optInt("days"),
            membershipExpiresAtAfter = if (data.isNull("membershipExpiresAtAfter")) null else data.optString("membershipExpiresAtAfter"),
            paidAt = data.optString("paidAt")
        )
    }

    fun redeemMembershipCode(token: String, code: String): RedeemResult {
        // The message comes from the envelope's top-level `msg`, not from `data`.
        val json = doJsonPost(backendUrl("/api/v1/membership/redeem"), JSONObject().put("code", code), token)
        val data = json.optJSONObject("data") ?: JSONObject()
        return RedeemResult(
            message = json.optString("msg"),
            title = data.optString("title"),
            grantDays = data.optInt("grantDays")
        )
    }

    // ---- watchlist ----

    /** One watchlist entry as the backend lists it; [id] and [categoryId] may be missing. */
    data class WatchItemResult(
        val id: Int?,
        val stockCode: String,
        val stockName: String,
        val categoryId: Int?,
    )

    /** The user's watchlist categories, `data: [{id, name, isDefault}]`. */
    fun fetchWatchCategoriesV1(token: String): List<WatchCategory> {
        val data = doJsonGet(backendUrl("/api/v1/watchlist/categories"), token).optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map {
            // A category without an id reads as 0, and a missing isDefault counts as false.
            WatchCategory(it.optInt("id"), it.optString("name"), it.optBoolean("isDefault", false))
        }
    }

    /** The user's watchlist items in list order; a null [categoryId] lists every category. */
    fun fetchWatchItemsV1(token: String, categoryId: Int?): List<WatchItemResult> {
        // A null categoryId omits the query, so the backend lists every category.
        val query = if (categoryId == null) "" else "?categoryId=$categoryId"
        val data = doJsonGet(backendUrl("/api/v1/watchlist/items$query"), token).optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map {
            // id and categoryId are null when the key is missing or JSON null, never 0.
            WatchItemResult(
                id = if (it.has("id") && !it.isNull("id")) it.optInt("id") else null,
                stockCode = it.optString("stockCode"),
                stockName = it.optString("stockName"),
                categoryId = if (it.has("categoryId") && !it.isNull("categoryId")) it.optInt("categoryId") else null,
            )
        }
    }

    /**
     * Latest prices for the watch monitor, keyed by the code as asked. A code the backend can't
     * quote comes back with `supported = false` and its reason in `message`.
     */
    fun fetchMonitorQuotes(codes: List<String>): Map<String, MonitorQuote> {
        if (codes.isEmpty()) return emptyMap()
        // Codes are joined by commas and encoded as one value, so a code that contains a comma
        // would be split by the backend.
        val query = java.net.URLEncoder.encode(codes.joinToString(","), "UTF-8")
        val data = doJsonGet(backendUrl("/api/v1/monitor/quotes?codes=$query")).optJSONArray("data") ?: JSONArray()
        // Keyed by the code in the reply. When two entries share a code, the later one wins.
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.associate {
            val code = it.optString("code")
            // A missing or null changePercent stays null rather than 0. A missing latestPrice
            // reads as 0.0.
            code to MonitorQuote(
                code = code,
                latestPrice = it.optDouble("latestPrice", 0.0),
                changePercent = if (it.isNull("changePercent")) null else it.optDouble("changePercent"),
                marketType = it.optString("marketType"),
                supported = it.optBoolean("supported", false),
                message = it.optString("message"),
            )
        }
    }

    /** Adds a category named [name] after the user's others. */
    fun createWatchCategoryV1(token: String, name: String) {
        doJsonPost(backendUrl("/api/v1/watchlist/categories"), JSONObject().put("name", name), token)
    }

    fun updateWatchCategoryV1(token: String, categoryId: Int, name: String) {
        doJsonPut(backendUrl("/api/v1/watchlist/categories/$categoryId"), JSONObject().put("name", name), token)
    }

    fun deleteWatchCategoryV1(token: String, categoryId: Int) {
        doJsonDelete(backendUrl("/api/v1/watchlist/categories/$categoryId"), token)
    }

    /**
     * Adds [stockCode] to a category (the default one when [categoryId] is null); a code already on
     * the list moves to [categoryId] instead of being added twice.
     */
    fun addWatchItemV1(token: String, stockCode: String, stockName: String, categoryId: Int? = null) {
        val body = JSONObject().put("stockCode", stockCode).put("stockName", stockName)
        // categoryId goes into the body only when given. Otherwise the backend picks the category.
        if (categoryId != null) body.put("categoryId", categoryId)
        doJsonPost(backendUrl("/api/v1/watchlist/items"), body, token)
    }

    /** Moves an item within its category: [direction] is `top`, `bottom`, `up` or `down`. */
    fun moveWatchItemV1(token: String, itemId: Int, direction: String) {
        doJsonPost(backendUrl("/api/v1/watchlist/items/$itemId/move"), JSONObject().put("direction", direction), token)
    }

    fun deleteWatchItemV1(token: String, itemId: Int) {
        doJsonDelete(backendUrl("/api/v1/watchlist/items/$itemId"), token)
    }

    /**
     * The backend's latest quotes of watchlist stocks, keyed by [WatchInstrumentClassifier.quoteKey];
     * without [allowRemoteFetch] the backend answers from its own quote cache only. Codes it can't
     * quote are left out. `data: [{code, price, changeAmount, changePercent, updateTime}]`.
     */
    fun fetchWatchlistBatchQuotes(context: Context, userToken: String, stockCodes: List<String>, allowRemoteFetch: Boolean): Map<String, WatchRealtimeQuote> {
        // An empty list makes no request.
        if (stockCodes.isEmpty()) return emptyMap()
        val body = JSONObject().put("codes", JSONArray(stockCodes)).put("allowRemoteFetch", allowRemoteFetch)
        val data = doJsonPost(backendUrl("/api/v1/watchlist/quotes"), body, userToken, deviceHeader(context)).optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.mapNotNull {
            // Reply codes are normalised with quoteKey so lookups match the watchlist's keys.
            // Codes that give a blank key are dropped, and a repeated key keeps the last entry.
            val key = WatchInstrumentClassifier.quoteKey(it.optString("code"))
            if (key.isBlank()) return@mapNotNull null
            key to WatchRealtimeQuote(
                key, it.optDouble("price", 0.0), it.optDouble("changeAmount", 0.0), it.optDouble("changePercent", 0.0), it.optString("updateTime")
            )
        }.toMap()
    }

    /**
     * Each stock's limit-up record over its latest 15 trading days, keyed by
     * [WatchInstrumentClassifier.quoteKey]: consecutive boards up to [WatchBoardStat.lastTradeDate]
     * (`yyyyMMdd`), board counts in the last 3/5/7/15 days and the tags built from them.
     */
    fun fetchWatchlistLimitUpStats(context: Context, userToken: String, stocks: List<WatchStock>): Map<String, WatchBoardStat> {
        // Sent as asked, code and name per stock. An empty list still makes a request.
        val asked = JSONArray(stocks.map { JSONObject().put("code", it.code).put("name", it.name) })
        val data = doJsonPost(backendUrl("/api/v1/watchlist/limit-up-stats"), JSONObject().put("stocks", asked), userToken, deviceHeader(context))
            .optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.mapNotNull {
            val key = WatchInstrumentClassifier.quoteKey(it.optString("code"))
            if (key.isBlank()) return@mapNotNull null
            key to WatchBoardStat(
                label = it.optString("label"),
                displayTag = it.optString("displayTag"),
                displayTagMain = it.optString("displayTagMain"),
                displayTagSub = it.optString("displayTagSub"),
                isLimitUpToday = it.optBoolean("isLimitUpToday"),
                isFirstBoardToday = it.optBoolean("isFirstBoardToday"),
                latestLimitUp = it.optBoolean("latestLimitUp"),
                lastTradeDate = it.optString("lastTradeDate"),
                consecutiveBoards = it.optInt("consecutiveBoards"),
                boardCount3d = it.optInt("boardCount3d"),
                boardCount5d = it.optInt("boardCount5d"),
                boardCount7d = it.optInt("boardCount7d"),
                boardCount15d = it.optInt("boardCount15d"),
            )
        }.toMap()
    }

    /** Securities of the code table matching [keyword] (code, name or pinyin initials), best first. */
    fun searchStocks(keyword: String): List<SearchStock> =
        StandardSecurityCode.searchTable(loadedCodeTable().values.flatten(), keyword).map {
            // exchange is the text after the first '.', so "600519.sh" gives "sh". A code without
            // a dot gives blank.
            SearchStock(code = it.code, name = it.name, exchange = it.code.substringAfter('.', ""))
        }

    /**
     * The standard code (`600519.sh`) of a watchlist code: an explicit market is kept, bare digits
     * are looked up in the code table (by name where the digits are on several markets); blank when
     * the table can't tell.
     */
    fun resolveCachedStandardSecurityCode(stockCode: String, stockName: String): String =
        StandardSecurityCode.resolveFromTable(stockCode, stockName, loadedCodeTable()[StandardSecurityCode.bareDigits(stockCode)].orEmpty())

    /**
     * Reads the code table the push socket keeps ([MarketSymbolRepository]) into memory again on a
     * worker thread, then calls [onDone] there.
     */
    fun refreshStandardCodeTableInBackground(onDone: () -> Unit) {
        // A plain thread, so onDone runs on it and not on the main thread. A failed reload is only
        // logged, and onDone still runs.
        Thread {
            try {
                // Needs TalnotecQuotesApp.onCreate to have set instance.
                reloadStandardCodeTableFromLocalStore(TalnotecQuotesApp.instance)
            } catch (e: Exception) {
                android.util.Log.w("ApiClient", "code table reload failed: ${e.message}")
            }
            onDone()
        }.start()
    }

    /** The in-memory code table, read from the local store first while it is empty (as after a restart). */
    private fun loadedCodeTable(): Map<String, List<StandardSecurityCode.TableEntry>> {
        // While the store itself holds no table, every call reads the store again.
        if (standardCodeTable.isEmpty()) reloadStandardCodeTableFromLocalStore(TalnotecQuotesApp.instance)
        return standardCodeTable
    }


    // ---- market data ----

    /**
     * One security's quote from the backend. [MarketDetailData.marketType] is the market (`sh`,
     * `sz`, `bj`, `hk`, `us`); [MarketDetailData.realtime] holds `name`, `dm` (code), `p` (price),
     * `o`, `h`, `l`, `yc` (previous close), `ud` (change), `pc` (change percent), `v` (volume,
     * shares), `cje` (amount, yuan), `zf` (amplitude %), `hs` (turnover rate %), `lt`/`sz` (float
     * and total market value) and `t` (time); [MarketDetailData.fiveLevel] the order book's five
     * levels (`pb1`..`pb5` with `vb1`..`vb5` bids, `ps1`..`ps5` with `vs1`..`vs5` asks). For mainland
     * codes the 52-week high/low and the 60-day and year-to-date changes the backend leaves out
     * are filled from the daily bars ([MainlandHistoryDerivedFields]).
     */
    fun fetchMarketDetail(code: String): MarketDetailData {
        // The code is URL-encoded. A reply without a `data` object throws "暂无行情数据".
        val data = doJsonGet(backendUrl("/api/v1/market/detail?code=${java.net.URLEncoder.encode(code, "UTF-8")}"))
            .optJSONObject("data") ?: throw IllegalStateException("暂无行情数据")
        val marketType = data.optString("marketType")
        val realtime = marketStringMap(data.optJSONObject("realtime"))
        // Only mainland markets get derived fields. This costs a second request for up to 1000
        // daily bars.
        val derived = if (marketType in setOf("sh", "sz", "bj")) {
            // Any failure of the bar request or of the derivation is swallowed. The detail then
            // comes back without the derived fields.
            runCatching { MainlandHistoryDerivedFields.build(realtime, fetchDailyKline(code)) }.getOrDefault(emptyMap())
        } else {
            emptyMap()
        }
        val extraRows = data.optJSONArray("extraRows") ?: JSONArray()
        // In realtime + derived, a derived key replaces a realtime key of the same name.
        return MarketDetailData(
            marketType = marketType,
            realtime = realtime + derived,
            fiveLevel = marketStringMap(data.optJSONObject("fiveLevel")),
            extraRows = (0 until extraRows.length()).mapNotNull { extraRows.optJSONObject(it) }
                .map { ListRow(it.optString("title"), it.optString("subtitle")) }
        )
    }

    /** The daily bars (unadjusted, up to 1000), oldest first. */
    fun fetchDailyKline(code: String): List<KlineBar> = fetchMarketKline("code=${java.net.URLEncoder.encode(code, "UTF-8")}&period=day&adjust=none&limit=1000")

    /** The backend's default K-line (daily, forward-adjusted, latest 300 bars), oldest first. */
    fun fetchKline(code: String): List<KlineBar> = fetchMarketKline("code=${java.net.URLEncoder.encode(code, "UTF-8")}")

    /**
     * The query must already be encoded; it is appended after "?" as is.
     */
    private fun fetchMarketKline(query: String): List<KlineBar> {
        val bars = doJsonGet(backendUrl("/api/v1/market/kline?$query")).optJSONArray("data") ?: JSONArray()
        return (0 until bars.length()).mapNotNull { bars.optJSONObject(it) }.map {
            // Missing o/h/l/c read as NaN, while missing v, a and pc read as 0. hs is rounded to a
            // whole number, so 2.5 becomes 3 and 2.4 becomes 2.
            KlineBar(
                it.optString("t"), it.optDouble("o"), it.optDouble("h"), it.optDouble("l"), it.optDouble("c"),
                it.optDouble("v", 0.0), it.optDouble("a", 0.0), it.optDouble("pc", 0.0), Math.round(it.optDouble("hs", 0.0)).toInt()
            )
        }
    }

    /**
     * A null object gives an empty map. Every value is kept as text, numbers included.
     */
    private fun marketStringMap(json: JSONObject?): Map<String, String> =
        json?.keys()?.asSequence()?.associateWith { json.optString(it) }.orEmpty()


    // ---- stock detail ----

    /**
     * One indicator's history (`ma`, `boll`, `macd`, `kdj`) from the backend's Mairui proxy, oldest
     * first: objects with the bar time `t` and the indicator's fields. [level] is the bar level
     * (`5m` … `60m`, `d`, `w`, `m`, `y`), [adjust] `f` (forward adjusted) or `n`; the request carries
     * the anonymous gateway token.
     */
    fun fetchMairuiIndicatorArray(context: Context, symbol: String, isIndex: Boolean, indicator: String, level: String, adjust: String, limit: Int): JSONArray {
        // Always asks for the anonymous gateway token. The device id goes with the request as
        // well.
        val (deviceId, tempToken) = acquireGatewayAccessToken(context, authRequired = false)
        // level and adjust are stripped to letters and digits, so "5m" stays "5m". limit is
        // clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000.
        val request = MairuiIndicatorArrayRequest(
            isIndex, indicator, symbol, level.filter(Char::isLetterOrDigit), adjust.filter(Char::isLetterOrDigit), limit.coerceIn(1, 1000), deviceId
        )
        // The reply is checked as an envelope, so a non-zero code throws. A missing `data` array
        // gives an empty one.
        return checkEnvelope(request(tempToken)).optJSONArray("data") ?: JSONArray()
    }

    /** The stock's announcements, newest first. */
    fun fetchStockAnnouncements(code: String, page: Int, pageSize: Int): List<AnnouncementItem> {
        // The code is encoded with Uri.encode. page and pageSize go into the query unchecked.
        val list = doJsonGet(backendUrl("/api/v1/stock/announcements?code=${android.net.Uri.encode(code)}&page=$page&pageSize=$pageSize"))
            .optJSONArray("data") ?: JSONArray()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            AnnouncementItem(it.optString("id"), it.optString("title"), it.optString("publishDate"), it.optString("pdfPath"), it.optString("content"))
        }
    }


    // ---- market lists and rankings ----

    /** One global index: its Tencent quote [symbol], and the [name], [code] and [marketName] shown for it. */
    data class GlobalIndexSpec(val symbol: String, val name: String, val code: String, val marketName: String)

    /**
     * Sections share the same spec objects, so an index listed in several sections has identical
     * fields in each.
     */
    private val globalIndexSections: Map<String, List<GlobalIndexSpec>> = run {
        val shanghai = GlobalIndexSpec("sh000001", "上证指数", "000001.SH", "上海")
        val shenzhen = GlobalIndexSpec("sz399001", "深证成指", "399001.SZ", "深圳")
        val chinext = GlobalIndexSpec("sz399006", "创业板指", "399006.SZ", "深圳")
        val hangSeng = GlobalIndexSpec("hkHSI", "恒生指数", "HSI.HK", "香港")
        val dowJones = GlobalIndexSpec("usDJI", "道琼斯", "DJI.US", "美国")
        val nasdaq = GlobalIndexSpec("usIXIC", "纳斯达克", "IXIC.US", "美国")
        mapOf(
            "common" to listOf(shanghai, shenzhen, chinext, hangSeng, dowJones, nasdaq),
            "mainland" to listOf(
                shanghai, shenzhen, chinext,
                GlobalIndexSpec("sh000300", "沪深300", "000300.SH", "上海"),
                GlobalIndexSpec("sh000016", "上证50", "000016.SH", "上海"),
                GlobalIndexSpec("sh000688", "科创50", "000688.SH", "上海"),
                GlobalIndexSpec("sh000905", "中证500", "000905.SH", "上海"),
                GlobalIndexSpec("bj899050", "北证50", "899050.BJ", "北京"),
            ),
            "hk" to listOf(hangSeng, GlobalIndexSpec("hkHSTECH", "恒生科技指数", "HSTECH.HK", "香港")),
            "us" to listOf(dowJones, nasdaq, GlobalIndexSpec("usINX", "标普500", "INX.US", "美国")),
        )
    }

    /**
     * The indices of one section (`common`, `mainland`, `hk`, `us`) with Tencent's latest point,
     * change and change percent as received; an index Tencent doesn't quote keeps blank figures.
     */
    fun fetchGlobalIndicesBySection(section: String): List<GlobalIndexItem> {
        // An unknown section throws before any request.
        val specs = globalIndexSections[section] ?: throw IllegalStateException("未知的指数分组：$section")
        // All symbols of the section go to Tencent in one comma-joined query.
        val fields = tencentQuoteFields(specs.joinToString(",", transform = GlobalIndexSymbolMapper))
        return specs.map { spec ->
            val quote = fields[spec.symbol]
            // fields keeps only quotes with more than 32 fields, so get(31) and get(32) exist
            // whenever quote is present. An index without a quote shows blank figures.
            GlobalIndexItem(spec.marketName, spec.name, spec.code, quote?.get(3).orEmpty(), quote?.get(31).orEmpty(), quote?.get(32).orEmpty())
        }
    }

    /**
     * Tencent's public batch quotes (`qt.gtimg.cn/q=sh000001,sz399001`), keyed by the standard code
     * (`000001.sh`). Each reply line reads `v_sh000001="1~上证指数~000001~3201.45~3190.12~...";` with
     * `~` fields: 3 price, 4 previous close, 30 time (`yyyyMMddHHmmss`), 31 change, 32 change %.
     */
    fun fetchIndexQuotesTencentBatch(codes: List<String>): Map<String, WatchRealtimeQuote> {
        // Standard codes are turned round for Tencent: "000001.sh" becomes "sh000001". Codes that
        // don't normalise are skipped, and duplicates are asked once.
        val symbols = codes.mapNotNull { StandardSecurityCode.normalizeForReference(it) }.distinct()
            .map { it.substringAfter('.') + it.substringBefore('.') }
        if (symbols.isEmpty()) return emptyMap()
        // Each ';'-separated piece is one quote line. Pieces whose name doesn't normalise are
        // dropped, and so is the trailing text after the last ';'.
        return doTextGet("https://qt.gtimg.cn/q=${symbols.joinToString(",")}").split(';').mapNotNull { line ->
            val code = StandardSecurityCode.normalizeExplicit(line.substringAfter("v_", "").substringBefore('=')) ?: return@mapNotNull null
            // The fields are the text between the first two double quotes of the line.
            val fields = line.substringAfter('"', "").substringBefore('"').split('~')
            // A line without a numeric price is dropped, so a symbol Tencent doesn't know is left
            // out.
            val price = fields.getOrNull(3)?.toDoubleOrNull() ?: return@mapNotNull null
            // Missing change and percent read as 0.0. The time is kept as received from field 30.
            code to WatchRealtimeQuote(
                code, price, fields.getOrNull(31)?.toDoubleOrNull() ?: 0.0, fields.getOrNull(32)?.toDoubleOrNull() ?: 0.0, fields.getOrNull(30).orEmpty()
            )
        }.toMap()
    }

    /** Tencent's `v_<symbol>="f0~f1~…";` lines by symbol; field 3 is the price, 30 the time, 31 the change, 32 the percent. */
    private fun tencentQuoteFields(query: String): Map<String, List<String>> {
        // A blank query makes no request.
        if (query.isBlank()) return emptyMap()
        val text = doTextGet("https://qt.gtimg.cn/q=$query")
        // Captures the symbol and the quoted body of each `v_...="..."`. Only bodies with at least
        // 33 fields are kept, so fields 31 and 32 always exist. The map is keyed by Tencent's
        // symbol, e.g. "sh000001".
        return Regex("v_([^=\\s]+)=\"([^\"]*)\"").findAll(text).mapNotNull { match ->
            match.groupValues[2].split('~').takeIf { it.size > 32 }?.let { match.groupValues[1] to it }
        }.toMap()
    }

    /**
     * Concurrent map without a lock around the fetch. Two callers that miss at once both request
     * and both store; the last write is kept.
     */
    private val listCache = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, JSONArray>>()

    /** The backend's `data` array for [path], kept 10 minutes unless [forceRefresh]. */
    private fun cachedList(path: String, forceRefresh: Boolean): JSONArray {
        val now = System.currentTimeMillis()
        // An expired entry stays in the map until the next fetch replaces it.
        if (!forceRefresh) listCache[path]?.takeIf { it.first > now }?.let { return it.second }
        val data = doJsonGet(backendUrl(path)).optJSONArray("data") ?: JSONArray()
        // 600,000 ms is ten minutes. Empty replies are cached too, and a forced fetch also stores
        // its result.
        listCache[path] = now + 600_000L to data
        return data
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

    /** The main Shanghai and Shenzhen indices (`000001.SH` …), without quotes. */
    fun fetchHsMainIndices(forceRefresh: Boolean): List<StockItem> = mainIndices("hs", forceRefresh)

    /** The main Beijing indices (`899050.BJ` …), without quotes. */
    fun fetchBjMainIndices(forceRefresh: Boolean): List<StockItem> = mainIndices("bj", forceRefresh)

    private fun mainIndices(market: String, forceRefresh: Boolean): List<StockItem> =
        cachedList("/api/v1/market/main-indices?market=$market", forceRefresh).objects()
            .map { StockItem(it.optString("code"), it.optString("name")) }

    /**
     * The whole index / industry / concept tree: `type1` is the kind (0 A股, 1 行业 and 概念, 3 基金 …),
     * `parentCode` links a node to its parent (blank at the top), `order` orders siblings.
     */
    fun fetchHsIndustryConceptTree(forceRefresh: Boolean): List<HsIndustryConceptNode> =
        cachedList("/api/v1/market/categories/tree", forceRefresh).objects().map {
            HsIndustryConceptNode(
                it.optString("code"), it.optString("name"), it.optInt("type1"), it.optInt("type2"), it.optInt("level"),
                it.optString("parentCode"), it.optString("parentName"), it.optBoolean("isLeaf", false), it.optInt("order")
            )
        }

    /** The securities of one leaf of the tree, codes as the backend gives them. */
    fun fetchHsIndustryConceptMembers(code: String): List<StockItem> =
        doJsonGet(backendUrl("/api/v1/market/categories/members?code=${java.net.URLEncoder.encode(code, "UTF-8")}"))
            .optJSONArray("data")?.objects().orEmpty()
            .map { StockItem(it.optString("code"), it.optString("name")) }

    /** The six mainland digits of the security named [name] in the code table, or blank. */
    fun resolveMainlandCodeByName(name: String): String {
        // ASCII spaces are removed from both sides before comparing. Full-width spaces are not.
        val wanted = name.replace(" ", "").trim()
        if (wanted.isBlank()) return ""
        // Reads the table as loaded, without loading it, so the result is blank before any load.
        // The first match in map order wins. Only six-digit codes count.
        return standardCodeTable.values.flatten()
            .firstOrNull { it.name.replace(" ", "") == wanted && StandardSecurityCode.bareDigits(it.code).length == 6 }
            ?.let { StandardSecurityCode.bareDigits(it.code) }.orEmpty()
    }

    /**
     * The [limit] biggest risers ([rising]) or fallers of [market] (`hs`, `bj`, `hk`, `us`, `fund`,
     * `forex`) now. With [includeRank] each row's fields also tell its place and, for A-shares, its
     * industry's change and place among the day's industries.
     */
    fun fetchRealtimeRanking(rising: Boolean, limit: Int, includeRank: Boolean, market: String = "hs"): List<StockItem> {
        // desc asks for risers and asc for fallers.
        val url = backendUrl(
            "/api/v1/market/ranking?market=${java.net.URLEncoder.encode(market, "UTF-8")}" +
                "&order=${if (rising) "desc" else "asc"}&limit=$limit&includeRank=$includeRank"
        )
        val data = doJsonGet(url).optJSONObject("data") ?: JSONObject()
        val rows = data.optJSONArray("list")?.objects().orEmpty()
        // The industry per code; a repeated code keeps the last row.
        val industryOf = rows.associate { it.optString("code") to it.optString("industry") }
        // The rows are sorted again and cut to limit here, whatever order and count the backend
        // returned.
        val quotes = rows.map {
            RealtimeQuote(
                it.optString("code"), it.optString("name"), it.optDouble("price", 0.0), it.optDouble("change", 0.0),
                it.optDouble("changePercent", 0.0), it.optDouble("amount", 0.0), it.optString("time")
            )
        }.sortedWith(if (rising) RealtimeChangeDescending() else RealtimeChangeAscending()).take(limit)
        // Industries are sorted in the same direction as the list, so for fallers the place counts
        // from the weakest industry.
        val industries = data.optJSONArray("industries")?.objects().orEmpty()
            .map { it.optString("name") to it.optDouble("changePercent", 0.0) }
            .sortedWith(if (rising) MarketOverviewChangeDescending() else MarketOverviewChangeAscending())
        return quotes.mapIndexed { index, quote ->
            val price = String.format(Locale.US, "%.2f", quote.price)
            val percent = formatPercent(quote.changePercent)
            // The amount goes through Double.toString before formatting. For example, 1.2345E8
            // gives "1.23亿".
            val fields = StringBuilder("最新价:$price，涨跌幅:$percent，成交额:${formatMoneyText(quote.turnoverAmount.toString())}")
            if (includeRank) {
                // The place is 1-based within the sorted, cut list.
                fields.append("，排名:${index + 1}")
                // A blank industry, or one missing from the industry list, gives -1 and appends
                // nothing.
                val industryRank = industries.indexOfFirst { it.first == industryOf[quote.code] }
                if (industryRank >= 0) {
                    fields.append("，行业:${MarketOverviewPairLabel(industries[industryRank])}（第${industryRank + 1}）")
                }
            }
            StockItem(quote.code, quote.name, price, percent, fields.toString())
        }
    }

    /** The mainland stocks newly listed, with their latest price and change. */
    fun fetchNewStocks(): List<StockItem> =
        doJsonGet(backendUrl("/api/v1/market/new-stocks")).optJSONArray("data")?.objects().orEmpty().map {
            // The price always has two decimals. A missing price shows "0.00", and a missing
            // change shows "+0.00%".
            val price = String.format(Locale.US, "%.2f", it.optDouble("price", 0.0))
            val percent = formatPercent(it.optDouble("changePercent", 0.0))
            StockItem(it.optString("code"), it.optString("name"), price, percent, "最新价:$price，涨跌幅:$percent")
        }

    /**
     * One stock pool on one day ([date] `yyyy-MM-dd`): `ztgc` 涨停, `dtgc` 跌停, `qsgc` 强势, `cxgc`
     * 次新, `zbgc` 炸板, or another pool key the backend knows. Empty on a day without a session.
     * Codes come as the pool socket gives them (`600519.sh`); price and change as received.
     */
    fun fetchStockPool(poolKey: String, date: String): List<StockItem> {
        // date goes into the query unencoded, so it must already be in yyyy-MM-dd form.
        val url = backendUrl("/api/v1/market/pool?poolKey=${java.net.URLEncoder.encode(poolKey, "UTF-8")}&date=$date")
        // Rows whose code normalises to blank are dropped.
        return doJsonGet(url).optJSONArray("data")?.objects().orEmpty().mapNotNull { item ->
            val code = PoolDisplayCodeNormalizer(item.optString("dm"))
            if (code.isBlank()) return@mapNotNull null
            // JSON null is turned into blank here because optString would give the text "null".
            fun text(key: String) = if (item.isNull(key)) "" else item.optString(key).trim()
            // Only non-blank fields are joined, e.g. "涨幅:5.2%，连板:2".
            val fields = listOf(
                "涨幅" to text("zf").ifNotBlank { "$it%" },
                "成交额" to text("cje").ifNotBlank(SnapshotMoneyFormatter(this)),
                "成交量" to text("cjl").ifNotBlank(SnapshotVolumeFormatter(this)),
                "流通市值" to text("lt").ifNotBlank(SnapshotMoneyFormatter(this)),
                "总市值" to text("zsz").ifNotBlank(SnapshotMoneyFormatter(this)),
                "换手率" to text("hs").ifNotBlank { "$it%" },
                "连板" to text("lbc"), "炸板次数" to text("zbc"), "行业" to text("hy"),
            ).filter { it.second.isNotBlank() }.joinToString("，") { "${it.first}:${it.second}" }
            // The name falls back to the code when `mc` is blank. Price and change are kept as
            // received.
            StockItem(code, text("mc").ifBlank { code }, text("p"), text("zf"), fields)
        }
    }

    /**
     * Blank text is returned unchanged, so transform only ever sees non-blank text.
     */
    private inline fun String.ifNotBlank(transform: (String) -> String): String = if (isBlank()) this else transform(this)

    /** A pool code in the form the pool socket uses: `600519.sh`; the market follows from the digits when absent. */
    fun normalizePoolDisplayCode(code: String): String =
        StandardSecurityCode.normalizeForReference(code.trim()).orEmpty()

    /** True for a Shanghai or Shenzhen A-share code (`60`, `68`, `00`, `30`), with or without its market. */
    fun isShanghaiShenzhenACode(code: String): Boolean {
        // Examples: "600519" and "600519.SH" are true, "600519.sz" is false, "000001.sz" is true,
        // "830799" is false (wrong prefix), and "60051" is false (five digits).
        val raw = code.trim().lowercase(Locale.ROOT)
        val digits = raw.substringBefore('.')
        val market = raw.substringAfter('.', "")
        if (digits.length != 6 || !digits.all(Char::isDigit)) return false
        return when {
            digits.startsWith("60") || digits.startsWith("68") -> market.isEmpty() || market == "sh"
            digits.startsWith("00") || digits.startsWith("30") -> market.isEmpty() || market == "sz"
            else -> false
        }
    }

    /**
     * Latest quotes keyed by the asked code in upper case (`600519.SH`, `600519`): Shanghai and
     * Shenzhen A-shares from the backend's ssjy source (asked by their digits), the other codes
     * from the snapshot.
     */
    fun fetchRealtimeQuotesSsjyMore(codes: List<String>): Map<String, WatchRealtimeQuote> {
        // The filter keeps the asked order. Every code the filter rejects goes to the snapshot
        // below.
        val aShares = codes.filter(ShanghaiShenzhenACodeCheck(this))
        val result = LinkedHashMap<String, WatchRealtimeQuote>()
        if (aShares.isNotEmpty()) {
            // The query is the digits of each A-share code, joined by commas and encoded once.
            val query = java.net.URLEncoder.encode(aShares.joinToString(",", transform = SsjyCodePrefixExtractor), "UTF-8")
            val byDigits = doJsonGet(backendUrl("/api/v1/market/ssjy/more?codes=$query")).optJSONArray("data")?.objects().orEmpty()
                .associateBy { it.optString("dm") }
            aShares.forEach { code ->
                val quote = byDigits[SsjyCodePrefixExtractor(code)] ?: return@forEach
                // The key is the asked code, trimmed and upper-cased: "600519.sh" becomes
                // "600519.SH".
                val key = code.trim().uppercase(Locale.ROOT)
                // The `zf` field fills the change-percent slot of the quote.
                result[key] = WatchRealtimeQuote(key, quote.optDouble("p", 0.0), quote.optDouble("ud", 0.0), quote.optDouble("zf", 0.0), quote.optString("t"))
            }
        }
        // Every occurrence of an A-share code is removed. Repeats among the other codes stay and
        // are sent again.
        val others = codes - aShares.toSet()
        // putAll runs after the A-share entries, so a snapshot key equal to one of them replaces
        // it.
        if (others.isNotEmpty()) result.putAll(fetchRealtimeQuotesFromSnapshot(others, includeExtended = false))
        return result
    }

    /** Latest quotes from the backend's snapshot, keyed by the asked code in upper case; [includeExtended] asks for amount and volume too. */
    fun fetchRealtimeQuotesFromSnapshot(codes: List<String>, includeExtended: Boolean): Map<String, WatchRealtimeQuote> {
        // An empty list makes no request.
        if (codes.isEmpty()) return emptyMap()
        val query = java.net.URLEncoder.encode(codes.joinToString(","), "UTF-8")
        return doJsonGet(backendUrl("/api/v1/market/snapshot?codes=$query&extended=$includeExtended")).optJSONArray("data")?.objects().orEmpty()
            .associate {
                // Keyed by the code the snapshot returns, trimmed and upper-cased.
                val key = it.optString("code").trim().uppercase(Locale.ROOT)
                key to WatchRealtimeQuote(key, it.optDouble("p", 0.0), it.optDouble("ud", 0.0), it.optDouble("pc", 0.0), it.optString("t"))
            }
    }


    // ---- dragon-tiger, hotspot, strategy picks ----

    private const val EASTMONEY_DATACENTER = "https://datacenter-web.eastmoney.com/api/data/v1/get"

    /**
     * The rows of one Eastmoney datacenter report (`result.data`) and its total (`result.count`).
     * [filter] is in the datacenter's form, e.g. `(SECURITY_CODE="600519")`; code 9201 ("返回数据为空")
     * is an empty report, any other failure throws with the report's message.
     */
    private fun fetchEastmoneyReport(
        reportName: String,
        filter: String,
        sortColumns: String,
        sortTypes: String,
        page: Int,
        pageSize: Int
    ): Pair<List<JSONObject>, Int> {
        // Only filter is encoded. reportName, sortColumns and sortTypes are appended as given, so
        // they must not contain characters that need encoding.
        val url = "$EASTMONEY_DATACENTER?reportName=$reportName&columns=ALL&source=WEB&client=WEB" +
            "&sortColumns=$sortColumns&sortTypes=$sortTypes&pageNumber=$page&pageSize=$pageSize" +
            (if (filter.isBlank()) "" else "&filter=" + java.net.URLEncoder.encode(filter, "UTF-8"))
        // The request carries a Referer for the datacenter. IllegalStateException from doTextGet
        // (network or HTTP failure) is rethrown unchanged. A body that isn't JSON becomes the
        // format message.
        val json = runCatching { JSONObject(doTextGet(url, headers = mapOf("Referer" to "https://data.eastmoney.com/"))) }
            .getOrElse { if (it is IllegalStateException) throw it else throw IllegalStateException("返回数据格式错误") }
        // Code 9201 is an empty report rather than a failure.
        if (json.optInt("code", -1) == 9201) return emptyList<JSONObject>() to 0
        // Success needs both `code` 0 and `success` true; either alone fails.
        if (json.optInt("code", -1) != 0 || !json.optBoolean("success", false)) {
            throw IllegalStateException(json.optString("message").ifBlank { "龙虎榜数据请求失败" })
        }
        // A missing `result` is an empty report with total 0.
        val result = json.optJSONObject("result") ?: return emptyList<JSONObject>() to 0
        val data = result.optJSONArray("data") ?: JSONArray()
        // The total falls back to the number of rows on this page when `count` is missing.
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) } to result.optInt("count", data.length())
    }

    /** A report field as text: JSON null is blank and numbers are written out in full. */
    private fun reportText(row: JSONObject, key: String): String = when (val value = row.opt(key)) {
        // A missing key (Kotlin null) and JSON null both give blank. Numbers go through
        // BigDecimal, so 1.2E8 becomes "120000000" and 5.10 becomes "5.1".
        null, JSONObject.NULL -> ""
        is Number -> java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        else -> value.toString().trim()
    }

    /** The stocks on the latest day's 龙虎榜 (daily billboard), largest net buy first. */
    fun fetchEastmoneyLhbLatest(page: Int, pageSize: Int): List<EastmoneyLhbListItem> {
        // One row, newest first, is read only to learn the latest trading date.
        val latest = fetchEastmoneyReport("RPT_DAILYBILLBOARD_DETAILSNEW", "", "TRADE_DATE", "-1", 1, 1).first
            .firstOrNull() ?: return emptyList()
        // Keeps the date part before the space, dropping the time.
        val date = reportText(latest, "TRADE_DATE").substringBefore(' ')
        // The lower and upper bounds are equal, which selects that one day. Rows are ordered by
        // net buy descending, then by code ascending.
        val rows = fetchEastmoneyReport(
            "RPT_DAILYBILLBOARD_DETAILSNEW", "(TRADE_DATE<='$date')(TRADE_DATE>='$date')",
            "BILLBOARD_NET_AMT,SECURITY_CODE", "-1,1", page, pageSize
        ).first
        return rows.map {
            EastmoneyLhbListItem(
                code = reportText(it, "SECURITY_CODE"),
                secuCode = reportText(it, "SECUCODE"),
                name = reportText(it, "SECURITY_NAME_ABBR"),
                tradeDate = reportText(it, "TRADE_DATE"),
                explanation = reportText(it, "EXPLANATION"),
                explain = reportText(it, "EXPLAIN"),
                closePrice = reportText(it, "CLOSE_PRICE"),
                changeRate = reportText(it, "CHANGE_RATE"),
                billboardNetAmt = reportText(it, "BILLBOARD_NET_AMT"),
                billboardBuyAmt = reportText(it, "BILLBOARD_BUY_AMT"),
                billboardSellAmt = reportText(it, "BILLBOARD_SELL_AMT"),
                billboardDealAmt = reportText(it, "BILLBOARD_DEAL_AMT"),
                turnoverRate = reportText(it, "TURNOVERRATE")
            )
        }
    }

    /**
     * One stock's 龙虎榜 record: its listing dates, the latest listing with its top five buying and
     * selling seats, the listing counts and price change per period, institution seats per period
     * and per listing, and one page of its listing history (newest first). [code] is the six-digit
     * stock code.
     */
    fun fetchEastmoneyLhbStockDetail(code: String, page: Int, pageSize: Int): EastmoneyLhbStockDetail {
        // Only the digits before '.' are used, so "600519.SH" becomes "600519".
        val digits = code.substringBefore('.').trim()
        val stockFilter = "(SECURITY_CODE=\"$digits\")"
        val history = fetchEastmoneyReport("RPT_DAILYBILLBOARD_DETAILSNEW", stockFilter, "TRADE_DATE", "-1", page, pageSize).first
        // On page 1 the first history row is already the latest listing. Other pages fetch it with
        // a separate one-row query.
        val latest = (if (page <= 1) history else fetchEastmoneyReport("RPT_DAILYBILLBOARD_DETAILSNEW", stockFilter, "TRADE_DATE", "-1", 1, 1).first)
            .firstOrNull() ?: throw IllegalStateException("暂无该股票的龙虎榜记录")
        val latestDate = reportText(latest, "TRADE_DATE").substringBefore(' ')
        // At most 50 listing dates, newest first, with the time part dropped.
        val boardDates = fetchEastmoneyReport("RPT_LHB_BOARDDATE", stockFilter, "TRADE_DATE", "-1", 1, 50).first
            .map { reportText(it, "TRADE_DATE").substringBefore(' ') }
        // Restricts the seat queries to this stock on its latest listing day.
        val dayFilter = "(TRADE_DATE='$latestDate')$stockFilter"
        // Up to 50 seats per side, largest amount first.
        fun seats(reportName: String, sortColumn: String) = fetchEastmoneyReport(reportName, dayFilter, sortColumn, "-1", 1, 50).first.map {
            EastmoneyLhbDepartmentSeat(
                operateDeptCode = reportText(it, "OPERATEDEPT_CODE"),
                operateDeptName = reportText(it, "OPERATEDEPT_NAME"),
                buy = reportText(it, "BUY"),
                sell = reportText(it, "SELL"),
                net = reportText(it, "NET"),
                totalBuyRatioTop = reportText(it, "TOTAL_BUYRIO"),
                totalSellRatioTop = reportText(it, "TOTAL_SELLRIO"),
                riseProbability3d = reportText(it, "RISE_PROBABILITY_3DAY"),
                totalBuyerSalesTimes3d = reportText(it, "TOTAL_BUYER_SALESTIMES_3DAY"),
                explanation = reportText(it, "EXPLAIN"),
                tradeDate = reportText(it, "TRADE_DATE")
            )
        }
        // Keyed by cycle. "01", "02" and "03" fill the one-, three- and six-month figures below,
        // and any other cycle is not used.
        val cycles = fetchEastmoneyReport("RPT_BILLBOARD_TRADEALL", stockFilter, "STATISTICS_CYCLE", "1", 1, 10).first
            .associateBy { reportText(it, "STATISTICS_CYCLE") }
        fun cycle(key: String, field: String) = cycles[key]?.let { reportText(it, field) }.orEmpty()
        // stats is null when the report has no cycle rows at all.
        val stats = if (cycles.isEmpty()) null else EastmoneyLhbStockStats(
            billboardTimes1m = cycle("01", "BILLBOARD_TIMES"),
            billboardTimes3m = cycle("02", "BILLBOARD_TIMES"),
            billboardTimes6m = cycle("03", "BILLBOARD_TIMES"),
            rise1m = cycle("01", "CHANGE_RATE"),
            rise3m = cycle("02", "CHANGE_RATE"),
            rise6m = cycle("03", "CHANGE_RATE")
        )
        val institutionSummary = fetchEastmoneyReport("RPT_BILLBOARD_ORGSTATISTICS", stockFilter, "STATISTICS_CYCLE", "1", 1, 10).first.map {
            EastmoneyLhbInstitutionSummaryItem(
                statisticsCycle = reportText(it, "STATISTICS_CYCLE"),
                onListTimes = reportText(it, "ONLIST_TIMES"),
                buyAmount = reportText(it, "BUY_AMT"),
                sellAmount = reportText(it, "SELL_AMT"),
                netBuyAmount = reportText(it, "NET_BUY_AMT"),
                amount = reportText(it, "ACCUM_AMOUNT")
            )
        }
        // Always the first page of pageSize rows, whatever page was asked.
        val institutionTrades = fetchEastmoneyReport("RPT_ORGANIZATION_TRADE_DETAILS", stockFilter, "TRADE_DATE", "-1", 1, pageSize).first.map {
            EastmoneyLhbInstitutionTradeItem(
                tradeDate = reportText(it, "TRADE_DATE"),
                explanation = reportText(it, "EXPLAIN"),
                buyTimes = reportText(it, "BUY_TIMES"),
                sellTimes = reportText(it, "SELL_TIMES"),
                buyAmount = reportText(it, "BUY_AMT"),
                sellAmount = reportText(it, "SELL_AMT"),
                netBuyAmount = reportText(it, "NET_BUY_AMT"),
                ratio = reportText(it, "RATIO"),
                turnoverRate = reportText(it, "TURNOVERRATE")
            )
        }
        return EastmoneyLhbStockDetail(
            code = digits,
            secuCode = reportText(latest, "SECUCODE"),
            name = reportText(latest, "SECURITY_NAME_ABBR"),
            latestTradeDate = latestDate,
            boardDates = boardDates,
            summary = EastmoneyLhbStockSummary(
                tradeDate = reportText(latest, "TRADE_DATE"),
                explanation = reportText(latest, "EXPLAIN"),
                closePrice = reportText(latest, "CLOSE_PRICE"),
                changeRate = reportText(latest, "CHANGE_RATE"),
                accumAmount = reportText(latest, "ACCUM_AMOUNT")
            ),
            stats = stats,
            topBuyDepartments = seats("RPT_BILLBOARD_DAILYDETAILSBUY", "BUY"),
            topSellDepartments = seats("RPT_BILLBOARD_DAILYDETAILSSELL", "SELL"),
            institutionSummary = institutionSummary,
            institutionTrades = institutionTrades,
            items = history.map {
                EastmoneyLhbStockHistoryItem(
                    tradeDate = reportText(it, "TRADE_DATE"),
                    explanation = reportText(it, "EXPLAIN"),
                    closePrice = reportText(it, "CLOSE_PRICE"),
                    changeRate = reportText(it, "CHANGE_RATE"),
                    accumAmount = reportText(it, "ACCUM_AMOUNT")
                )
            }
        )
    }

    /** One trading seat (营业部): its profile and one page of the listings it took part in, newest first. */
    fun fetchEastmoneyLhbDepartmentDetail(code: String, page: Int, pageSize: Int): EastmoneyLhbDepartmentDetail {
        // The code is trimmed and quoted inside the filter.
        val deptFilter = "(OPERATEDEPT_CODE=\"${code.trim()}\")"
        // profile is null when the seat has no profile row.
        val profile = fetchEastmoneyReport("RPT_OPERATEDEPT_LIST", deptFilter, "OPERATEDEPT_CODE", "1", 1, 1).first.firstOrNull()?.let {
            EastmoneyLhbDepartmentProfile(
                operateDeptCode = reportText(it, "OPERATEDEPT_CODE"),
                operateDeptName = reportText(it, "OPERATEDEPT_NAME"),
                province = reportText(it, "PROVINCE"),
                city = reportText(it, "CITY"),
                address = reportText(it, "ADDRESS"),
                profile = reportText(it, "PROFILE")
            )
        }
        // total comes from the report's count, so the caller can page through the history.
        val (rows, total) = fetchEastmoneyReport("RPT_OPERATEDEPT_TRADE_DETAILSNEW", deptFilter, "TRADE_DATE,SECURITY_CODE", "-1,1", page, pageSize)
        return EastmoneyLhbDepartmentDetail(
            code = code.trim(),
            page = page,
            size = pageSize,
            total = total,
            profile = profile,
            items = rows.map {
                EastmoneyLhbDepartmentHistoryItem(
                    code = reportText(it, "SECURITY_CODE"),
                    secuCode = reportText(it, "SECUCODE"),
                    name = reportText(it, "SECURITY_NAME_ABBR"),
                    tradeDate = reportText(it, "TRADE_DATE"),
                    explanation = reportText(it, "EXPLAIN"),
                    changeRate = reportText(it, "CHANGE_RATE")
                )
            }
        )
    }

    /**
     * The rows of one market-hotspot statistic (e.g. `market_breadth`): the backend relays the
     * statistic's chart (`status_code`, `data.charts`), which [MarketHotspotParser] turns into rows.
     */
    fun fetchIntradayStatsRowsByKey(key: String): List<ListRow> =
        MarketHotspotParser.parseChart(doTextGet(backendUrl("/api/v1/market/hotspot?key=${java.net.URLEncoder.encode(key, "UTF-8")}")))

    /** Today's picks of every stock-picking strategy, each pick with its strategy's code and name. */
    fun fetchStrategyPicks(): List<StrategyPickItem> {
        val list = doJsonGet(backendUrl("/api/v1/strategy/picks")).optJSONArray("data") ?: JSONArray()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            // reportText keeps numeric fields as plain text, without exponent notation.
            StrategyPickItem(
                strategyCode = reportText(it, "strategyCode"),
                strategyName = reportText(it, "strategyName"),
                stockCode = reportText(it, "stockCode"),
                stockName = reportText(it, "stockName"),
                latestPrice = reportText(it, "latestPrice"),
                changePct = reportText(it, "changePct"),
                changeAmount = reportText(it, "changeAmount"),
                openPrice = reportText(it, "openPrice"),
                prevClose = reportText(it, "prevClose"),
                dataDate = reportText(it, "dataDate"),
                preHigh = reportText(it, "preHigh"),
                preDate = reportText(it, "preDate"),
                continuousDays = reportText(it, "continuousDays"),
                continuousChangePct = reportText(it, "continuousChangePct")
            )
        }
    }


    // ---- quant ----

    /**
     * The quant service's JSON reply to a GET of [path] with the login [token] (blank for its
     * public calls) and the device id of [context].
     */
    private fun quantGet(context: Context, token: String, path: String): JSONObject =
        checkEnvelope(QuantTextRequest(path, resolvePushDeviceId(context))(token))

    /**
     * Unlike quantGet, the reply is parsed without checkEnvelope. A non-zero `code` is returned to
     * the caller, and a body that isn't JSON throws org.json's JSONException.
     */
    private fun quantPost(context: Context, token: String, path: String, body: JSONObject): JSONObject =
        JSONObject(QuantPostTextRequest(path, body, resolvePushDeviceId(context))(token))

    /**
     * Parsed the same way as quantPost, without the envelope check.
     */
    private fun quantDelete(context: Context, token: String, path: String): JSONObject =
        JSONObject(QuantDeleteTextRequest(path, resolvePushDeviceId(context))(token))

    /** The public quant calls take no context of their own: the app's device id goes with them. */
    private val quantContext: Context get() = com.talnotec.quotes.TalnotecQuotesApp.instance

    /** The rows of a quant reply: `data.list`, or `data` itself when it is the array. */
    private fun quantList(json: JSONObject): List<JSONObject> {
        // When `data` is an object without `list`, optJSONArray("data") is null and the result is
        // empty.
        val array = json.optJSONObject("data")?.optJSONArray("list") ?: json.optJSONArray("data") ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * Each value is URL-encoded; the keys are written as given.
     */
    private fun quantQuery(vararg pairs: Pair<String, Any>): String =
        pairs.joinToString("&") { (key, value) -> "$key=${java.net.URLEncoder.encode(value.toString(), "UTF-8")}" }

    /** A number the quant service may leave out or send as null: null then, not 0. */
    private fun quantNumber(json: JSONObject, key: String): Double? =
        if (json.has(key) && !json.isNull(key)) json.optDouble(key).takeIf { !it.isNaN() } else null

    private fun quantStrings(json: JSONObject, key: String): List<String> =
        json.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()

    /** Hit counts of the fixed strategies (`limit_leader`, `burst_rebound`, `new_stock`, `tail_absorb`). */
    fun fetchQuantSignalsSummary(context: Context, token: String): Map<String, Int> {
        // Every key of `data` is kept as sent; a value that isn't a number reads as 0.
        val data = quantGet(context, token, "/api/v1/quant/signals/summary").optJSONObject("data") ?: JSONObject()
        return data.keys().asSequence().associateWith { data.optInt(it) }
    }

    /** The limit-board emotion of the latest trading day; `burst_rate` is a fraction. */
    fun fetchQuantMarketEmotion(context: Context, token: String): QuantMarketEmotion {
        val data = quantGet(context, token, "/api/v1/quant/market/emotion").optJSONObject("data")
            ?: throw IllegalStateException("暂无市场情绪数据")
        return QuantMarketEmotion(
            calcTs = data.optString("calc_ts"),
            tradeDate = data.optString("trade_date"),
            limitUpCount = data.optInt("limit_up_count"),
            limitDownCount = data.optInt("limit_down_count"),
            burstCount = data.optInt("burst_count"),
            burstRate = data.optDouble("burst_rate", 0.0),
            maxBoardCount = data.optInt("max_board_count"),
            emotionScore = data.optDouble("emotion_score", 0.0),
            riskLevel = data.optString("risk_level")
        )
    }

    /** One page ([page] from 0) of a fixed strategy's hits, best first. */
    fun fetchQuantSignals(context: Context, token: String, strategy: String, pageSize: Int, page: Int): List<QuantFixedSignalItem> {
        // page and page_size are encoded as query values.
        val path = "/api/v1/quant/signals?" + quantQuery("strategy" to strategy, "page_size" to pageSize, "page" to page)
        return quantList(quantGet(context, token, path)).map {
            // The payload is kept as its JSON text, and a missing or null payload gives blank.
            QuantFixedSignalItem(
                id = it.optInt("id"),
                calcTs = it.optString("calc_ts"),
                tradeDate = it.optString("trade_date"),
                strategyCode = it.optString("strategy_code"),
                symbol = it.optString("symbol"),
                name = it.optString("name"),
                rankNo = it.optInt("rank_no"),
                score = it.optDouble("score", 0.0),
                riskLevel = it.optString("risk_level"),
                snapshotTs = it.optString("snapshot_ts"),
                signalPayloadText = it.opt("signal_payload")?.takeIf { payload -> payload != JSONObject.NULL }?.toString().orEmpty()
            )
        }
    }

    /** The screener's preset templates and the user's own. */
    fun fetchQuantScreenerTemplates(context: Context, token: String): List<QuantManualTemplate> =
        quantList(quantGet(context, token, "/api/v1/quant/screener/templates")).map {
            // A template without `filters` yields a request whose conditions are all null.
            QuantManualTemplate(
                name = it.optString("name"),
                description = it.optString("description"),
                filters = quantScreenRequest(it.optJSONObject("filters") ?: JSONObject()),
                createdAt = it.optString("created_at"),
                updatedAt = it.optString("updated_at")
            )
        }

    /** Saves the user's template [name] (replacing one of that name). */
    fun saveQuantScreenerTemplate(context: Context, token: String, name: String, description: String, filters: QuantManualScreenRequest) {
        // Only the non-null conditions of filters go into the body.
        val body = JSONObject().put("name", name).put("description", description).put("filters", quantScreenFilters(filters))
        quantPost(context, token, "/api/v1/quant/screener/templates", body)
    }

    fun deleteQuantScreenerTemplate(context: Context, token: String, name: String) {
        // The name is encoded with Uri.encode as a single path segment.
        quantDelete(context, token, "/api/v1/quant/screener/templates/${android.net.Uri.encode(name)}")
    }

    /** The A-share stocks that pass [request]'s filters, in its order and page. */
    fun runQuantScreener(context: Context, token: String, request: QuantManualScreenRequest): List<QuantManualScreenItem> =
        quantList(quantPost(context, token, "/api/v1/quant/screener/run", quantScreenFilters(request))).map {
            QuantManualScreenItem(
                symbol = it.optString("symbol"),
                name = it.optString("name"),
                tradeDate = it.optString("trade_date"),
                snapshotTs = it.optString("snapshot_ts"),
                price = quantNumber(it, "price"),
                changePct = quantNumber(it, "change_pct"),
                turnoverRate = quantNumber(it, "turnover_rate"),
                amount = quantNumber(it, "amount"),
                boardType = it.optString("board_type"),
                boardCount = it.optInt("board_count"),
                poolTypes = quantStrings(it, "pool_types"),
                ma20 = quantNumber(it, "ma20"),
                macd = quantNumber(it, "macd"),
                kdjJ = quantNumber(it, "kdj_j")
            )
        }

    /** The screener's filters as the quant service names them; conditions not given are left out. */
    private fun quantScreenFilters(request: QuantManualScreenRequest): JSONObject = JSONObject().apply {
        // A null condition is left out of the body rather than sent as JSON null.
        listOf(
            "pool_type" to request.poolType, "exclude_st" to request.excludeSt, "exclude_risk_warning" to request.excludeRiskWarning,
            "exclude_gem" to request.excludeGem, "price_min" to request.priceMin, "price_max" to request.priceMax,
            "change_pct_min" to request.changePctMin, "change_pct_max" to request.changePctMax,
            "turnover_rate_min" to request.turnoverRateMin, "turnover_rate_max" to request.turnoverRateMax,
            "amount_min" to request.amountMin, "amount_max" to request.amountMax,
            "float_market_value_min" to request.floatMarketValueMin, "float_market_value_max" to request.floatMarketValueMax,
            "total_market_value_min" to request.totalMarketValueMin, "total_market_value_max" to request.totalMarketValueMax,
            "board_count_min" to request.boardCountMin, "board_count_max" to request.boardCountMax, "kdj_j_max" to request.kdjJMax,
            "require_price_above_ma5" to request.requirePriceAboveMa5, "require_price_above_ma10" to request.requirePriceAboveMa10,
            "require_price_above_ma20" to request.requirePriceAboveMa20, "require_ma5_above_ma10" to request.requireMa5AboveMa10,
            "require_ma10_above_ma20" to request.requireMa10AboveMa20, "require_macd_positive" to request.requireMacdPositive,
            "require_macd_non_negative" to request.requireMacdNonNegative, "sort_by" to request.sortBy,
            "sort_order" to request.sortOrder, "limit" to request.limit, "offset" to request.offset
        ).forEach { (key, value) -> if (value != null) put(key, value) }
    }

    private fun quantScreenRequest(json: JSONObject): QuantManualScreenRequest {
        // flag, count and text give null for a missing key or JSON null. count truncates, so 2.9
        // becomes 2.
        fun flag(key: String) = if (json.has(key) && !json.isNull(key)) json.optBoolean(key) else null
        fun count(key: String) = quantNumber(json, key)?.toInt()
        fun text(key: String) = if (json.has(key) && !json.isNull(key)) json.optString(key) else null
        return QuantManualScreenRequest(
            poolType = text("pool_type"), excludeSt = flag("exclude_st"), excludeRiskWarning = flag("exclude_risk_warning"),
            excludeGem = flag("exclude_gem"), priceMin = quantNumber(json, "price_min"), priceMax = quantNumber(json, "price_max"),
            changePctMin = quantNumber(json, "change_pct_min"), changePctMax = quantNumber(json, "change_pct_max"),
            turnoverRateMin = quantNumber(json, "turnover_rate_min"), turnoverRateMax = quantNumber(json, "turnover_rate_max"),
            amountMin = quantNumber(json, "amount_min"), amountMax = quantNumber(json, "amount_max"),
            floatMarketValueMin = quantNumber(json, "float_market_value_min"), floatMarketValueMax = quantNumber(json, "float_market_value_max"),
            totalMarketValueMin = quantNumber(json, "total_market_value_min"), totalMarketValueMax = quantNumber(json, "total_market_value_max"),
            boardCountMin = count("board_count_min"), boardCountMax = count("board_count_max"), kdjJMax = quantNumber(json, "kdj_j_max"),
            requirePriceAboveMa5 = flag("require_price_above_ma5"), requirePriceAboveMa10 = flag("require_price_above_ma10"),
            requirePriceAboveMa20 = flag("require_price_above_ma20"), requireMa5AboveMa10 = flag("require_ma5_above_ma10"),
            requireMa10AboveMa20 = flag("require_ma10_above_ma20"), requireMacdPositive = flag("require_macd_positive"),
            requireMacdNonNegative = flag("require_macd_non_negative"), sortBy = text("sort_by"), sortOrder = text("sort_order"),
            limit = count("limit"), offset = count("offset")
        )
    }

    /** One stock's quant profile: board, flags, and its latest snapshot and indicators as `key:value` lines. */
    fun fetchQuantStockDetail(context: Context, token: String, symbol: String): QuantStockDetail {
        // The symbol is encoded as a path segment. A missing `data` throws "暂无量化详情".
        val data = quantGet(context, token, "/api/v1/quant/stocks/${android.net.Uri.encode(symbol)}").optJSONObject("data")
            ?: throw IllegalStateException("暂无量化详情")
        // One line per key of the object; a null object gives blank.
        fun lines(json: JSONObject?) = json?.keys()?.asSequence()?.joinToString("\n", transform = IndicatorSummaryFormatter(json)).orEmpty()
        return QuantStockDetail(
            symbol = data.optString("symbol"),
            code = data.optString("code"),
            exchange = data.optString("exchange"),
            name = data.optString("name"),
            boardType = data.optString("board_type"),
            isSt = data.optBoolean("is_st", false),
            isRiskWarning = data.optBoolean("is_risk_warning", false),
            status = data.optString("status"),
            latestSnapshotText = lines(data.optJSONObject("latest_snapshot")),
            latestIndicatorText = lines(data.optJSONObject("latest_indicator"))
        )
    }

    /** The picks the quant service ran for everyone (云端选股), with their display lines. */
    fun fetchServerQuantPicks(context: Context, token: String): ServerQuantPickResult {
        // updated_at is read from `data`; a missing `data` gives blank and no items.
        val json = quantGet(context, token, "/api/v1/quant/server-picks")
        val items = json.optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
        return ServerQuantPickResult(
            updatedAt = json.optJSONObject("data")?.optString("updated_at").orEmpty(),
            items = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map {
                ServerQuantPickItem(
                    symbol = it.optString("symbol"),
                    standardCode = it.optString("standard_code"),
                    name = it.optString("name"),
                    market = it.optString("market"),
                    signal = it.optString("signal"),
                    signalText = it.optString("signal_text"),
                    signalTip = it.optString("signal_tip"),
                    strength = it.optString("strength"),
                    entryPrice = it.optString("entry_price"),
                    stopLoss = it.optString("stop_loss"),
                    takeProfit = it.optString("take_profit"),
                    reasonLines = quantStrings(it, "reason_lines"),
                    updatedAt = it.optString("updated_at"),
                    headerLine = it.optString("header_line"),
                    priceLine = it.optString("price_line")
                )
            }
        )
    }

    /** The hot-list kinds the quant service ranks by. */
    fun fetchQuantHotTypes(): List<QuantHotType> =
        quantList(quantGet(quantContext, "", "/api/v1/quant/hot/types")).map {
            QuantHotType(it.optString("type"), it.optString("name"), it.optString("desc"))
        }

    /** One page ([page] from 1) of [market]'s (`a`, `hk`, `us`) hot list of [type]. */
    fun fetchQuantHot(market: String, type: String, page: Int, pageSize: Int): List<QuantHotItem> {
        // market, type, page and page_size are each URL-encoded.
        val path = "/api/v1/quant/hot?" + quantQuery("market" to market, "type" to type, "page" to page, "page_size" to pageSize)
        return quantList(quantGet(quantContext, "", path)).map {
            QuantHotItem(
                it.optString("symbol"), it.optString("name"), it.optString("market"), it.optString("price"),
                it.optString("change_percent"), it.optString("amount"), it.optString("turnover"), it.optString("time")
            )
        }
    }

    /** One page ([page] from 1) of the service's default screen rule over [market]. */
    fun fetchQuantScreenDefault(market: String, page: Int, pageSize: Int): List<QuantScreenItem> {
        val path = "/api/v1/quant/screen/default?" + quantQuery("market" to market, "page" to page, "page_size" to pageSize)
        return quantList(quantGet(quantContext, "", path)).map(::quantScreenItem)
    }

    /**
     * One page ([page] from 1) of [market]'s stocks meeting every condition (`{field, op, value}`,
     * op `between` with a two-value array, or `>=`, `<=`, `>`, `<`, `=`), ordered by [orderBy].
     */
    fun fetchQuantScreen(market: String, orderBy: String, order: String, page: Int, pageSize: Int, conditions: JSONArray): List<QuantScreenItem> {
        val body = JSONObject().put("market", market).put("order_by", orderBy).put("order", order)
            .put("page", page).put("page_size", pageSize).put("conditions", conditions)
        // Posted with a blank token and the app's device id. The reply isn't envelope-checked.
        return quantList(quantPost(quantContext, "", "/api/v1/quant/screen", body)).map(::quantScreenItem)
    }

    private fun quantScreenItem(json: JSONObject): QuantScreenItem {
        // A missing `indicators` object gives a blank indicator summary.
        val indicators = json.optJSONObject("indicators") ?: JSONObject()
        return QuantScreenItem(
            symbol = json.optString("symbol"),
            name = json.optString("name"),
            market = json.optString("market"),
            quoteSummary = "现价 ${json.optString("price")} 涨跌 ${json.optString("change_percent")}% 换手 ${json.optString("turnover")}%",
            indicatorSummary = indicators.keys().asSequence().joinToString(" ", transform = IndicatorSummaryFormatter(indicators))
        )
    }

    /** The signal for one [symbol]; [riskPreference] (`low`, `medium`, `high`) sets the stop and target distances. */
    fun fetchQuantSignal(market: String, symbol: String, riskPreference: String): QuantSignalResult {
        // Sent with a blank token. A missing `data` throws "暂无信号数据".
        val path = "/api/v1/quant/signal?" + quantQuery("market" to market, "symbol" to symbol, "risk_preference" to riskPreference)
        val data = quantGet(quantContext, "", path).optJSONObject("data") ?: throw IllegalStateException("暂无信号数据")
        // The same object serves as both result and entry, so the symbol fallback reads the same
        // object.
        return quantSignalResult(data, data)
    }

    /**
     * An entry without a `result` object is read as the result itself.
     */
    fun fetchQuantSignalBatch(symbols: List<String>, signalType: String, riskPreference: String): List<QuantSignalResult> =
        quantList(fetchQuantSignalBatchRaw(symbols, signalType, riskPreference)).map { quantSignalResult(it.optJSONObject("result") ?: it, it) }

    /** The batch signal reply as sent: `data.list` of `{symbol, result}`; [signalType] `all` keeps every signal. */
    fun fetchQuantSignalBatchRaw(symbols: List<String>, signalType: String, riskPreference: String): JSONObject {
        // Posted with a blank token and the app's device id. The raw reply comes back without an
        // envelope check.
        val body = JSONObject().put("symbols", JSONArray(symbols)).put("signal_type", signalType).put("risk_preference", riskPreference)
        return quantPost(quantContext, "", "/api/v1/quant/signal/batch", body)
    }

    /**
     * symbol falls back to the entry's own symbol when result has none. Blank reasons are dropped.
     */
    private fun quantSignalResult(result: JSONObject, entry: JSONObject): QuantSignalResult = QuantSignalResult(
        symbol = result.optString("symbol").ifBlank { entry.optString("symbol") },
        name = result.optString("name"),
        market = result.optString("market"),
        signal = result.optString("signal"),
        strength = result.optString("strength"),
        entryPrice = result.optString("entry_price"),
        stopLoss = result.optString("stop_loss"),
        takeProfit = result.optString("take_profit"),
        reasons = quantStrings(result, "reasons").filter { it.isNotBlank() },
        updatedAt = result.optString("updated_at"),
        source = result.optString("source")
    )

    // ---- formatting ----

    fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /** A financial statement's fields other than its dates, as `key:value` joined by "，"; blank when none. */
    fun buildFinancialStatementSummary(obj: JSONObject): String =
        obj.keys().asSequence()
            .filter { it !in listOf("date", "report_date", "jzrq", "end_date") && obj.optString(it).isNotBlank() }
            .joinToString("，", transform = IndicatorSummaryFormatter(obj))

    /** A signed percent with two decimals: `+1.23%`, `-0.50%`. */
    fun formatPercent(value: Double): String = String.format(Locale.US, "%+.2f%%", value)

    /** An amount in yuan as `1.23亿`, `4567.89万` or `123.45`; text that isn't a number comes back as it is. */
    fun formatMoneyText(text: String): String {
        // Examples: "123456789" gives "1.23亿", "-50000" gives "-5.00万", and "abc" comes back
        // unchanged, untrimmed. 99999999 is below 1e8, so it becomes "10000.00万".
        val value = text.trim().toDoubleOrNull() ?: return text
        return when {
            // The thresholds compare absolute values, so a negative amount gets the same unit as
            // its positive counterpart.
            kotlin.math.abs(value) >= 1e8 -> String.format(Locale.US, "%.2f亿", value / 1e8)
            kotlin.math.abs(value) >= 1e4 -> String.format(Locale.US, "%.2f万", value / 1e4)
            else -> String.format(Locale.US, "%.2f", value)
        }
    }

    /** A volume in shares as lots (100 shares): `1.23亿手`, `4.56万手`, `789手`; text that isn't a number comes back as it is. */
    fun formatVolumeText(text: String): String {
        // Shares are divided by 100 to give lots. For example, "1234567" is 12345.67 lots and
        // shows "1.23万手". "78900" shows "789手".
        val lots = (text.trim().toDoubleOrNull() ?: return text) / 100
        return when {
            kotlin.math.abs(lots) >= 1e8 -> String.format(Locale.US, "%.2f亿手", lots / 1e8)
            kotlin.math.abs(lots) >= 1e4 -> String.format(Locale.US, "%.2f万手", lots / 1e4)
            else -> String.format(Locale.US, "%.0f手", lots)
        }
    }

}
