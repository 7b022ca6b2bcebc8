package com.talnotec.quotes.ui.market

import com.talnotec.quotes.ui.profile.waitFor
import com.talnotec.quotes.ui.profile.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Market
import standin.MarketFigures
import standin.StandinServer
import standin.StrategyRoutes
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/** 策略选股 (strategies with counts → a strategy's picks → one pick) and 市场热点 (a statistic's chart as rows). */
@RunWith(RobolectricTestRunner::class)
class StrategyPicksAndHotspotTest {
    @Before
    fun setUp() {
        StandinServer.start()
        // Clearing the shared static cache here keeps one test's picks from reaching the next
        // test.
        StrategyPickCategoryActivity.cachedAllPicks = emptyList()
    }

    @Test
    fun isoTimestampsKeepTheirTimeAndZone() {
        val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // An ISO string with an offset is turned into its instant and then shown in the default
        // zone. The +08:00 form and the Z form name the same instant, so both must equal that
        // instant formatted locally.
        assertEquals(local.format(Date.from(Instant.parse("2024-03-08T01:30:00Z"))), DateDisplayFormatter.formatDateTime("2024-03-08T09:30:00+08:00"))
        assertEquals(local.format(Date.from(Instant.parse("2024-03-08T01:30:00Z"))), DateDisplayFormatter.formatDateTime("2024-03-08T01:30:00.000Z"))
        // A string already in the display pattern, with no zone, must come out unchanged rather
        // than shifted.
        assertEquals("2024-03-08 15:00:00", DateDisplayFormatter.formatDateTime("2024-03-08 15:00:00"))
    }

    @Test
    fun strategiesWithCountsOpenTheirPicks() {
        vipUser()
        // The forced rises are what let continuous_rise appear among the picks. The finally call
        // with zero rises runs even when an assertion throws.
        Market.forceRises("600519.sh", 3, 5.0)
        try {
            picksOpenFromTheirStrategy()
        } finally {
            Market.forceRises("600519.sh", 0, 0.0)
        }
    }

    private fun picksOpenFromTheirStrategy() {
        // groupBy keeps first-seen order, so these (code, name) groups give both the expected
        // categories and the row order the screen is compared against.
        val groups = StrategyRoutes.picks().groupBy { it.getString("strategyCode") to it.getString("strategyName") }
        assertTrue(groups.keys.any { it.first == "continuous_rise" })
        val categories = open(StrategyPickCategoryActivity::class.java)
        waitFor("the strategies") { !shownRows(categories).first().startsWith("加载中") }
        // Each category row is the strategy name followed by its pick count, e.g. a strategy with
        // 3 picks ends in "3只股票".
        assertEquals(groups.map { (strategy, picks) -> "${strategy.second} ${picks.size}只股票" }, shownRows(categories))

        // Tapping row 0 must open the first group, which holds only while the screen keeps
        // groupBy's order.
        val (strategy, picks) = groups.entries.first()
        tapRow(categories, 0)
        val started = shadowOf(categories).nextStartedActivity
        assertEquals(strategy, started.getStringExtra("extra_strategy_code") to started.getStringExtra("extra_strategy_name"))
        val expected = picks.map { "${it.getString("stockName")} ${it.getString("stockCode")}" }
        // Started right after the category screen loaded, the list screen can take its rows from
        // cachedAllPicks instead of fetching them.
        val fromCache = open(StrategyPickListActivity::class.java, started)
        // Rows end with a price that moves with the market, so only the part before " 最新价" is
        // compared.
        assertEquals(expected, shownRows(fromCache).map { it.substringBefore(" 最新价") })
        tapRow(fromCache, 0)
        val text = shadowOf(fromCache).nextStartedActivity
        assertEquals(expected.first(), text.getStringExtra("title"))
        // The detail text opens with the strategy name, its code in full-width brackets and then
        // the first pick's stock name.
        assertTrue(text.getStringExtra("content")!!.startsWith("策略：${strategy.second}（${strategy.first}）\n\n股票：${picks.first().getString("stockName")}"))

        // Emptying the cache makes the second list screen load the picks from the server, and both
        // paths must give the same rows.
        StrategyPickCategoryActivity.cachedAllPicks = emptyList()
        val fetched = open(StrategyPickListActivity::class.java, null, "extra_strategy_code" to strategy.first, "extra_strategy_name" to strategy.second)
        waitFor("the picks") { !shownRows(fetched).first().startsWith("加载中") }
        assertEquals(expected, shownRows(fetched).map { it.substringBefore(" 最新价") })
    }

    @Test
    fun hotspotRowsFollowTheMarketAndAnUnknownKeyFails() {
        vipUser()
        val screen = open(IntradayStatsDetailActivity::class.java, null, "extra_entry_key" to "market_breadth", "extra_entry_title" to "市场热点")
        waitFor("the statistic") { !shownRows(screen).first().startsWith("加载中") }
        val rows = shownRows(screen)
        // Each A-share contributes its last 20 daily bars, so row 0 plus one row per day gives the
        // 21 rows checked below.
        val days = Market.securities.filter(MarketFigures::isAShare).map { Market.dailyBars(it.code, 20) }
        val latest = days.map { it.last() }
        // Both counts use strict comparisons, so a security with zero change counts as neither up
        // nor down.
        val counts = "上涨家数 ${latest.count { it.change > 0 }}，下跌家数 ${latest.count { it.change < 0 }}"
        assertEquals(21, rows.size)
        assertTrue(rows[0], rows[0].startsWith("市场宽度 $counts"))
        // The update time is the first A-share's latest bar date with a fixed 15:00:00 time.
        assertTrue(rows[0], rows[0].endsWith("，更新时间 ${latest.first().date} 15:00:00"))
        assertTrue(rows[1], rows[1].startsWith("${latest.first().date} $counts") && rows[1].contains("成交额 ") && rows[1].endsWith("亿"))
        // The last row holds the oldest of the 20 days, so day rows run newest first.
        assertTrue(rows[20].startsWith("${days.first().first().date} "))

        val unknown = open(IntradayStatsDetailActivity::class.java, null, "extra_entry_key" to "nope")
        // An unknown key fails with a toast, and the same error replaces the list as a single row.
        waitForToast("加载失败：未知的统计项：nope")
        assertEquals(listOf("加载失败 未知的统计项：nope"), shownRows(unknown))
    }
}
