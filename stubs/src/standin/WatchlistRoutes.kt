/*
 * Stand-in (not the real backend): the watchlist part of `app.market-data.example` — each user's
 * categories and items (with their order) kept in memory, the watchlist quotes and limit-up stats
 * computed from the stand-in market — and the watch monitor's quote route. A test may have the item
 * answers come late ([itemAnswerDelayMs]).
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.concurrent.ConcurrentHashMap

object WatchlistRoutes : Route {
    data class Category(val id: Int, var name: String, val isDefault: Boolean)
    data class Item(val id: Int, val stockCode: String, var stockName: String, var categoryId: Int, var order: Int)

    /** One user's watchlist; a new user starts with the default category and no items. */
    class Watchlist(defaultCategoryId: Int) {
        val categories = mutableListOf(Category(defaultCategoryId, "默认分类", true))
        val items = mutableListOf<Item>()
        val defaultCategory: Category get() = categories.first { it.isDefault }
    }

    private var nextId = 1

    /** A delay a test may give the answers to item listings, moves and deletes, in milliseconds. */
    @Volatile var itemAnswerDelayMs = 0L
    private val lists = HashMap<String, Watchlist>()

    /** How many times each user's items were listed. */
    val itemListings = ConcurrentHashMap<String, Int>()

    @Synchronized
    fun watchlist(user: String): Watchlist = lists.getOrPut(user) { Watchlist(nextId++) }

    /**
     * Adds [stockCode] at the end of a category (the default one when null); a code the user already
     * has moves to the given category instead.
     */
    @Synchronized
    fun addItem(user: String, stockCode: String, stockName: String = "", categoryId: Int? = null): Item {
        val list = watchlist(user)
        val name = stockName.ifBlank { Market.find(stockCode)?.name ?: stockCode }
        list.items.firstOrNull { it.stockCode.equals(stockCode, ignoreCase = true) }?.let { existing ->
            if (categoryId != null) existing.categoryId = categoryId
            return existing
        }
        val category = categoryId ?: list.defaultCategory.id
        return Item(nextId++, stockCode, name, category, (list.items.maxOfOrNull { it.order } ?: 0) + 1)
            .also { list.items += it }
    }

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "app.market-data.example") return null
        val route = path.substringBefore('?')
        if (route == "/api/v1/monitor/quotes") return monitorQuotes(request.requestUrl?.queryParameter("codes").orEmpty())
        if (!route.startsWith("/api/v1/watchlist/")) return null
        val user = userKey(request) ?: return Accounts.unauthorized()
        val body = if (request.method == "GET" || request.method == "DELETE") JSONObject()
            else runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrDefault(JSONObject())
        val parts = route.removePrefix("/api/v1/watchlist/").split('/')
        return synchronized(this) {
            val list = watchlist(user)
            when {
                parts == listOf("categories") && request.method == "GET" -> ok(JSONArray(list.categories.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("isDefault", it.isDefault)
                }))
                parts == listOf("categories") && request.method == "POST" -> {
                    val name = body.optString("name").trim()
                    if (name.isBlank()) return Accounts.fail("分类名称不能为空")
                    val category = Category(nextId++, name, false).also { list.categories += it }
                    ok(JSONObject().put("id", category.id))
                }
                parts.size == 2 && parts[0] == "categories" -> {
                    val category = list.categories.firstOrNull { it.id == parts[1].toIntOrNull() } ?: return Accounts.fail("分类不存在", 404)
                    when (request.method) {
                        "PUT" -> category.name = body.optString("name").trim().ifBlank { return Accounts.fail("分类名称不能为空") }
                        "DELETE" -> {
                            if (category.isDefault) return Accounts.fail("默认分类不能删除")
                            list.categories.remove(category)
                            list.items.filter { it.categoryId == category.id }.forEach { it.categoryId = list.defaultCategory.id }
                        }
                        else -> return null
                    }
                    ok(JSONObject())
                }
                parts == listOf("items") && request.method == "GET" -> {
                    itemListings.merge(user, 1, Int::plus)
                    val categoryId = request.requestUrl?.queryParameter("categoryId")?.toIntOrNull()
                    ok(JSONArray(list.items.filter { categoryId == null || it.categoryId == categoryId }.sortedBy { it.order }.map {
                        JSONObject().put("id", it.id).put("stockCode", it.stockCode).put("stockName", it.stockName).put("categoryId", it.categoryId)
                    })).setHeadersDelay(itemAnswerDelayMs, TimeUnit.MILLISECONDS)
                }
                parts == listOf("items") && request.method == "POST" -> {
                    val code = body.optString("stockCode").trim()
                    if (code.isBlank()) return Accounts.fail("股票代码不能为空")
                    val categoryId = if (body.has("categoryId")) body.optInt("categoryId") else null
                    if (categoryId != null && list.categories.none { it.id == categoryId }) return Accounts.fail("分类不存在", 404)
                    ok(JSONObject().put("id", addItem(user, code, body.optString("stockName").trim(), categoryId).id))
                }
                parts.size in 2..3 && parts[0] == "items" -> {
                    val item = list.items.firstOrNull { it.id == parts[1].toIntOrNull() } ?: return Accounts.fail("自选不存在", 404)
                    when {
                        parts.size == 2 && request.method == "DELETE" -> list.items.remove(item)
                        parts.getOrNull(2) == "move" && request.method == "POST" -> move(list, item, body.optString("direction"))
                            ?: return Accounts.fail("不支持的移动方向")
                        else -> return null
                    }
                    ok(JSONObject()).setHeadersDelay(itemAnswerDelayMs, TimeUnit.MILLISECONDS)
                }
                parts == listOf("quotes") && request.method == "POST" -> ok(quotes(body.optJSONArray("codes") ?: JSONArray()))
                parts == listOf("limit-up-stats") && request.method == "POST" -> ok(limitUpStats(body.optJSONArray("stocks") ?: JSONArray()))
                else -> null
            }
        }
    }

    /** Moves [item] within its category; null for an unknown direction. */
    private fun move(list: Watchlist, item: Item, direction: String): Unit? {
        val siblings = list.items.filter { it.categoryId == item.categoryId }.sortedBy { it.order }
        val index = siblings.indexOf(item)
        when (direction) {
            "top" -> item.order = siblings.first().order - 1
            "bottom" -> item.order = siblings.last().order + 1
            "up", "down" -> siblings.getOrNull(if (direction == "up") index - 1 else index + 1)?.let { other ->
                other.order = item.order.also { item.order = other.order }
            }
            else -> return null
        }
        return Unit
    }

    /** Today's quote of each known code: the latest bar of the stand-in market. */
    private fun quotes(codes: JSONArray): JSONArray = JSONArray().apply {
        for (i in 0 until codes.length()) {
            val security = Market.find(codes.optString(i)) ?: continue
            val bar = Market.quote(security.code) ?: continue
            put(
                JSONObject().put("code", security.code).put("price", bar.close).put("changeAmount", Market.round2(bar.change))
                    .put("changePercent", Market.round2(bar.changePct)).put("updateTime", "${bar.date} 15:00:00")
            )
        }
    }

    /**
     * Limit-up days among each stock's latest 15 bars: a close at the limit price (previous close
     * plus 5 % for ST names, 20 % for 30/68 codes, 30 % for Beijing codes, else 10 %, to the fen).
     */
    private fun limitUpStats(stocks: JSONArray): JSONArray = JSONArray().apply {
        for (i in 0 until stocks.length()) {
            val asked = stocks.optJSONObject(i) ?: continue
            val security = Market.find(asked.optString("code"))?.takeIf { it.kind == "stock" } ?: continue
            val name = asked.optString("name").ifBlank { security.name }
            val rate = when {
                name.contains("ST", ignoreCase = true) -> 0.05
                security.digits.startsWith("30") || security.digits.startsWith("68") -> 0.20
                security.market == "bj" -> 0.30
                else -> 0.10
            }
            val bars = Market.dailyBars(security.code, 15)
            val hits = bars.map { it.close >= Market.round2(it.prevClose * (1 + rate)) - 0.001 }
            fun count(days: Int) = hits.takeLast(days).count { it }
            val consecutive = hits.asReversed().takeWhile { it }.size
            val main = when {
                consecutive >= 2 -> "${consecutive}连板"
                consecutive == 1 -> "首板"
                else -> ""
            }
            val sub = listOf(3, 5, 7, 15).firstOrNull { count(it) >= 2 }?.let { "${it}天${count(it)}板" }.orEmpty()
            val today = bars.last().date == java.time.LocalDate.now() && hits.last()
            put(
                JSONObject().put("code", security.code).put("label", listOf(main, sub).filter { it.isNotBlank() }.joinToString(" "))
                    .put("displayTag", listOf(main, sub).filter { it.isNotBlank() }.joinToString(" "))
                    .put("displayTagMain", main).put("displayTagSub", sub)
                    .put("isLimitUpToday", today).put("isFirstBoardToday", today && consecutive == 1)
                    .put("latestLimitUp", hits.last()).put("lastTradeDate", bars.last().date.format(DateTimeFormatter.BASIC_ISO_DATE))
                    .put("consecutiveBoards", consecutive)
                    .put("boardCount3d", count(3)).put("boardCount5d", count(5)).put("boardCount7d", count(7)).put("boardCount15d", count(15))
            )
        }
    }

    /** The user a request speaks for: the account of its bearer token. */
    private fun userKey(request: RecordedRequest): String? = Accounts.authorize(request)?.phone

    /** Each asked code (bare digits, a market prefix or suffix) with today's close from the market. */
    private fun monitorQuotes(codes: String): MockResponse {
        val data = JSONArray()
        codes.split(',').map { it.trim() }.filter { it.isNotBlank() }.forEach { asked ->
            val bare = asked.uppercase().let { c -> listOf("SH", "SZ", "BJ", "HK").firstOrNull { c.startsWith(it) && c.length > 2 && c[2].isDigit() }?.let { c.drop(2) } ?: c }
            val security = Market.find(bare)
            val bar = security?.let { Market.quote(it.code) }
            val row = JSONObject().put("code", asked)
            if (security == null || bar == null) {
                row.put("latestPrice", 0.0).put("changePercent", JSONObject.NULL).put("marketType", "").put("supported", false).put("message", "暂不支持该代码")
            } else {
                row.put("latestPrice", bar.close).put("changePercent", Market.round2(bar.changePct)).put("marketType", security.market)
                    .put("supported", true).put("message", "")
            }
            data.put(row)
        }
        return ok(data)
    }

    private fun ok(data: Any) = Accounts.ok(data)
}
