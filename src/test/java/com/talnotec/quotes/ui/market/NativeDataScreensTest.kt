/*
 * Checks the fund and ETF screens, the market data centre and the professional data screens, whose
 * rows are ListRow title and subtitle pairs loaded in the background. loaded idles the main looper
 * until the first row is no longer a placeholder. tap finds a row by title and returns the intent
 * it started, and open chains the two to reach the next loaded screen. Two tests change
 * PluginHostRoutes flags and restore them in finally: one refuses anonymous tokens, the other
 * marks the guba module unhealthy.
 */
package com.talnotec.quotes.ui.market

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.NativeDataPlugins
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Market
import standin.PluginHostRoutes
import standin.StandinServer
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The fund & ETF, market data and professional data screens, with the stand-in server and the
 * native plugin host stand-in (target/native) loaded.
 */
@RunWith(RobolectricTestRunner::class)
class NativeDataScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandinServer.start()
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * A height of 200_000 pixels is enough for every row to be laid out as a child view that rows
     * and tap can read.
     */
    private fun recycler(activity: Activity): RecyclerView = (activity.findViewById(R.id.recycler) as RecyclerView).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200_000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 200_000)
    }

    private fun rows(activity: Activity): List<ListRow> = recycler(activity).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .map { ListRow(it.findViewById<TextView>(R.id.title).text.toString(), it.findViewById<TextView>(R.id.subtitle).text.toString()) }
    }

    /** The rows once the background load has replaced the placeholder row. */
    private fun loaded(activity: Activity): List<ListRow> {
        // Makes up to 500 rounds of idling the looper and sleeping 20 ms, roughly ten seconds or
        // more, then fails and shows the rows still on screen.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // A list counts as loaded once its first row exists and its title is neither 加载中 nor
            // 正在计算区间价位. An empty list reads as null, which is also in the set.
            rows(activity).takeIf { it.firstOrNull()?.title !in setOf(null, "加载中", "正在计算区间价位") }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("still loading: ${rows(activity)}")
    }

    private fun tap(activity: Activity, title: String): Intent? {
        val index = rows(activity).indexOfFirst { it.title == title }
        // A missing title fails here with the rows shown, rather than later through
        // getChildAt(-1).
        assertTrue("no row $title in ${rows(activity)}", index >= 0)
        recycler(activity).getChildAt(index).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    private fun open(activity: Activity, title: String): List<ListRow> = loaded(start(tap(activity, title)!!))

    private fun today(code: String) = Market.quote(code)!!

    @Test
    fun fundAndEtfListsComeFromThePluginsAndFundRowsOpenTheirDetail() {
        val menu = start(Intent(app, FundEtfActivity::class.java))
        assertEquals(6, rows(menu).size)
        // ETF scale is shares times today's close, with the largest first.
        val byScale = Market.securities.filter { it.kind == "etf" }.sortedByDescending { it.shares * today(it.code).close }
        assertEquals(byScale.map { it.name }, open(menu, "ETF规模排行").map { it.title })
        val overview = open(menu, "ETF资金概览")
        assertEquals(ListRow("数据日期", today("510300.sh").date.toString()), overview.first())
        assertTrue(ListRow("份额变化排行", "共 5 只") in overview)

        // A fund row opens its detail: the plugin's valuation, or for an ETF (no valuation) Sina's net value.
        val funds = start(tap(menu, "全部基金列表")!!)
        // The full fund list has eight rows once loaded.
        assertEquals(8, loaded(funds).size)
        val fundDetail = tap(funds, "易方达消费行业")!!
        assertEquals(FundDetailActivity::class.java.name, fundDetail.component!!.className)
        assertTrue(ListRow("基金简称", "易方达消费行业") in loaded(start(fundDetail)))
        val etfDetail = loaded(start(tap(funds, "沪深300ETF")!!))
        assertEquals(ListRow("基金名称", "沪深300ETF"), etfDetail.first())
        assertTrue(ListRow("净值日期", today("510300.sh").date.toString()) in etfDetail)
    }

    @Test
    fun marketDataCenterListsStocksBoardsAndWarrants() {
        val menu = start(Intent(app, MarketDataCenterActivity::class.java))
        assertEquals(11, rows(menu).size)
        val stocks = start(tap(menu, "沪深股票列表")!!)
        // The expected list is sh stocks followed by sz stocks in Market's order. Beijing stocks
        // are not listed, but their industries still count toward the boards.
        val mainland = Market.stocks("sh") + Market.stocks("sz")
        assertEquals(mainland.map { it.name }, loaded(stocks).map { it.title })
        assertTrue(rows(stocks).first().subtitle.contains("600519.SH"))
        assertTrue("rows with a code open", recycler(stocks).getChildAt(0).isClickable)

        val boards = start(tap(menu, "行业板块排行")!!)
        // Each board's change is parsed from "涨跌幅: x%" in its subtitle, and the list must already
        // be sorted largest first.
        val changes = loaded(boards).map { Regex("涨跌幅: (-?[\\d.]+)%").find(it.subtitle)!!.groupValues[1].toDouble() }
        assertEquals(mainland.plus(Market.stocks("bj")).map { it.industry }.distinct().size, changes.size)
        assertEquals(changes.sortedDescending(), changes)
        assertFalse("board rows open nothing", recycler(boards).getChildAt(0).isClickable)

        val warrants = open(menu, "港股窝轮")
        // Sixteen warrants are expected, and every subtitle names its derivative type.
        assertEquals(16, warrants.size)
        assertTrue(warrants.all { it.subtitle.contains("衍生品类型") })
    }

    @Test
    fun professionalDataForOneStock() {
        val menu = start(ProfessionalDataActivity.intent(app, "600519.SH", "贵州茅台"))
        assertEquals(listOf("区间价位分析", "资金流", "所属板块", "融资融券", "深度盘口", "历史涨跌停价", "证券基础信息"), rows(menu).map { it.title })

        val range = open(menu, "区间价位分析")
        // The last range row is checked against the lowest low over all 756 bars, and the first
        // row against the last five bars.
        val bars = Market.dailyBars("600519.sh", 756)
        assertEquals(7, range.size)
        // The format uses the default locale, which must give a dot as the decimal point to match
        // the screen.
        assertTrue(range[0].title.startsWith("五日最低: %.2f".format(bars.takeLast(5).minOf { it.low })))
        assertTrue(range[6].title.startsWith("三年最低: %.2f".format(bars.minOf { it.low })))

        assertEquals("今日资金流", open(menu, "资金流").first().title)
        assertTrue(open(menu, "所属板块").any { it.title == "食品饮料" })
        assertEquals("融资融券实时明细", open(menu, "融资融券").first().title)
        assertEquals("买方委托", open(menu, "深度盘口").first().title)
        val bar = today("600519.sh")
        // Limits are the previous close times 1.1 and 0.9, rounded half-up to two places. For
        // example, 12.34 gives 13.57 and 11.11.
        fun limit(ratio: Double) = BigDecimal(bar.prevClose * ratio).setScale(2, RoundingMode.HALF_UP).toPlainString()
        assertEquals(ListRow(bar.date.toString(), "涨停价 ${limit(1.1)}元，跌停价 ${limit(0.9)}元"), open(menu, "历史涨跌停价").first())
        assertTrue(ListRow("股票代码", "600519.SH") in open(menu, "证券基础信息"))

        // The gateway has no BJ margin data: Eastmoney's report is the fallback.
        val beijing = start(ProfessionalDataActivity.intent(app, "830799.BJ", "艾融软件"))
        assertEquals(ListRow("最新日期", today("830799.bj").date.toString()), open(beijing, "融资融券").first())
        // An HK code gets a menu with only the range analysis row.
        assertEquals(listOf("区间价位分析"), rows(start(ProfessionalDataActivity.intent(app, "00700.HK", "腾讯控股"))).map { it.title })
    }

    @Test
    fun securedQueriesRetryWithTheLoginWhenTheGatewayRefusesAnonymousTokens() {
        // While anonymous tokens are refused, the 港股列表 load fails with 请先登录. After a session is
        // saved, the same row loads with the login token.
        PluginHostRoutes.anonymousTokensAccepted = false
        try {
            val menu = start(Intent(app, MarketDataCenterActivity::class.java))
            assertEquals(listOf(ListRow("加载失败", "请先登录")), open(menu, "港股列表"))
            LoginStore.saveSession(app, 7, "13800000000", "login-token", "")
            assertEquals("腾讯控股", open(menu, "港股列表").first().title)
        } finally {
            PluginHostRoutes.anonymousTokensAccepted = true
        }
    }

    @Test
    fun healthCheckMarksAModuleWithAnUnreadableReplyNotReady() {
        // A healthy install answers with code 0.
        assertEquals(0, JSONObject(NativeDataPlugins.verifyInstalled()).getInt("code"))
        // With guba unhealthy, the overall code becomes 9004 and guba is reported as not loaded.
        // Other modules, such as fund, still report code 0.
        PluginHostRoutes.unhealthyModules += "guba"
        try {
            val health = JSONObject(NativeDataPlugins.verifyInstalled())
            assertEquals(9004, health.getInt("code"))
            assertEquals("module guba not loaded", health.getJSONObject("data").getString("guba"))
            assertEquals(0, health.getJSONObject("data").getJSONObject("fund").getInt("code"))
        } finally {
            // The shared set is cleared in finally so that later health checks see every module as
            // healthy again.
            PluginHostRoutes.unhealthyModules.clear()
        }
    }
}
