/*
 * Stand-in for the backend's market list routes (not the real backend): the main indices, the
 * index / industry / concept tree and its members, the realtime rankings of each market, the new
 * listings and the ssjy and snapshot quotes, all computed from the stand-in market (Market.kt).
 */
package standin

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object MarketListRoutes : Route {
    /** One node of the tree; a leaf lists [members]. */
    private class Node(
        val code: String, val name: String, val type1: Int, val type2: Int, val parent: Node?, val order: Int,
        val members: List<Security>?,
    )

    private val aShares get() = Market.securities.filter(MarketFigures::isAShare)

    /** The stand-in counts the registration-system boards (STAR, ChiNext 301, BJ) as its new listings. */
    fun newListings(): List<Security> =
        aShares.filter { it.digits.startsWith("688") || it.digits.startsWith("301") || it.market == "bj" }

    private val tree: List<Node> by lazy {
        val nodes = mutableListOf<Node>()
        listOf(
            "沪深A股" to { s: Security -> s.market != "bj" }, "上证A股" to { s: Security -> s.market == "sh" },
            "深证A股" to { s: Security -> s.market == "sz" }, "北证A股" to { s: Security -> s.market == "bj" },
            "创业板" to { s: Security -> s.digits.startsWith("30") }, "科创板" to { s: Security -> s.digits.startsWith("688") },
        ).forEachIndexed { i, (name, filter) -> nodes += Node("A%03d".format(i + 1), "A股-$name", 0, 0, null, i, aShares.filter(filter)) }
        val industries = Node("HY", "行业板块", 1, 1, null, 0, null)
        val concepts = Node("GN", "概念板块", 1, 2, null, 1, null)
        nodes += listOf(industries, concepts)
        aShares.groupBy { it.industry }.toSortedMap().entries.forEachIndexed { i, (name, members) ->
            nodes += Node("HY%03d".format(i + 1), "行业-$name", 1, 1, industries, i, members)
        }
        aShares.flatMap { s -> s.concepts.map { it to s } }.groupBy({ it.first }, { it.second }).toSortedMap().entries
            .forEachIndexed { i, (name, members) -> nodes += Node("GN%03d".format(i + 1), "概念-$name", 1, 2, concepts, i, members) }
        nodes += Node("JJ001", "场内ETF", 3, 0, null, 0, Market.securities.filter { it.kind == "etf" })
        nodes += Node("JJ002", "开放式基金", 3, 0, null, 1, Market.securities.filter { it.kind == "fund" })
        nodes
    }

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "app.market-data.example" || request.method != "GET") return null
        val url = request.requestUrl ?: return null
        return when (path.substringBefore('?')) {
            "/api/v1/market/main-indices" -> ok(JSONArray(mainIndices(url.queryParameter("market")).map {
                JSONObject().put("code", MarketFigures.displayCode(it)).put("name", it.name)
            }))
            "/api/v1/market/categories/tree" -> ok(JSONArray(tree.map {
                JSONObject().put("code", it.code).put("name", it.name).put("type1", it.type1).put("type2", it.type2)
                    .put("level", if (it.parent == null) 0 else 1).put("parentCode", it.parent?.code.orEmpty())
                    .put("parentName", it.parent?.name.orEmpty()).put("isLeaf", it.members != null).put("order", it.order)
            }))
            "/api/v1/market/categories/members" -> {
                val node = tree.firstOrNull { it.code == url.queryParameter("code") && it.members != null }
                    ?: return fail(404, "未找到该分类")
                ok(JSONArray(node.members!!.map { JSONObject().put("code", MarketFigures.displayCode(it)).put("name", it.name) }))
            }
            "/api/v1/market/ranking" -> ranking(url)
            "/api/v1/market/new-stocks" -> ok(JSONArray(newListings().map { quoteOf(it).put("code", it.code).put("name", it.name) }))
            "/api/v1/market/ssjy/more" -> ok(JSONArray(codes(url).mapNotNull { digits ->
                val stock = aShares.firstOrNull { it.digits == digits && it.market != "bj" } ?: return@mapNotNull null
                val bar = Market.quote(stock.code) ?: return@mapNotNull null
                JSONObject().put("dm", digits).put("p", bar.close).put("ud", Market.round2(bar.change))
                    .put("zf", Market.round2(bar.changePct)).put("t", "${bar.date} 15:00:00")
            }))
            "/api/v1/market/snapshot" -> ok(JSONArray(codes(url).mapNotNull { code ->
                val security = Market.find(code) ?: return@mapNotNull null
                val bar = Market.quote(security.code) ?: return@mapNotNull null
                JSONObject().put("code", code).put("p", bar.close).put("ud", Market.round2(bar.change))
                    .put("pc", Market.round2(bar.changePct)).put("t", "${bar.date} 15:00:00").apply {
                        if (url.queryParameter("extended") == "true") put("cje", Math.round(bar.amount)).put("v", bar.volume.toLong())
                    }
            }))
            else -> null
        }
    }

    private fun mainIndices(market: String?): List<Security> = Market.securities.filter {
        it.kind == "index" && if (market == "bj") it.market == "bj" else it.market in setOf("sh", "sz")
    }

    private fun codes(url: HttpUrl): List<String> = url.queryParameter("codes").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun quoteOf(security: Security): JSONObject {
        val bar = Market.quote(security.code)!!
        return JSONObject().put("price", bar.close).put("change", Market.round2(bar.change))
            .put("changePercent", Market.round2(bar.changePct)).put("amount", Math.round(bar.amount)).put("time", "${bar.date} 15:00:00")
    }

    /** The market's securities by change percent (`order` desc or asc), the first `limit`; with `includeRank` the A-share industries' average change too. */
    private fun ranking(url: HttpUrl): MockResponse {
        val securities = when (url.queryParameter("market")) {
            "hs" -> aShares.filter { it.market != "bj" }
            "bj" -> aShares.filter { it.market == "bj" }
            "hk", "us" -> Market.stocks(url.queryParameter("market"))
            "fund" -> Market.securities.filter { it.kind == "etf" || it.kind == "fund" }
            "forex" -> Market.securities.filter { it.kind == "forex" }
            else -> return fail(400, "不支持的市场：${url.queryParameter("market")}")
        }
        val change = { s: Security -> Market.quote(s.code)!!.changePct }
        val sorted = if (url.queryParameter("order") == "asc") securities.sortedBy(change) else securities.sortedByDescending(change)
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 20
        val data = JSONObject().put("list", JSONArray(sorted.take(limit).map {
            quoteOf(it).put("code", it.code).put("name", it.name).put("industry", it.industry)
        }))
        if (url.queryParameter("includeRank") == "true") {
            data.put("industries", JSONArray(aShares.groupBy { it.industry }.map { (name, members) ->
                JSONObject().put("name", name).put("changePercent", Market.round2(members.map(change).average()))
            }))
        }
        return ok(data)
    }

    private fun ok(data: Any) = Accounts.ok(data)

    fun fail(status: Int, msg: String): MockResponse = StandinServer.json(status, JSONObject().put("code", status).put("msg", msg))
}
