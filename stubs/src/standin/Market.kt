/*
 * Stand-in market (not real data): a small fixed universe of stocks, indices, funds, ETFs and
 * currency pairs with deterministic daily bars, from which every market answer of the stand-in
 * server is computed.
 */
package standin

import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * One security. [code] is canonical `digits.market` (market sh, sz, bj, hk, us, fx); [kind] is
 * stock, index, etf, fund or forex (a currency pair); [industry] and [concepts] place stocks in the industry/concept tree.
 */
data class Security(
    val code: String,
    val name: String,
    val kind: String,
    val base: Double,
    val shares: Double = 1e9,
    val industry: String = "",
    val concepts: List<String> = emptyList(),
) {
    val digits: String get() = code.substringBefore('.')
    val market: String get() = code.substringAfter('.')
}

/** One daily bar; [prevClose] is the close of the bar before it. */
data class Bar(
    val date: LocalDate, val open: Double, val high: Double, val low: Double, val close: Double,
    val volume: Double, val amount: Double, val prevClose: Double,
) {
    val change: Double get() = close - prevClose
    val changePct: Double get() = if (prevClose == 0.0) 0.0 else (close - prevClose) / prevClose * 100.0
}

object Market {
    val securities: List<Security> = listOf(
        Security("600519.sh", "贵州茅台", "stock", 1680.0, 1.256e9, "食品饮料", listOf("白酒", "核心资产")),
        Security("601318.sh", "中国平安", "stock", 45.2, 1.82e10, "非银金融", listOf("保险", "核心资产")),
        Security("600036.sh", "招商银行", "stock", 33.5, 2.06e10, "银行", listOf("核心资产")),
        Security("601012.sh", "隆基绿能", "stock", 18.6, 7.58e9, "电力设备", listOf("光伏")),
        Security("600900.sh", "长江电力", "stock", 28.9, 2.45e10, "公用事业", listOf("绿色电力")),
        Security("688981.sh", "中芯国际", "stock", 88.0, 1.99e9, "电子", listOf("半导体", "芯片")),
        Security("688111.sh", "金山办公", "stock", 260.0, 4.62e8, "计算机", listOf("人工智能", "信创")),
        Security("603259.sh", "药明康德", "stock", 52.3, 2.95e9, "医药生物", listOf("创新药")),
        Security("000001.sz", "平安银行", "stock", 11.2, 1.94e10, "银行", emptyList()),
        Security("000858.sz", "五粮液", "stock", 142.0, 3.88e9, "食品饮料", listOf("白酒")),
        Security("000333.sz", "美的集团", "stock", 66.5, 6.97e9, "家用电器", listOf("核心资产")),
        Security("002594.sz", "比亚迪", "stock", 245.0, 2.91e9, "汽车", listOf("新能源汽车", "锂电池")),
        Security("300750.sz", "宁德时代", "stock", 198.0, 4.40e9, "电力设备", listOf("锂电池", "新能源汽车")),
        Security("300059.sz", "东方财富", "stock", 15.8, 1.58e10, "非银金融", listOf("互联网金融")),
        Security("002415.sz", "海康威视", "stock", 31.4, 9.33e9, "计算机", listOf("人工智能")),
        Security("300124.sz", "汇川技术", "stock", 58.7, 2.68e9, "机械设备", listOf("机器人")),
        Security("002371.sz", "北方华创", "stock", 320.0, 5.3e8, "电子", listOf("半导体", "芯片")),
        Security("301269.sz", "华大九天", "stock", 95.0, 5.43e8, "计算机", listOf("芯片", "信创")),
        Security("830799.bj", "艾融软件", "stock", 36.0, 2.1e8, "计算机", listOf("信创")),
        Security("835185.bj", "贝特瑞", "stock", 28.5, 1.1e9, "电力设备", listOf("锂电池")),
        Security("00700.hk", "腾讯控股", "stock", 380.0, 9.4e9),
        Security("09988.hk", "阿里巴巴-W", "stock", 82.0, 1.9e10),
        Security("03690.hk", "美团-W", "stock", 120.0, 6.2e9),
        Security("00941.hk", "中国移动", "stock", 70.5, 2.14e10),
        Security("01810.hk", "小米集团-W", "stock", 28.0, 2.5e10),
        Security("AAPL.us", "苹果", "stock", 190.0, 1.55e10),
        Security("MSFT.us", "微软", "stock", 410.0, 7.43e9),
        Security("NVDA.us", "英伟达", "stock", 120.0, 2.46e10),
        Security("TSLA.us", "特斯拉", "stock", 240.0, 3.19e9),
        Security("000001.sh", "上证指数", "index", 3200.0),
        Security("000300.sh", "沪深300", "index", 3800.0),
        Security("000016.sh", "上证50", "index", 2600.0),
        Security("000688.sh", "科创50", "index", 950.0),
        Security("000905.sh", "中证500", "index", 5700.0),
        Security("399001.sz", "深证成指", "index", 10200.0),
        Security("399006.sz", "创业板指", "index", 2050.0),
        Security("899050.bj", "北证50", "index", 1050.0),
        Security("HSI.hk", "恒生指数", "index", 19000.0),
        Security("HSTECH.hk", "恒生科技指数", "index", 4200.0),
        Security("DJI.us", "道琼斯", "index", 39000.0),
        Security("IXIC.us", "纳斯达克", "index", 16500.0),
        Security("SPX.us", "标普500", "index", 5200.0),
        Security("510300.sh", "沪深300ETF", "etf", 3.9, 9.1e10),
        Security("510050.sh", "上证50ETF", "etf", 2.6, 5.5e10),
        Security("588000.sh", "科创50ETF", "etf", 0.95, 6.0e10),
        Security("159915.sz", "创业板ETF", "etf", 2.05, 3.2e10),
        Security("512480.sh", "半导体ETF", "etf", 1.15, 2.4e10),
        Security("110022.of", "易方达消费行业", "fund", 3.42, 5.0e9),
        Security("161725.of", "招商中证白酒", "fund", 1.05, 6.0e10),
        Security("005827.of", "易方达蓝筹精选", "fund", 1.88, 2.0e10),
        Security("USDCNH.fx", "美元/离岸人民币", "forex", 7.25),
        Security("EURUSD.fx", "欧元/美元", "forex", 1.08),
        Security("USDJPY.fx", "美元/日元", "forex", 150.0),
        Security("GBPUSD.fx", "英镑/美元", "forex", 1.27),
        Security("EURCNH.fx", "欧元/离岸人民币", "forex", 7.85),
    )

