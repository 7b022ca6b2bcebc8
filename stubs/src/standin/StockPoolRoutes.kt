/*
 * Stand-in for the backend's dated stock pools (not the real backend): `/api/v1/market/pool?poolKey=&date=`
 * answers the A-shares of a pool on that day from the stand-in market's daily bars (Market.kt). The
 * stand-in market moves less than 9.5% a day, so its pools are: 涨停 `ztgc` a close 7% or more up,
 * 跌停 `dtgc` 7% or more down, 强势 `qsgc` 5% or more up, 次新 `cxgc` the new listings, 炸板 `zbgc` a
 * high 7% up that closed under it. A weekend or a day in [StockPools.closedDays] has no pool.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

object StockPools : Route {
    /** Weekdays the stand-in exchange is closed (no session, no pool); a test may add days. */
    val closedDays: MutableSet<LocalDate> = ConcurrentHashMap.newKeySet()

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "app.market-data.example" || request.method != "GET" || path.substringBefore('?') != "/api/v1/market/pool") return null
        val url = request.requestUrl ?: return null
        val key = url.queryParameter("poolKey").orEmpty()
        val date = runCatching { LocalDate.parse(url.queryParameter("date")) }.getOrNull()
            ?: return MarketListRoutes.fail(400, "日期格式错误")
        val pool = pool(key, date) ?: return MarketListRoutes.fail(400, "未知股池：$key")
        return StandinServer.json(200, JSONObject().put("code", 0).put("msg", "ok").put("data", JSONArray(pool)))
    }

    /** The pool [key] on [date], strongest first (跌停 weakest first); null for a key the stand-in doesn't know. */
    fun pool(key: String, date: LocalDate): List<JSONObject>? {
        val day = if (date in closedDays) emptyList() else Market.securities.filter(MarketFigures::isAShare).mapNotNull { stock ->
            Market.dailyBars(stock.code, 40).firstOrNull { it.date == date }?.let { stock to it }
        }
        val limitUp = { bar: Bar -> bar.changePct >= 7.0 }
        val members = when (key) {
            "ztgc" -> day.filter { limitUp(it.second) }
            "dtgc" -> day.filter { it.second.changePct <= -7.0 }.sortedBy { it.second.changePct }
            "qsgc" -> day.filter { it.second.changePct >= 5.0 }
            "cxgc" -> day.filter { it.first in MarketListRoutes.newListings() }
            "zbgc" -> day.filter { it.second.high >= it.second.prevClose * 1.07 && !limitUp(it.second) }
            else -> return null
        }.let { list -> if (key == "dtgc") list else list.sortedByDescending { it.second.changePct } }
        return members.map { (stock, bar) ->
            JSONObject().put("dm", stock.digits).put("mc", stock.name).put("jys", stock.market).put("p", bar.close)
                .put("zf", Market.round2(bar.changePct)).put("cje", Math.round(bar.amount)).put("cjl", bar.volume.toLong())
                .put("lt", Math.round(stock.shares * bar.close)).put("zsz", Math.round(stock.shares * bar.close))
                .put("hs", Market.round2(bar.volume / stock.shares * 100)).put("hy", stock.industry).apply {
                    if (key == "ztgc") put("lbc", Market.dailyBars(stock.code, 40).filter { it.date <= date }.takeLastWhile(limitUp).size)
                    if (key == "zbgc") put("zbc", 1)
                }
        }
    }
}
