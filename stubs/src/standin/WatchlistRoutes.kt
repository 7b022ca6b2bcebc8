/*
 * Stand-in (not the real backend): the watchlist part of `app.market-data.example` — each user's
 * categories and items kept in memory — and the watch monitor's quote route, computed from the
 * stand-in market.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object WatchlistRoutes : Route {
    data class Category(val id: Int, var name: String, val isDefault: Boolean)
    data class Item(val id: Int, val stockCode: String, val stockName: String, var categoryId: Int, var order: Int)

    /** One user's watchlist; a new user starts with the default category and no items. */
    class Watchlist(defaultCategoryId: Int) {
        val categories = mutableListOf(Category(defaultCategoryId, "默认分类", true))
        val items = mutableListOf<Item>()
        val defaultCategory: Category get() = categories.first { it.isDefault }
    }

    private var nextId = 1
    private val lists = HashMap<String, Watchlist>()

    @Synchronized
    fun watchlist(user: String): Watchlist = lists.getOrPut(user) { Watchlist(nextId++) }

    /** Adds [stockCode] at the end of a category (the default one when null). */
    @Synchronized
    fun addItem(user: String, stockCode: String, stockName: String = "", categoryId: Int? = null): Item {
        val list = watchlist(user)
        val category = categoryId ?: list.defaultCategory.id
        val name = stockName.ifBlank { Market.find(stockCode)?.name ?: stockCode }
        return Item(nextId++, stockCode, name, category, (list.items.maxOfOrNull { it.order } ?: 0) + 1)
            .also { list.items += it }
    }

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "app.market-data.example") return null
        return when (path.substringBefore('?')) {
            "/api/v1/monitor/quotes" -> monitorQuotes(request.requestUrl?.queryParameter("codes").orEmpty())
            "/api/v1/watch/categories", "/api/v1/watch/items" -> {
                val user = userKey(request) ?: return StandinServer.json(401, JSONObject().put("code", 401).put("msg", "登录已过期，请重新登录"))
                if (request.method != "GET") return null
                val data = synchronized(this) {
                    val list = watchlist(user)
                    if (path.startsWith("/api/v1/watch/categories")) {
                        JSONArray(list.categories.map { JSONObject().put("id", it.id).put("name", it.name).put("isDefault", it.isDefault) })
                    } else {
                        val categoryId = request.requestUrl?.queryParameter("categoryId")?.toIntOrNull()
                        JSONArray(list.items.filter { categoryId == null || it.categoryId == categoryId }.sortedBy { it.order }.map {
                            JSONObject().put("id", it.id).put("stockCode", it.stockCode).put("stockName", it.stockName).put("categoryId", it.categoryId)
                        })
                    }
                }
                ok(data)
            }
            else -> null
        }
    }

    /** The user a request speaks for: for now the bearer token itself. */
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

    private fun ok(data: Any): MockResponse = StandinServer.json(200, JSONObject().put("code", 0).put("msg", "ok").put("data", data))
}