    private val byCode = securities.associateBy { it.code }

    fun find(code: String): Security? = byCode[code] ?: securities.firstOrNull {
        it.digits.equals(code.substringBefore('.'), ignoreCase = true) &&
            (!code.contains('.') || it.market.equals(code.substringAfter('.'), ignoreCase = true))
    }

    fun stocks(market: String? = null): List<Security> =
        securities.filter { it.kind == "stock" && (market == null || it.market == market) }

    /** The last trading day (a weekday) on or before [day]. */
    fun tradingDay(day: LocalDate = LocalDate.now()): LocalDate {
        var d = day
        // Every weekday counts as a trading day here, so exchange holidays still get bars, unlike
        // the real markets, which close on public holidays.
        while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) d = d.minusDays(1)
        return d
    }

    private const val HISTORY = 1000
    private val history = java.util.concurrent.ConcurrentHashMap<String, List<Bar>>()

    /** The last [count] (at most 1000) daily bars ending at the last trading day, oldest first. */
    fun dailyBars(code: String, count: Int = HISTORY): List<Bar> {
        val security = find(code) ?: return emptyList()
        return history.getOrPut(security.code + tradingDay()) { generate(security) }.takeLast(count)
    }

    private val forcedRises = java.util.concurrent.ConcurrentHashMap<String, Pair<Int, Double>>()

    /**
     * Makes each of the last [days] bars of [code] close [percent] % above the bar before it (to
     * the fen), e.g. a run of limit-up days; 0 days returns the code to its own bars. For tests.
     */
    fun forceRises(code: String, days: Int, percent: Double) {
        val security = find(code) ?: return
        if (days > 0) forcedRises[security.code] = days to percent else forcedRises.remove(security.code)
        history.keys.removeIf { it.startsWith(security.code) }
    }

    private fun generate(security: Security): List<Bar> {
        val days = ArrayList<LocalDate>(HISTORY)
        var d = tradingDay()
        while (days.size < HISTORY) {
            days += d
            d = tradingDay(d.minusDays(1))
        }
        days.reverse()
        var seed = security.code.hashCode().toLong() xor 0x5DEECE66DL
        fun next(): Double {
            seed = (seed * 6364136223846793005L + 1442695040888963407L)
            return ((seed ushr 11) % 1_000_000L) / 1_000_000.0
        }
        // Daily moves are capped at 9.5% for every stock, including Hong Kong and US shares that
        // have no daily limit and STAR, ChiNext and Beijing shares whose real limits are 20% and
        // 30%; indices are capped at 3% and currency pairs at 1%.
        val limit = when (security.kind) {
            "index" -> 0.03
            "forex" -> 0.01
            else -> 0.095
        }
        // Currency pairs are quoted to four decimals, the rest to the fen.
        val round = if (security.kind == "forex") { value: Double -> Math.round(value * 10_000) / 10_000.0 } else ::round2
        var close = security.base * (0.75 + next() * 0.5)
        val forced = forcedRises[security.code]
        return days.mapIndexed { index, date ->
            val prev = close
            val pct = ((next() - 0.5) * 2 * limit).coerceIn(-limit, limit) + (security.base - prev) / security.base * 0.02
            close = round(prev * (1 + if (forced != null && index >= HISTORY - forced.first) forced.second / 100 else pct.coerceIn(-limit, limit)))
            val open = round(prev * (1 + (next() - 0.5) * limit * 0.6))
            val high = round(maxOf(open, close) * (1 + next() * limit * 0.3))
            val low = round(minOf(open, close) * (1 - next() * limit * 0.3))
            val volume = ((security.shares * (0.002 + next() * 0.01)) / 100).roundToLong() * 100.0
            // Turnover is volume times the mean of open and close, an estimate rather than the sum
            // of traded values that real exchanges report.
            Bar(date, open, high, low, close, volume, round2(volume * (open + close) / 2), prev)
        }
    }

    /** The latest bar: today's quote. */
    fun quote(code: String): Bar? = dailyBars(code, 2).lastOrNull()

    fun round2(value: Double): Double = (value * 100).let { if (abs(it) < 1e15) Math.round(it) / 100.0 else it }
}
