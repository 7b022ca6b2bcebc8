/*
 * Stand-in for Eastmoney's 龙虎榜 (daily billboard) reports (not the real service):
 * datacenter-web.eastmoney.com/api/data/v1/get with the billboard, seat, institution and trading
 * seat (营业部) report names, computed from the stand-in market. A stock is on the list on each day
 * its close moved 7% or more; its five buying and five selling seats and their amounts follow from
 * that day's bar. Filters, sorting and paging are applied to the computed rows as the datacenter
 * does; an empty answer is the datacenter's code 9201.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToLong

object DragonTigerRoutes : Route {
    /** A trading seat; the institutions' seat has code "0". */
    class Dept(val code: String, val name: String, val province: String, val city: String, val address: String)

    class Seat(val dept: Dept, val buy: Long, val sell: Long) {
        val net: Long get() = buy - sell
    }

    /** One listing: [security] on the day of `bars[index]`, with its top five buying and selling seats. */
    class Entry(val security: Security, val bars: List<Bar>, val index: Int, val buys: List<Seat>, val sells: List<Seat>) {
        val bar: Bar get() = bars[index]
        val date: LocalDate get() = bar.date
        val seats: List<Seat> get() = buys + sells
        val reason: String get() = if (bar.changePct >= 0) "日涨幅偏离值达到7%的前5只证券" else "日跌幅偏离值达到7%的前5只证券"
        val institutionSeats: List<Seat> get() = seats.filter { it.dept.code == "0" }
    }

    val depts = listOf(
        Dept("0", "机构专用", "", "", ""),
        Dept("10101001", "华信证券上海浦东大道证券营业部", "上海", "上海市", "上海市浦东新区浦东大道1号"),
        Dept("10101002", "华信证券深圳益田路证券营业部", "广东", "深圳市", "深圳市福田区益田路2号"),
        Dept("10101003", "东岳证券杭州庆春路证券营业部", "浙江", "杭州市", "杭州市上城区庆春路3号"),
        Dept("10101004", "东岳证券北京金融大街证券营业部", "北京", "北京市", "北京市西城区金融大街4号"),
        Dept("10101005", "南川证券成都天府大道证券营业部", "四川", "成都市", "成都市高新区天府大道5号"),
        Dept("10101006", "南川证券宁波解放南路证券营业部", "浙江", "宁波市", "宁波市海曙区解放南路6号"),
        Dept("10101007", "北辰证券厦门湖滨南路证券营业部", "福建", "厦门市", "厦门市思明区湖滨南路7号"),
        Dept("10101008", "北辰证券南京汉中路证券营业部", "江苏", "南京市", "南京市秦淮区汉中路8号"),
        Dept("10101009", "沪股通专用", "", "", ""),
        Dept("10101010", "深股通专用", "", "", ""),
    )

    private val cache = java.util.concurrent.ConcurrentHashMap<LocalDate, List<Entry>>()

    /** A seat's three-day rise probability and three-day listing count, per day, seat and listing date. */
    private val seatFigures = java.util.concurrent.ConcurrentHashMap<String, Pair<String, Int>>()

    /** Every listing of the last year of bars, oldest first. */
    fun entries(): List<Entry> = cache.getOrPut(Market.tradingDay()) {
        Market.securities.filter(MarketFigures::isAShare).flatMap { security ->
            val bars = Market.dailyBars(security.code, 260)
            (1 until bars.size).filter { abs(bars[it].changePct) >= 7.0 }.map { index -> entry(security, bars, index) }
        }.sortedWith(compareBy<Entry> { it.date }.thenBy { it.security.digits })
    }

    private fun entry(security: Security, bars: List<Bar>, index: Int): Entry {
        val bar = bars[index]
        val order = depts.sortedBy { MarketFigures.noise(security.code, bar.date, "seat", it.code) }
        fun amount(vararg parts: Any) = (bar.amount * (0.005 + 0.02 * MarketFigures.noise(security.code, bar.date, *parts))).roundToLong()
        val buys = order.take(5).map { dept ->
            val buy = amount("buy", dept.code)
            Seat(dept, buy, (buy * 0.2 * MarketFigures.noise(security.code, bar.date, "buyside", dept.code)).roundToLong())
        }.sortedByDescending { it.buy }
        val sells = order.drop(5).take(5).map { dept ->
            val sell = amount("sell", dept.code)
            Seat(dept, (sell * 0.2 * MarketFigures.noise(security.code, bar.date, "sellside", dept.code)).roundToLong(), sell)
        }.sortedByDescending { it.sell }
        return Entry(security, bars, index, buys, sells)
    }

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "datacenter-web.eastmoney.com" || !path.startsWith("/api/data/v1/get")) return null
        val url = request.requestUrl ?: return null
        val rows = report(url.queryParameter("reportName").orEmpty()) ?: return null
        val conditions = Regex("""\((\w+)(>=|<=|=|>|<)(["'])(.*?)\3\)""").findAll(url.queryParameter("filter").orEmpty()).map { it.groupValues }.toList()
        val filtered = rows.filter { row -> conditions.all { (_, key, op, _, value) -> matches(row.opt(key), op, value) } }
        val columns = url.queryParameter("sortColumns").orEmpty().split(',').filter { it.isNotBlank() }
        val types = url.queryParameter("sortTypes").orEmpty().split(',')
        val sorted = filtered.sortedWith { a, b ->
            columns.withIndex().map { (i, column) ->
                compareValues(a.opt(column), b.opt(column)) * (if (types.getOrNull(i)?.trim() == "-1") -1 else 1)
            }.firstOrNull { it != 0 } ?: 0
        }
        val pageSize = (url.queryParameter("pageSize")?.toIntOrNull() ?: 50).coerceAtLeast(1)
        val page = (url.queryParameter("pageNumber")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val data = sorted.drop((page - 1) * pageSize).take(pageSize)
        if (data.isEmpty()) {
            return StandinServer.json(200, JSONObject().put("version", JSONObject.NULL).put("result", JSONObject.NULL)
                .put("success", false).put("message", "返回数据为空").put("code", 9201))
        }
        return StandinServer.json(200, JSONObject().put("version", "stand-in")
            .put("result", JSONObject().put("pages", (sorted.size + pageSize - 1) / pageSize).put("data", JSONArray(data)).put("count", sorted.size))
            .put("success", true).put("message", "ok").put("code", 0))
    }

    /** A date condition compares the day part of `yyyy-MM-dd 00:00:00`; numbers compare as numbers. */
    private fun matches(field: Any?, op: String, value: String): Boolean {
        if (field == null || field == JSONObject.NULL) return false
        val text = field.toString().let { if (Regex("""\d{4}-\d{2}-\d{2}""").matches(value)) it.take(10) else it }
        val order = if (field is Number && value.toDoubleOrNull() != null) field.toDouble().compareTo(value.toDouble()) else text.compareTo(value)
        return when (op) {
            "=" -> order == 0
            ">=" -> order >= 0
            "<=" -> order <= 0
            ">" -> order > 0
            else -> order < 0
        }
    }

    private fun compareValues(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else a.toString().compareTo(b.toString())

    /** The rows of [reportName], unfiltered; null for a report this stand-in does not serve. */
    private fun report(reportName: String): List<JSONObject>? {
        val all = entries()
        return when (reportName) {
            "RPT_DAILYBILLBOARD_DETAILSNEW" -> all.map(::listingRow)
            "RPT_LHB_BOARDDATE" -> all.map { JSONObject().put("SECURITY_CODE", it.security.digits).put("TRADE_DATE", day(it.date)) }
            "RPT_BILLBOARD_DAILYDETAILSBUY" -> all.flatMap { e -> e.buys.map { seatRow(e, it) } }
            "RPT_BILLBOARD_DAILYDETAILSSELL" -> all.flatMap { e -> e.sells.map { seatRow(e, it) } }
            "RPT_BILLBOARD_TRADEALL" -> cycleRows { security, bars, listed ->
                JSONObject().put("BILLBOARD_TIMES", listed.size)
                    .put("CHANGE_RATE", Market.round2((bars.last().close / bars.first().prevClose - 1) * 100))
                    .put("SECURITY_NAME_ABBR", security.name)
            }
            "RPT_BILLBOARD_ORGSTATISTICS" -> cycleRows { _, _, listed ->
                val seats = listed.flatMap { it.institutionSeats }
                val buy = seats.sumOf { it.buy }
                val sell = seats.sumOf { it.sell }
                JSONObject().put("ONLIST_TIMES", listed.count { it.institutionSeats.isNotEmpty() })
                    .put("BUY_AMT", buy).put("SELL_AMT", sell).put("NET_BUY_AMT", buy - sell).put("ACCUM_AMOUNT", buy + sell)
            }
            "RPT_ORGANIZATION_TRADE_DETAILS" -> all.filter { it.institutionSeats.isNotEmpty() }.map { e ->
                val seats = e.institutionSeats
                val net = seats.sumOf { it.net }
                JSONObject().put("SECURITY_CODE", e.security.digits).put("TRADE_DATE", day(e.date)).put("EXPLAIN", e.reason)
                    .put("BUY_TIMES", e.buys.count { it.dept.code == "0" }).put("SELL_TIMES", e.sells.count { it.dept.code == "0" })
                    .put("BUY_AMT", seats.sumOf { it.buy }).put("SELL_AMT", seats.sumOf { it.sell }).put("NET_BUY_AMT", net)
                    .put("RATIO", Market.round2(net / e.bar.amount * 100)).put("TURNOVERRATE", turnover(e))
            }
            "RPT_OPERATEDEPT_LIST" -> depts.map { dept ->
                val listed = all.filter { e -> e.seats.any { it.dept == dept } }
                JSONObject().put("OPERATEDEPT_CODE", dept.code).put("OPERATEDEPT_NAME", dept.name).put("PROVINCE", dept.province)
                    .put("CITY", dept.city).put("ADDRESS", dept.address)
                    .put("PROFILE", "近一年上榜${listed.size}次，其中买入前五${listed.count { e -> e.buys.any { it.dept == dept } }}次")
            }
            "RPT_OPERATEDEPT_TRADE_DETAILSNEW" -> all.flatMap { e ->
                e.seats.map { seat ->
                    JSONObject().put("OPERATEDEPT_CODE", seat.dept.code).put("OPERATEDEPT_NAME", seat.dept.name)
                        .put("SECURITY_CODE", e.security.digits).put("SECUCODE", MarketFigures.displayCode(e.security))
                        .put("SECURITY_NAME_ABBR", e.security.name).put("TRADE_DATE", day(e.date)).put("EXPLAIN", e.reason)
                        .put("CHANGE_RATE", Market.round2(e.bar.changePct))
                        .put("ACT_BUY", seat.buy).put("ACT_SELL", seat.sell).put("NET_AMOUNT", seat.net)
                }
            }
            else -> null
        }
    }

    private fun day(date: LocalDate) = "$date 00:00:00"

    private fun turnover(e: Entry) = Market.round2(e.bar.volume / e.security.shares * 100)

    private fun listingRow(e: Entry): JSONObject {
        val buy = e.seats.sumOf { it.buy }
        val sell = e.seats.sumOf { it.sell }
        val institutions = e.institutionSeats.sumOf { it.net }
        val reading = when {
            e.institutionSeats.isNotEmpty() && institutions > 0 -> "${e.institutionSeats.size}家机构买入"
            e.institutionSeats.isNotEmpty() -> "${e.institutionSeats.size}家机构卖出"
            buy >= sell -> "游资买入"
            else -> "游资卖出"
        }
        return JSONObject().put("SECURITY_CODE", e.security.digits).put("SECUCODE", MarketFigures.displayCode(e.security))
            .put("SECURITY_NAME_ABBR", e.security.name).put("TRADE_DATE", day(e.date))
            .put("EXPLAIN", e.reason).put("EXPLANATION", reading)
            .put("CLOSE_PRICE", e.bar.close).put("CHANGE_RATE", Market.round2(e.bar.changePct))
            .put("BILLBOARD_NET_AMT", buy - sell).put("BILLBOARD_BUY_AMT", buy).put("BILLBOARD_SELL_AMT", sell)
            .put("BILLBOARD_DEAL_AMT", buy + sell).put("ACCUM_AMOUNT", e.bar.amount.roundToLong())
            .put("TURNOVERRATE", turnover(e))
    }

    /**
     * A seat of one listing. Its buy (sell) share is of the five buying (selling) seats' total; its
     * three-day rise probability is the share of its earlier buying-side listings whose close three
     * days later was higher; its three-day count is its listings over the three trading days to this one.
     */
    private fun seatRow(e: Entry, seat: Seat): JSONObject {
        val (rise, times) = seatFigures.getOrPut("${Market.tradingDay()}|${seat.dept.code}|${e.date}") {
            val earlier = entries().filter { it.date < e.date && it.index + 3 < it.bars.size && it.buys.any { s -> s.dept == seat.dept } }
            val days = e.bars.subList(maxOf(0, e.index - 2), e.index + 1).map { it.date }.toSet()
            (if (earlier.isEmpty()) "" else Market.round2(earlier.count { it.bars[it.index + 3].close > it.bar.close } * 100.0 / earlier.size).toString()) to
                entries().count { it.date in days && it.seats.any { s -> s.dept == seat.dept } }
        }
        return JSONObject().put("TRADE_DATE", day(e.date)).put("SECURITY_CODE", e.security.digits)
            .put("OPERATEDEPT_CODE", seat.dept.code).put("OPERATEDEPT_NAME", seat.dept.name)
            .put("BUY", seat.buy).put("SELL", seat.sell).put("NET", seat.net)
            .put("TOTAL_BUYRIO", Market.round2(seat.buy * 100.0 / e.buys.sumOf { it.buy }))
            .put("TOTAL_SELLRIO", Market.round2(seat.sell * 100.0 / e.sells.sumOf { it.sell }))
            .put("RISE_PROBABILITY_3DAY", rise).put("TOTAL_BUYER_SALESTIMES_3DAY", times)
            .put("EXPLAIN", e.reason)
    }

    /** One row per stock and statistics cycle (01: 1 month, 02: 3, 03: 6, 04: 1 year of trading days). */
    private fun cycleRows(fill: (Security, List<Bar>, List<Entry>) -> JSONObject): List<JSONObject> =
        Market.securities.filter(MarketFigures::isAShare).flatMap { security ->
            val bars = Market.dailyBars(security.code, 260)
            listOf("01" to 22, "02" to 66, "03" to 132, "04" to 252).map { (cycle, days) ->
                val window = bars.takeLast(days)
                val listed = entries().filter { it.security == security && it.date >= window.first().date }
                fill(security, window, listed).put("SECURITY_CODE", security.digits).put("STATISTICS_CYCLE", cycle)
            }
        }
}
