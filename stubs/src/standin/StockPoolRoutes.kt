/*
 * Stand-in for the backend's dated stock pools (not the real backend): `/api/v1/market/pool?poolKey=&date=`
 * answers the A-shares of a pool on that day from the stand-in market's daily bars (Market.kt). The
 * stand-in market moves less than 9.5% a day, so its pools are: 涨停 `ztgc` a close 7% or more up,
 * 跌停 `dtgc` 7% or more down, 强势 `qsgc` 5% or more up, 次新 `cxgc` the new listings, 炸板 `zbgc` a
 * high 7% up that closed under it. The 异动 (unusual move) pools `em_changes:<type>` follow from the
 * day's bar too: 8201 火箭发射 a high 3% over the open and a close over it, 8202 快速反弹 a close 3% over
 * a low 3% under the previous close, 8203 高台跳水 a close 3% under a high 3% over the previous close,
 * 8204 加速下跌 a close 3% under the open and under the previous close, 64 大买盘 / 128 大卖盘 a main
 * net inflow / outflow over 10% of the amount, 4 封涨停板 as 涨停, 16 打开涨停 as 炸板, 8 封跌停板 as 跌停.
 * A weekend or a day in [StockPools.closedDays] has no pool, unless a test opens it ([StockPools.openDays]).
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

    /** Days without a session that a test opens: they answer with the last session's pool. */
    val openDays: MutableSet<LocalDate> = ConcurrentHashMap.newKeySet()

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
        val session = if (date in openDays) Market.tradingDay(date) else date
        val day = if (date in closedDays) emptyList() else Market.securities.filter(MarketFigures::isAShare).mapNotNull { stock ->
            Market.dailyBars(stock.code, 40).firstOrNull { it.date == session }?.let { stock to it }
        }
        val limitUp = { bar: Bar -> bar.changePct >= 7.0 }
        val members = when (key) {
            "ztgc" -> day.filter { limitUp(it.second) }
            "dtgc" -> day.filter { it.second.changePct <= -7.0 }.sortedBy { it.second.changePct }
            "qsgc" -> day.filter { it.second.changePct >= 5.0 }
            "cxgc" -> day.filter { it.first in MarketListRoutes.newListings() }
            "zbgc", "em_changes:16" -> day.filter { it.second.high >= it.second.prevClose * 1.07 && !limitUp(it.second) }
            "em_changes:4" -> day.filter { limitUp(it.second) }
            "em_changes:8" -> day.filter { it.second.changePct <= -7.0 }
            "em_changes:8201" -> day.filter { (_, bar) -> bar.high >= bar.open * 1.03 && bar.close > bar.open }
            "em_changes:8202" -> day.filter { (_, bar) -> bar.low <= bar.prevClose * 0.97 && bar.close >= bar.low * 1.03 }
            "em_changes:8203" -> day.filter { (_, bar) -> bar.high >= bar.prevClose * 1.03 && bar.close <= bar.high * 0.97 }
            "em_changes:8204" -> day.filter { (_, bar) -> bar.close <= bar.open * 0.97 && bar.close < bar.prevClose }
            "em_changes:64" -> day.filter { (_, bar) -> MarketFigures.mainNetInflow(bar) > bar.amount * 0.1 }
            "em_changes:128" -> day.filter { (_, bar) -> MarketFigures.mainNetInflow(bar) < -bar.amount * 0.1 }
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
