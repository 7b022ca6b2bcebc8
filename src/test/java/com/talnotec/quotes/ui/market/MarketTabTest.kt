/*
 * Exercises the market tab of MainActivity and the screens it opens: the VIP refusal dialog,
 * routing from board rows to screens, global indices by section, the industry and concept tree,
 * market rankings, realtime pools over PoolWebSocketClient, and the dated HTTP fallback for pools.
 * The helpers lay a RecyclerView out on a tall fixed canvas so every row exists as a child, read
 * each row's first text and price line, and tap a row to capture the next started intent, which
 * start then opens. StockPools.closedDays is cleared after every test because the fallback test
 * fills it.
 */
package com.talnotec.quotes.ui.market

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talnotec.quotes.MainActivity
import com.talnotec.quotes.R
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PoolWebSocketClient
import com.talnotec.quotes.data.StockItem
import com.talnotec.quotes.ui.profile.signedInUser
import com.talnotec.quotes.ui.profile.waitFor
import com.talnotec.quotes.ui.profile.waitForToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Accounts
import standin.Market
import standin.MarketListRoutes
import standin.PoolSocket
import standin.StandinServer
import standin.StockPools
import java.time.LocalDate
import java.util.Locale

/** The 行情 tab: the board behind the VIP gate, global indices, the category tree, rankings and stock pools. */
@RunWith(RobolectricTestRunner::class)
class MarketTabTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandinServer.start()
    }

    @After
    fun tearDown() = StockPools.closedDays.clear()

    /**
     * Builds whichever activity class the intent's component names, so the intent from a tapped
     * row can be opened without knowing its class in advance.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * A height of 100_000 pixels lets every row of these lists become a child view. Any row below
     * that height would be missing from rows and tap.
     */
    private fun list(root: View): RecyclerView = root.findViewById<RecyclerView>(R.id.recycler).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 100_000)
    }

    /** Each row's first text (line, title or stock name) and, for stock rows, the price line. */
    private fun rows(root: View): List<Pair<String, String>> = list(root).let { recycler ->
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.map { row ->
            val first = listOf(R.id.text, R.id.title, R.id.name, R.id.index_name).firstNotNullOf { row.findViewById<TextView>(it) }
            // The second value comes from code, or from index_latest on index rows. A row with
            // neither view yields the string "null".
            first.text.toString() to (row.findViewById<TextView?>(R.id.code) ?: row.findViewById<TextView?>(R.id.index_latest))?.text.toString()
        }
    }

    private fun names(activity: Activity) = rows(activity.window.decorView).map { it.first }

    /** Waits until the list shows [expected] titles (rows of a list may be "name  code"). */
    private fun waitForRows(activity: Activity, expected: List<String>) =
        waitFor("rows $expected, shown ${names(activity)}") { names(activity).map { it.substringBefore("  ") } == expected }

    /**
     * Returns null when the click starts nothing; tests use this to assert that a row opens no
     * screen.
     */
    private fun tap(activity: Activity, index: Int): Intent? {
        list(activity.window.decorView).getChildAt(index).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    private fun price(value: Double) = String.format(Locale.US, "%.2f", value)

    /**
     * The loop measures and lays out the whole window at 1920×1920 on every check. It stops once a
     * recycler exists inside the pager.
     */
    private fun boardOf(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_market
        val screen = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        waitFor("the board") {
            main.window.decorView.apply { measure(screen, screen); layout(0, 0, 1920, 1920) }
            main.findViewById<View>(R.id.pager)?.findViewById<View>(R.id.recycler) != null
        }
        return main.findViewById(R.id.pager)
    }

    /**
     * The row is found by exact first text. If nothing matches, indexOfFirst gives -1, getChildAt
     * returns null and the click throws.
     */
    private fun tapBoard(main: MainActivity, board: View, title: String): Intent? {
        list(board).getChildAt(rows(board).indexOfFirst { it.first == title }).performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun plainUserIsRefusedOnTheBoard() {
        signedInUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // For a plain user the tap starts nothing; instead the latest dialog names the row and
        // asks for membership.
        assertNull(tapBoard(main, boardOf(main), "全球指数"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("全球指数 仅限VIP会员使用，请先开通会员。", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun boardRowsOpenTheirScreens() {
        vipUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val board = boardOf(main)
        val screens = mapOf(
            "全球指数" to GlobalIndexActivity::class, "行业分类" to IndexIndustryCategoryActivity::class,
            "基金与ETF" to FundEtfActivity::class, "市场数据" to MarketDataCenterActivity::class,
            "龙虎榜" to DragonTigerListActivity::class, "异动股票" to AbnormalStockCategoryActivity::class,
            "量化选股" to QuantAccessEntryActivity::class, "量化精选" to QuantPickHubActivity::class,
            "云端选股" to ServerQuantPickActivity::class, "策略选股" to StrategyPickCategoryActivity::class,
            "消息中心" to MessageCenterActivity::class,
        )
        // Each titled row must start exactly the mapped activity; the title serves as the
        // assertion message so a failure shows which row broke.
        screens.forEach { (title, screen) -> assertEquals(title, screen.java.name, tapBoard(main, board, title)!!.component!!.className) }
        val markets = listOf("沪深榜单" to "hs", "京市榜单" to "bj", "港股榜单" to "hk", "美股榜单" to "us", "基金榜单" to "fund", "汇率榜单" to "forex")
        markets.forEach { (title, market) ->
            val categories = start(tapBoard(main, board, title)!!)
            // Only the hs market adds a 新股榜 category. In every market the first category passes
            // that market's code as the "market" extra.
            assertEquals(if (market == "hs") listOf("涨幅榜", "跌幅榜", "新股榜") else listOf("涨幅榜", "跌幅榜"), names(categories))
            assertEquals(market, tap(categories, 0)!!.getStringExtra("market"))
        }
        // Every pool row opens StockListActivity, passing its own title and the pool key.
        listOf("涨停榜" to "ztgc", "跌停榜" to "dtgc", "强势榜" to "qsgc", "次新榜" to "cxgc", "炸板榜" to "zbgc").forEach { (title, key) ->
            val pool = tapBoard(main, board, title)!!
            assertEquals(StockListActivity::class.java.name, pool.component!!.className)
            assertEquals(title to key, pool.getStringExtra("title") to pool.getStringExtra("pool_key"))
        }
        assertEquals("market_breadth", tapBoard(main, board, "市场热点")!!.getStringExtra(IntradayStatsDetailActivity.EXTRA_ENTRY_KEY))
        listOf("备选池选股" to StrategyPushPoolActivity.POOL_CANDIDATE, "量化古驰" to StrategyPushPoolActivity.POOL_QUANT).forEach { (title, type) ->
            assertEquals(type, tapBoard(main, board, title)!!.getStringExtra(StrategyPushPoolActivity.EXTRA_POOL_TYPE))
        }
    }

    @Test
    fun globalIndicesBySectionWithMainlandRowsOpeningTheDetail() {
        vipUser()
        val screen = start(Intent(app, GlobalIndexActivity::class.java))
        waitForRows(screen, listOf("上证指数", "深证成指", "创业板指", "恒生指数", "道琼斯", "纳斯达克"))
        val dow = Market.quote("DJI.us")!!
        // Row 4 is 道琼斯 and its price line is the close to two decimals. The change percent is
        // coloured colorUp only when the change is positive, so a zero change counts as down.
        assertEquals(price(dow.close), rows(screen.window.decorView)[4].second)
        val change = list(screen.window.decorView).getChildAt(4).findViewById<TextView>(R.id.index_change_percent)
        val rising = if (dow.changePct > 0) R.color.colorUp else R.color.colorDown
        assertEquals(ContextCompat.getColor(app, rising), change.currentTextColor)

        // Section 3 is expected to list the US indices, and tapping its first row starts nothing.
        screen.findViewById<android.view.ViewGroup>(R.id.section_container).getChildAt(3).performClick()
        waitForRows(screen, listOf("道琼斯", "纳斯达克", "标普500"))
        assertEquals(price(Market.quote("SPX.us")!!.close), rows(screen.window.decorView)[2].second)
        assertNull("a US index opens nothing", tap(screen, 0))

        // Section 1 is the mainland list, ending with 北证50. The row at index 7 opens the stock
        // detail as an index, with the code upper-cased to 899050.BJ.
        screen.findViewById<android.view.ViewGroup>(R.id.section_container).getChildAt(1).performClick()
        waitFor("mainland") { names(screen).lastOrNull() == "北证50" }
        val detail = tap(screen, 7)!!
        assertEquals(StockDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(listOf("899050.BJ", "index"), listOf(detail.getStringExtra("code"), detail.getStringExtra("subject_type")))
    }

    @Test
    fun categoryTreeLeadsToMembersAndMainIndices() {
        vipUser()
        val home = start(IndexIndustryCategoryActivity.homeIntent(app))
        waitForRows(home, listOf("沪深主要指数", "A股", "行业", "基金"))

        // Row 2 of the home list is 行业, which leads to the industry and concept boards.
        val boards = start(tap(home, 2)!!)
        waitForRows(boards, listOf("行业板块", "概念板块"))
        val concepts = start(tap(boards, 1)!!)
        // Expected concepts are the distinct concepts of all sh, sz and bj stocks, sorted.
        val conceptNames = Market.securities.filter { it.kind == "stock" && it.market in setOf("sh", "sz", "bj") }.flatMap { it.concepts }.distinct().sorted()
        waitForRows(concepts, conceptNames)
        val members = tap(concepts, conceptNames.indexOf("白酒"))!!
        assertEquals("白酒", members.getStringExtra("title"))
        val memberList = start(members)
        // Members are ordered by today's change percent, highest first, so the expected order
        // depends on the current quotes for the two codes.
        val liquor = listOf("600519.sh", "000858.sz").sortedByDescending { Market.quote(it)!!.changePct }
        waitFor("member prices") { rows(memberList.window.decorView).map { it.second } == liquor.map { price(Market.quote(it)!!.close) } }
        assertEquals(liquor.map { Market.find(it)!!.name }, names(memberList).map { it.substringBefore("  ") })

        val indices = start(tap(home, 0)!!)
        val mainIndices = Market.securities.filter { it.kind == "index" && it.market in setOf("sh", "sz", "bj") }
        waitFor("index prices") { rows(indices.window.decorView).map { it.second } == mainIndices.map { price(Market.quote(it.code)!!.close) } }
        assertEquals("上证指数  000001", names(indices).first()) // StockAdapter keeps its blank suffix literals
        val detail = tap(indices, 0)!!
        assertEquals(listOf("000001.SH", "index"), listOf(detail.getStringExtra("code"), detail.getStringExtra("subject_type")))
    }

    @Test
    fun rankingsOfAMarketAndTheNewListings() {
        vipUser()
        val categories = start(EastmoneyRankingCategoryActivity.intent(app, "hk", "港股榜单"))
        // Category 1 is the falling list, so the hk stocks are expected in ascending order of
        // change percent.
        val falling = tap(categories, 1)!!
        assertEquals(listOf("港股跌幅榜", "down"), listOf(falling.getStringExtra("title"), falling.getStringExtra("ranking_key")))
        val ranked = start(falling)
        val hk = Market.stocks("hk").sortedBy { Market.quote(it.code)!!.changePct }
        waitForRows(ranked, hk.map { it.name })
        assertEquals(hk.map { price(Market.quote(it.code)!!.close) }, rows(ranked.window.decorView).map { it.second })
        assertEquals("00700.hk", tap(ranked, hk.indexOfFirst { it.name == "腾讯控股" })!!.getStringExtra("code"))

        // Among the hs categories, index 2 is 新股榜, whose rows follow
        // MarketListRoutes.newListings() order.
        val newStocks = start(tap(start(EastmoneyRankingCategoryActivity.intent(app, "hs", "沪深榜单")), 2)!!)
        waitForRows(newStocks, MarketListRoutes.newListings().map { it.name })
    }

    @Test
    fun forexRankingListsThePairsStrongestFirstAndOpensTheDetail() {
        vipUser()
        val ranked = start(tap(start(EastmoneyRankingCategoryActivity.intent(app, "forex", "汇率榜单")), 0)!!)
        val pairs = Market.securities.filter { it.kind == "forex" }.sortedByDescending { Market.quote(it.code)!!.changePct }
        waitForRows(ranked, pairs.map { it.name })
        assertEquals(pairs.map { price(Market.quote(it.code)!!.close) }, rows(ranked.window.decorView).map { it.second })
        val detail = start(tap(ranked, 0)!!)
        // An empty quote_status is taken to mean the header has loaded. The price is then compared
        // with Double.toString of the close, not with two decimals.
        waitFor("quote header") { detail.findViewById<TextView>(R.id.quote_status).text.isEmpty() }
        assertEquals(Market.quote(pairs[0].code)!!.close.toString(), detail.findViewById<TextView>(R.id.quote_price).text.toString())
    }

    @Test
    fun realtimePoolComesOverTheSocketWithQuotesAndOpensTheDetail() {
        vipUser()
        // The forced rise is undone in finally so that later tests do not inherit it.
        Market.forceRises("600519.sh", 1, 6.0)
        try {
            realtimePoolOpensTheDetail()
        } finally {
            Market.forceRises("600519.sh", 0, 0.0)
        }
    }

    private fun realtimePoolOpensTheDetail() {
        val pool = StockPools.pool("qsgc", Market.tradingDay())!!
        assertTrue(pool.isNotEmpty())
        val screen = start(Intent(app, StockListActivity::class.java).putExtra("title", "强势榜").putExtra("pool_key", "qsgc"))
        // Each pool item's dm and jys are joined and looked up with Market.find to get the code
        // used for quotes.
        val codes = pool.map { Market.find(it.getString("dm") + "." + it.getString("jys"))!!.code }
        waitFor("quoted pool") { rows(screen.window.decorView).map { it.second } == codes.map { price(Market.quote(it)!!.close) } }
        assertEquals(pool.map { it.getString("mc") }, names(screen).map { it.substringBefore("  ") })
        // Rows the quotes updated in place are described as a fresh bind of the same rows describes them.
        val described = shownRows(screen)
        list(screen.window.decorView).adapter!!.notifyDataSetChanged()
        assertEquals(described, shownRows(screen))
        val detail = tap(screen, 0)!!
        assertEquals(listOf(codes.first(), "stock"), listOf(detail.getStringExtra("code"), detail.getStringExtra("subject_type")))
    }

    @Test
    fun realtimePoolClientClosedAtOnceClosesItsSocketOnceMade() {
        val userId = Accounts.user(vipUser())!!.id
        val client = PoolWebSocketClient(app, LoginStore.getToken(app), "qsgc", object : PoolWebSocketClient.Callback {
            override fun onSnapshot(items: List<StockItem>) = Unit
            override fun onError(message: String) = Unit
        })
        client.start()
        client.close()
        // The wait ends only when exactly one socket was opened for this user and none is still
        // open for them, even though close was called right after start.
        waitFor("the socket opened and closed") { PoolSocket.sockets.openedBy(userId) == 1 && PoolSocket.sockets.openFor(userId) == 0 }
    }

    @Test
    fun poolFallsBackToEarlierDatesAndGivesUpAfterSixteen() {
        LoginStore.clearSession(app) // no token: the pool is read by date over HTTP
        // Sixteen dates: today and the fifteen days before it.
        val days = generateSequence(LocalDate.now()) { it.minusDays(1) }.take(16).toList()
        // The first two weekdays among them (dayOfWeek values 1 to 5) are closed. The expected
        // pool is the first non-empty one found walking back from today.
        StockPools.closedDays += days.filter { it.dayOfWeek.value <= 5 }.take(2)
        val expected = days.asSequence().map { StockPools.pool("qsgc", it)!! }.firstOrNull { it.isNotEmpty() }.orEmpty()
        val screen = start(Intent(app, StockListActivity::class.java).putExtra("title", "强势榜").putExtra("pool_key", "qsgc"))
        waitForRows(screen, expected.map { it.getString("mc") })

        // With all sixteen days closed, nothing is found, and the screen gives up with a toast
        // instead of listing rows.
        StockPools.closedDays += days
        start(Intent(app, StockListActivity::class.java).putExtra("title", "强势榜").putExtra("pool_key", "qsgc"))
        waitForToast("近15天暂无股池数据")
    }
}
