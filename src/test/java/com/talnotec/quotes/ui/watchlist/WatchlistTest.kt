/*
 * Robolectric tests of the watchlist tab in MainActivity and its search, category-create and
 * category-manage screens, run against StandinServer. Setup is done server-side through
 * WatchlistRoutes and Accounts, and Market supplies the expected prices. Rows are read from the
 * RecyclerView after a forced measure and layout. The long-press menu is driven by list position
 * and checked by label. Later tests use delays on item answers (itemAnswerDelayMs) to check that
 * replies arriving after a screen is paused or destroyed are dropped, and that polling ends with
 * the view.
 */
package com.talnotec.quotes.ui.watchlist

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.MainActivity
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.MarketSymbolRepository
import com.talnotec.quotes.data.QuoteSpeedStore
import com.talnotec.quotes.data.SearchHistoryStore
import com.talnotec.quotes.data.SearchStock
import com.talnotec.quotes.data.WatchMonitorStore
import com.talnotec.quotes.data.WatchQuoteStreamClient
import com.talnotec.quotes.data.WatchRealtimeQuote
import com.talnotec.quotes.ui.market.HistoricalStatsActivity
import com.talnotec.quotes.ui.market.StockDetailActivity
import com.talnotec.quotes.ui.profile.LoginActivity
import com.talnotec.quotes.ui.profile.signedInUser
import com.talnotec.quotes.ui.profile.waitFor
import com.talnotec.quotes.ui.profile.waitForToast
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import standin.Accounts
import standin.Market
import standin.QuoteStreamSocket
import standin.StandinServer
import standin.WatchlistRoutes
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** The 自选 tab: categories and items, quotes, search and add, the long-press menu, categories. */
@RunWith(RobolectricTestRunner::class)
class WatchlistTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandinServer.start()
        // Keeps ApiClient's in-memory code table in step with the local store at the start of each
        // test; the storeCodeTable calls below change only the store.
        ApiClient.reloadStandardCodeTableFromLocalStore(app)
    }

    @After
    fun tearDown() = Market.forceRises("603259.sh", 0, 0.0)

    /** Writes a code table into the local store as the push socket's 006 frame does. */
    private fun storeCodeTable(vararg entries: String) = MarketSymbolRepository.applyPush(
        app, JSONObject().put("type", "full").put("data", JSONObject().put("stockHS", JSONArray(entries.map {
            // Each entry is "code name market", e.g. "00700 腾讯控股 hk" becomes dm 00700, mc 腾讯控股,
            // jys hk; fewer than three space-separated parts throws here.
            val (code, name, market) = it.split(' ')
            JSONObject().put("dm", code).put("mc", name).put("jys", market)
        })))
    )

    private fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        // Without a window the RecyclerView lays out no children, so it is measured and laid out
        // at 1080×6000 by hand. Only laid-out rows are counted, and 6000 px covers the short lists
        // used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun column(activity: Activity, id: Int) = rows(activity).map { it.text(id) }
    private fun token() = LoginStore.getToken(app)
    /**
     * Formats the close to two places, as the price column shows it.
     */
    private fun price(code: String) = String.format(Locale.ROOT, "%.2f", Market.quote(code)!!.close)

    /** Long-presses row [index] and picks [option] of the menu, checking its label. */
    private fun longPress(main: Activity, index: Int, option: Int, label: String) {
        rows(main)[index].performLongClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(label, list.adapter.getItem(option))
        // Clicks the item at the option's position in the dialog's list.
        list.performItemClick(null, option, 0)
    }

    @Test
    fun tabShowsSamplesLoggedOutThenServerCategoriesAndResolvedItems() {
        var main = openMain()
        // Logged out, the tab shows three sample stocks with "--" prices and a toast.
        waitFor("samples") { column(main, R.id.tv_name) == listOf("贵州茅台", "平安银行", "宁德时代") }
        waitForToast("当前未登录，显示本地示例自选股")
        assertEquals(listOf("--", "--", "--"), column(main, R.id.tv_price))

        val phone = signedInUser()
        // With this table entry, the bare code "00700" resolves to "00700.hk" with the 港股 tag.
        storeCodeTable("00700 腾讯控股 hk")
        ApiClient.createWatchCategoryV1(token(), "科技")
        // A newly created category is the last in the server's list.
        val tech = WatchlistRoutes.watchlist(phone).categories.last().id
        WatchlistRoutes.addItem(phone, "600519.sh", "贵州茅台")
        WatchlistRoutes.addItem(phone, "00700", "腾讯控股")
        // The bare code 000001 saved as 上证指数 is expected back as "000001.sh" with the 指数 tag.
        WatchlistRoutes.addItem(phone, "000001", "上证指数")
        // This item sits in 科技, so it is absent from the default tab and is the only item once
        // that tab is checked.
        WatchlistRoutes.addItem(phone, "300750.sz", "宁德时代", tech)
        main = openMain()
        waitFor("server items") { column(main, R.id.tv_code) == listOf("600519.sh", "00700.hk", "000001.sh") }
        assertEquals(listOf("A股", "港股", "指数"), column(main, R.id.tv_market_tag))
        val tabs = main.findViewById<RadioGroup>(R.id.category_group)
        assertEquals(listOf("默认分类", "科技"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as RadioButton).text.toString() })
        assertTrue("the selected tab stays checked after reloads", (tabs.getChildAt(0) as RadioButton).isChecked)
        (tabs.getChildAt(1) as RadioButton).isChecked = true
        waitFor("category items") { column(main, R.id.tv_name) == listOf("宁德时代") }
    }

    @Test
    fun pollingShowsBackendAndTencentQuotesWithLimitUpTags() {
        // Turns off fast mode, so quotes come from polling rather than the stream socket.
        QuoteSpeedStore.setFastQuoteEnabled(app, false)
        // Forces a rise on 603259.sh so that it gets the board tags checked below; tearDown undoes
        // it.
        Market.forceRises("603259.sh", 2, 10.0)
        val phone = signedInUser()
        WatchlistRoutes.addItem(phone, "603259.sh", "药明康德")
        WatchlistRoutes.addItem(phone, "000001.sh", "上证指数")
        val main = openMain()
        // Today's bar counts as today's board; on a weekend the stats end on Friday and today adds one.
        val tradingToday = Market.tradingDay() == LocalDate.now()
        // On a non-trading day the expected streak is one longer: 3连板 and 3天3板 instead of 2连板 and
        // 3天2板.
        val tags = if (tradingToday) listOf("2连板", "3天2板") else listOf("3连板", "3天3板")
        waitFor("quotes and tags") { rows(main).firstOrNull()?.let { listOf(it.text(R.id.tv_board_stat), it.text(R.id.tv_board_stat_sub)) } == tags }
        assertEquals(listOf(price("603259.sh"), price("000001.sh")), column(main, R.id.tv_price))
        val up = rows(main)[0]
        // A rise shows a leading plus and two decimals, e.g. 1.234 gives "+1.23%".
        assertEquals("+%.2f%%".format(Locale.ROOT, Market.round2(Market.quote("603259.sh")!!.changePct)), up.text(R.id.tv_pct))
        assertEquals("rising price in red", ContextCompat.getColor(app, R.color.colorUp), up.findViewById<TextView>(R.id.tv_price).currentTextColor)
        // The index row gets no board tag.
        assertEquals("", rows(main)[1].text(R.id.tv_board_stat))
    }

    @Test
    fun fastModeSubscribesStockAndIndexOnTheStreamAndParsesBothFrames() {
        val phone = signedInUser()
        WatchlistRoutes.addItem(phone, "600519.sh", "贵州茅台")
        WatchlistRoutes.addItem(phone, "000001.sh", "上证指数")
        val main = openMain()
        val userId = Accounts.user(phone)!!.id
        // Subscriptions are filtered by this user, since other sockets may also subscribe; the set
        // ignores order.
        waitFor("subscription") { QuoteStreamSocket.subscriptions.count { it.optInt("userId") == userId } >= 2 }
        assertEquals(setOf("sh stock 600519", "sh index 000001"), QuoteStreamSocket.subscriptions.filter { it.optInt("userId") == userId }
            .map { "${it.optString("market")} ${it.optString("type")} ${it.optString("code")}" }.toSet())
        waitFor("quotes") { column(main, R.id.tv_price) == listOf(price("600519.sh"), price("000001.sh")) }

        val streamed = HashMap<String, WatchRealtimeQuote>()
        // A second client on the same token, collecting every quote it parses into the map.
        val client = WatchQuoteStreamClient(app, token(), listOf("600519.sh", "000001.sh"), object : WatchQuoteStreamClient.Callback {
            override fun onQuotes(quotes: Map<String, WatchRealtimeQuote>) { streamed.putAll(quotes) }
            override fun onError(message: String) = Unit
        })
        client.start()
        waitFor("005 and 007 frames") { streamed.keys == setOf("600519.sh", "000001.sh") }
        client.close()
        // The 0.006 tolerance allows for the streamed percentage being rounded to two places.
        assertEquals(Market.quote("000001.sh")!!.changePct, streamed.getValue("000001.sh").changePercent, 0.006)

        // Closed before its setup made the socket: the socket is closed once made; the screen's own stays.
        val opened = QuoteStreamSocket.sockets.openedBy(userId)
        val late = WatchQuoteStreamClient(app, token(), listOf("600519.sh"), object : WatchQuoteStreamClient.Callback {
            override fun onQuotes(quotes: Map<String, WatchRealtimeQuote>) = Unit
            override fun onError(message: String) = Unit
        })
        late.start()
        late.close()
        // The late client still opens exactly one more socket, and it is closed once made, leaving
        // only the screen's socket open.
        waitFor("the late socket closed") { QuoteStreamSocket.sockets.openedBy(userId) == opened + 1 && QuoteStreamSocket.sockets.openFor(userId) == 1 }
    }

    @Test
    fun searchAddsStockThatComesToTheTopAndRowOpensDetail() {
        // Two entries share 000001 on different exchanges, but the query "贵州" matches only 600519.
        storeCodeTable("600519 贵州茅台 sh", "000001 平安银行 sz", "000001 上证指数 sh")
        val phone = signedInUser()
        WatchlistRoutes.addItem(phone, "000001.sz", "平安银行")
        val main = openMain()
        waitFor("list") { column(main, R.id.tv_name) == listOf("平安银行") }
        main.findViewById<View>(R.id.header_search).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(WatchSearchActivity::class.java, request).setup().get()
        search.findViewById<SearchView>(R.id.search_view).setQuery("贵州", false)
        // Advances 400 ms so a search posted after the query change gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor("results") { column(search, R.id.stock_title) == listOf("贵州茅台") }
        assertEquals(listOf("600519.sh"), column(search, R.id.stock_subtitle))
        // The shown result is already in search history before any row is tapped.
        assertEquals(listOf("贵州茅台"), SearchHistoryStore.load(app).map { it.name })

        rows(search)[0].performClick()
        val detail = shadowOf(search).nextStartedActivity
        assertEquals(StockDetailActivity::class.java.name, detail.component?.className)
        assertEquals(listOf("600519.sh", "stock"), listOf(detail.getStringExtra("code"), detail.getStringExtra("subject_type")))

        rows(search)[0].findViewById<MaterialButton>(R.id.add_btn).performClick()
        waitFor("added") { search.isFinishing }
        val result = shadowOf(search).resultIntent
        assertEquals("600519.sh", result.getStringExtra(WatchSearchActivity.EXTRA_ADDED_CODE))
        assertEquals(listOf("000001.sz", "600519.sh"), WatchlistRoutes.watchlist(phone).items.map { it.stockCode })
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        waitFor("added on top") { column(main, R.id.tv_name) == listOf("贵州茅台", "平安银行") }
    }

    @Test
    fun staleSearchReplyIsDropped() {
        storeCodeTable("600519 贵州茅台 sh")
        SearchHistoryStore.save(app, SearchStock("000001.sz", "平安银行"))
        val search = Robolectric.buildActivity(WatchSearchActivity::class.java).setup().get()
        val view = search.findViewById<SearchView>(R.id.search_view)
        // Submits one query, then clears it 300 ms later while its reply may still be pending. The
        // late reply must not replace the history list.
        view.setQuery("600519", true)
        Thread.sleep(300)
        view.setQuery("", false)
        // Idles the main looper ten times with short sleeps so any reply from a background thread
        // has time to post.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        assertEquals(listOf("平安银行"), column(search, R.id.stock_title))
        assertEquals("搜索历史列表", search.findViewById<RecyclerView>(R.id.recycler).contentDescription)
    }

    @Test
    fun longPressMenuMovesDeletesAndOpensMonitorScreens() {
        val phone = signedInUser()
        ApiClient.createWatchCategoryV1(token(), "科技")
        listOf("600519.sh" to "贵州茅台", "000858.sz" to "五粮液", "300750.sz" to "宁德时代").forEach { WatchlistRoutes.addItem(phone, it.first, it.second) }
        val main = openMain()
        waitFor("list") { column(main, R.id.tv_name).size == 3 }
        // Menu positions used here: 0 自动播报 or 停止播报, 1 预警监控, 2 移动到分类, 3 删除, 4 置顶, 7 向下移动, 8 历史均线.
        longPress(main, 2, 4, "置顶")
        waitFor("top") { column(main, R.id.tv_name) == listOf("宁德时代", "贵州茅台", "五粮液") }
        longPress(main, 0, 7, "向下移动")
        waitFor("down") { column(main, R.id.tv_name) == listOf("贵州茅台", "宁德时代", "五粮液") }
        longPress(main, 0, 3, "删除")
        waitFor("deleted") { column(main, R.id.tv_name) == listOf("宁德时代", "五粮液") }
        longPress(main, 1, 2, "移动到分类")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        waitForToast("已移动到 科技")
        val items = WatchlistRoutes.watchlist(phone).items.sortedBy { it.order }
        // The moved item keeps its order and changes only its category.
        assertEquals(listOf("300750.sz", "000858.sz"), items.map { it.stockCode })
        assertEquals(WatchlistRoutes.watchlist(phone).categories.last().id, items.last().categoryId)

        longPress(main, 0, 1, "预警监控")
        assertEquals(AlertMonitorActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
        longPress(main, 0, 8, "历史均线")
        val history = shadowOf(main).nextStartedActivity
        assertEquals(HistoricalStatsActivity::class.java.name, history.component?.className)
        assertEquals("300750.sz", history.getStringExtra("extra_stock_code"))
        longPress(main, 0, 0, "自动播报")
        assertEquals(AutoBroadcastActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
        // With broadcasting marked as running, position 0 of the menu reads 停止播报 and stops it.
        WatchMonitorStore.setAutoBroadcastRunning(app, true)
        longPress(main, 0, 0, "停止播报")
        assertFalse(WatchMonitorStore.isAutoBroadcastRunning(app))
        waitForToast("自动播报已停止")
    }

    @Test
    fun categoriesAreCreatedRenamedAndDeleted() {
        val phone = signedInUser()
        val main = openMain()
        main.findViewById<View>(R.id.header_create).performClick()
        val createIntent = shadowOf(main).nextStartedActivityForResult.intent
        val create = Robolectric.buildActivity(WatchCategoryCreateActivity::class.java, createIntent).setup().get()
        create.findViewById<TextInputEditText>(R.id.category_name).setText("科技")
        create.findViewById<MaterialButton>(R.id.confirm_btn).performClick()
        waitFor("created") { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        // A null result intent still makes the tab reload its categories.
        shadowOf(main).receiveResult(createIntent, Activity.RESULT_OK, null)
        val tabs = main.findViewById<RadioGroup>(R.id.category_group)
        waitFor("new tab") { tabs.childCount == 2 && (tabs.getChildAt(1) as RadioButton).text == "科技" }

        main.findViewById<View>(R.id.header_manage).performClick()
        val manage = Robolectric.buildActivity(WatchCategoryManageActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val container = manage.findViewById<LinearLayout>(R.id.container)
        // Only user-created categories are listed: one row while two tabs exist, and the empty
        // text shows once 科技 is gone though 默认分类 remains.
        waitFor("manage rows") { container.childCount == 1 }
        container.getChildAt(0).findViewById<MaterialButton>(R.id.edit_btn).performClick()
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        (rename.findViewById<View>(androidx.appcompat.R.id.custom) as? android.view.ViewGroup)?.getChildAt(0).let { it as EditText }.setText("成长")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("renamed") { container.childCount == 1 && container.getChildAt(0).text(R.id.name_text) == "成长" }
        assertEquals("成长", WatchlistRoutes.watchlist(phone).categories.last().name)
        container.getChildAt(0).findViewById<MaterialButton>(R.id.delete_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { manage.findViewById<View>(R.id.empty_text).visibility == View.VISIBLE }
        assertEquals(listOf("默认分类"), WatchlistRoutes.watchlist(phone).categories.map { it.name })
        assertEquals(Activity.RESULT_OK, shadowOf(manage).resultCode)
    }

    @Test
    fun codeUnknownToTheTableTriggersOneRefresh() {
        val phone = signedInUser()
        storeCodeTable("600519 贵州茅台 sh")
        ApiClient.reloadStandardCodeTableFromLocalStore(app)
        storeCodeTable("600519 贵州茅台 sh", "00700 腾讯控股 hk")
        WatchlistRoutes.addItem(phone, "00700", "腾讯控股")
        WatchlistRoutes.addItem(phone, "601888", "中国中免")
        val main = openMain()
        waitFor("resolved after the refresh") { column(main, R.id.tv_code).firstOrNull() == "00700.hk" }
        // Gives any extra reloads time to happen before counting, so a refresh loop would show up
        // as more than 3.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        // itemListings counts this user's item-list requests on the server.
        assertEquals("two loads on start and one after the refresh", 3, WatchlistRoutes.itemListings[phone])
    }

    @Test
    fun leavingWhileALoadOrADeleteRunsDropsTheReply() {
        val errors = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from every thread, so a crash on a worker thread fails the
        // test; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        try {
            val phone = signedInUser()
            WatchlistRoutes.addItem(phone, "600519.sh", "贵州茅台")
            WatchlistRoutes.addItem(phone, "000858.sz", "五粮液")
            // Item answers are held 1.5 s, so they arrive after the screens below are destroyed.
            WatchlistRoutes.itemAnswerDelayMs = 1500
            // This screen is destroyed while its first load is still pending.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor("list") { column(screen.get(), R.id.tv_name).size == 2 }
            longPress(screen.get(), 0, 3, "删除")
            // Destroyed right after the delete is sent; the server still deletes, and the late
            // reply must be dropped without errors.
            screen.pause().stop().destroy()
            waitFor("deleted") { WatchlistRoutes.watchlist(phone).items.size == 1 }
            // Longer than the 1.5 s delay, so every late reply has landed before the errors are
            // checked.
            Thread.sleep(2000)
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            WatchlistRoutes.itemAnswerDelayMs = 0
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun pollingStartedByALoadWhilePausedEndsWithTheView() {
        QuoteSpeedStore.setFastQuoteEnabled(app, false)
        val phone = signedInUser()
        WatchlistRoutes.addItem(phone, "600519.sh", "贵州茅台")
        WatchlistRoutes.itemAnswerDelayMs = 1500
        val screen = try {
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().also {
                // The delayed list arrives while the screen is paused and is still drawn.
                waitFor("list loaded while paused") { column(it.get(), R.id.tv_name) == listOf("贵州茅台") }
            }
        } finally {
            // Reset in finally, so a failed wait cannot slow later tests.
            WatchlistRoutes.itemAnswerDelayMs = 0
        }
        screen.stop().destroy()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(30))
        // After 30 s of looper time, nothing may remain scheduled, i.e. no quote polling outlives
        // the destroyed view.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun expiredTokenForcesReLoginEvenWhenTheSnapshotIsShown() {
        QuoteSpeedStore.setFastQuoteEnabled(app, false)
        val phone = signedInUser()
        WatchlistRoutes.addItem(phone, "600519.sh", "贵州茅台")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("snapshot") { column(first.get(), R.id.tv_name) == listOf("贵州茅台") }
        first.pause().stop().destroy()
        // Expires the token only after a first screen has shown the list, so a saved snapshot
        // exists.
        Accounts.expireToken(token())
        val main = openMain()
        waitForToast("登录状态已失效，请重新登录")
        // The snapshot is still shown, yet the login screen is started and the stored session is
        // cleared.
        assertEquals(listOf("贵州茅台"), column(main, R.id.tv_name))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertFalse(LoginStore.isLoggedIn(app))
    }
}
