/*
 * Stand-in for the backend's strategy-pick and market-hotspot routes (not the real backend):
 * GET /api/v1/strategy/picks (today's picks of three screening strategies) and
 * GET /api/v1/market/hotspot?key=... (a statistic's chart in the relayed `status_code` / `data.charts`
 * form), both computed from the stand-in market's A-share daily bars.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object StrategyRoutes : Route {
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "app.market-data.example" || request.method != "GET") return null
        return when (path.substringBefore('?')) {
            "/api/v1/strategy/picks" -> StandinServer.json(200, JSONObject().put("code", 0).put("msg", "ok").put("data", JSONArray(picks())))
            "/api/v1/market/hotspot" -> StandinServer.json(200, hotspot(request.requestUrl?.queryParameter("key").orEmpty()))
            else -> null
        }
    }

    /**
     * Today's picks, strategy by strategy: 连续上涨 (three or more up days in a row), 突破前高 (close
     * above the highest high of the 20 days before) and 放量上涨 (up on more than 1.5 times the
     * average volume of the 5 days before); within a strategy the largest change first.
     */
    fun picks(): List<JSONObject> {
        val stocks = Market.securities.filter(MarketFigures::isAShare).map { it to Market.dailyBars(it.code, 30) }
        fun pick(code: String, name: String, security: Security, bar: Bar) = JSONObject()
            .put("strategyCode", code).put("strategyName", name).put("stockCode", MarketFigures.displayCode(security))
            .put("stockName", security.name).put("latestPrice", bar.close).put("changePct", Market.round2(bar.changePct))
            .put("changeAmount", Market.round2(bar.change)).put("openPrice", bar.open).put("prevClose", bar.prevClose)
            .put("dataDate", "${bar.date} 15:00:00")
        val rising = stocks.mapNotNull { (security, bars) ->
            val streak = bars.reversed().takeWhile { it.close > it.prevClose }.size
            if (streak < 3) return@mapNotNull null
            pick("continuous_rise", "连续上涨", security, bars.last()).put("continuousDays", streak)
                .put("continuousChangePct", Market.round2((bars.last().close / bars[bars.size - streak].prevClose - 1) * 100))
        }
        val breaking = stocks.mapNotNull { (security, bars) ->
            val before = bars.dropLast(1).takeLast(20).maxByOrNull { it.high } ?: return@mapNotNull null
            if (bars.last().close <= before.high) return@mapNotNull null
            pick("break_high", "突破前高", security, bars.last()).put("preHigh", before.high).put("preDate", before.date.toString())
        }
        val surging = stocks.mapNotNull { (security, bars) ->
            val last = bars.last()
            val average = bars.dropLast(1).takeLast(5).map { it.volume }.average()
            if (last.change <= 0 || last.volume <= average * 1.5) null else pick("volume_surge", "放量上涨", security, last)
        }
        return listOf(rising, breaking, surging).flatMap { group -> group.sortedByDescending { it.getDouble("changePct") } }
    }

    /**
     * `market_breadth` (市场宽度): rising, falling and flat A-shares, limit-ups and limit-downs, and
     * their total amount, for each of the last 20 trading days; the header holds the latest day.
     */
    private fun hotspot(key: String): JSONObject {
        if (key != "market_breadth") return JSONObject().put("status_code", 40400).put("message", "未知的统计项：$key")
        val stocks = Market.securities.filter(MarketFigures::isAShare).map { it to Market.dailyBars(it.code, 20) }
        val keys = listOf("rise_count", "fall_count", "flat_count", "limit_up_count", "limit_down_count", "total_amount")
        val names = listOf("上涨家数", "下跌家数", "平盘家数", "涨停家数", "跌停家数", "成交额")
        val days = stocks.first().second.indices.map { day ->
            val bars = stocks.map { (security, bars) -> security to bars[day] }
            listOf<Number>(
                bars.count { it.second.change > 0 }, bars.count { it.second.change < 0 }, bars.count { it.second.change == 0.0 },
                bars.count { (s, bar) -> bar.close >= MarketFigures.limitPrices(s, bar.prevClose).first },
                bars.count { (s, bar) -> bar.close <= MarketFigures.limitPrices(s, bar.prevClose).second },
                Math.round(bars.sumOf { it.second.amount }),
            )
        }
        val dates = stocks.first().second.map { it.date }
        val header = JSONArray(keys.indices.map { JSONObject().put("key", keys[it]).put("name", names[it]).put("val", days.last()[it]) })
        val charts = JSONObject().put("name", "市场宽度").put("header", header).put("point_key_list", JSONArray(keys))
            .put("point_list", JSONArray(days.map { JSONArray(it) })).put("x_label_list", JSONArray(dates.map { it.toString() }))
            .put("mtime", "${dates.last()} 15:00:00")
        return JSONObject().put("status_code", 0).put("message", "").put("data", JSONObject().put("charts", charts))
    }
}
