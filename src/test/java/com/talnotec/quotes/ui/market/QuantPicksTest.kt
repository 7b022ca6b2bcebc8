/*
 * Exercises the quant stock-picking screens under Robolectric against StandinServer, each test
 * signing in a VIP user first. Screens are chained by launching the intent the previous screen
 * started. The tests poll with waitFor until asynchronous loads land, then compare rows with
 * values recomputed from Market. The list helpers force a layout so RecyclerView children exist,
 * then read each child's title and subtitle into a ListRow. One test arms
 * QuantRoutes.lateStrategies and clears it in finally. The last test covers the login redirect for
 * a blank token and the forced re-login for an expired one.
 */
package com.talnotec.quotes.ui.market

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.ui.common.CommonTextActivity
import com.talnotec.quotes.ui.profile.LoginActivity
import com.talnotec.quotes.ui.profile.signedInUser
import com.talnotec.quotes.ui.profile.waitFor
import com.talnotec.quotes.ui.profile.waitForToast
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.Accounts
import standin.Market
import standin.QuantRoutes
import standin.StandinServer

/** 量化选股: fixed picks, the manual screener with templates, the quant results and the server's picks, behind the VIP gate. */
@RunWith(RobolectricTestRunner::class)
class QuantPicksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandinServer.start()
    }

    /**
     * Builds whichever activity the intent's component names, so captured intents launch without a
     * compile-time class; an intent without an explicit component fails at the !!.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * extra_mode is put only when a mode is given, so the screen sees the extra missing rather
     * than empty.
     */
    private fun open(type: Class<out Activity>, mode: String? = null): Activity =
        start(Intent(app, type).apply { if (mode != null) putExtra("extra_mode", mode) })

    /**
     * Each call takes the next started intent off the shadow's queue, so two calls return two
     * successive starts.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Measuring and laying out by hand at 1080 by 100,000 pixels lets the RecyclerView create
     * children for every row that fits that height, so childCount covers the list and not one
     * screenful.
     */
    private fun list(activity: Activity, id: Int): RecyclerView = activity.findViewById<RecyclerView>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 100_000)
    }

    /**
     * Each item view must hold R.id.title and R.id.subtitle TextViews, otherwise findViewById
     * returns null and reading text throws.
     */
    private fun rows(activity: Activity, id: Int = R.id.recycler): List<ListRow> = list(activity, id).let { recycler ->
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .map { ListRow(it.findViewById<TextView>(R.id.title).text.toString(), it.findViewById<TextView>(R.id.subtitle).text.toString()) }
    }

    /**
     * Lays the list out again first, so the index refers to the current children.
     */
    private fun clickRow(activity: Activity, index: Int, id: Int = R.id.recycler) = list(activity, id).getChildAt(index).performClick()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The A-share stocks' names and quant symbols with their latest bar, as the stand-in market has them. */
    private fun aShares() = Market.stocks().filter { it.market in setOf("sh", "sz", "bj") }
        .map { Triple(it.name, "${it.digits}.${it.market.uppercase()}", Market.quote(it.code)!!) }

    @Test
    fun fixedPicksShowCountsEmotionAndHitsAndOpenTheQuantDetail() {
        vipUser()
        val entry = open(QuantAccessEntryActivity::class.java)
        entry.findViewById<View>(R.id.fixed_entry_card).performClick()
        val screen = start(next(entry))
        // 炸板回封 is the strategy shown on open; the wait ends when its status line appears.
        waitFor("burst rebound hits") { text(screen, R.id.status_text).startsWith("当前策略 炸板回封") }
        val hits = rows(screen)
        assertTrue(hits.isNotEmpty())
        // The status line and the card's chip carry the same count; seven rows give "当前策略 炸板回封 ·
        // 命中 7" and a chip of "7".
        assertEquals("当前策略 炸板回封 · 命中 ${hits.size}", text(screen, R.id.status_text))
        assertEquals("${hits.size}", text(screen, R.id.chip_burst_rebound))
        assertTrue(text(screen, R.id.emotion_text).startsWith("情绪分 "))
        assertTrue(text(screen, R.id.summary_text).startsWith("交易日 ${Market.tradingDay()}"))

        screen.findViewById<View>(R.id.card_tail_absorb).performClick()
        waitFor("tail absorb hits") { text(screen, R.id.status_text).startsWith("当前策略 尾盘承接") }
        // Selecting a card marks it selected and clears the selection of the previously chosen
        // card.
        assertTrue(screen.findViewById<View>(R.id.card_tail_absorb).isSelected)
        assertFalse(screen.findViewById<View>(R.id.card_burst_rebound).isSelected)
        val tail = rows(screen)
        assertEquals("${tail.size}", text(screen, R.id.chip_tail_absorb))
        // Rows are numbered from "1. ".
        assertTrue(tail.first().title.startsWith("1. "))

        // A late answer for a card the user has already left is dropped.
        QuantRoutes.lateStrategies["limit_leader"] = 1500L
        try {
            screen.findViewById<View>(R.id.card_limit_leader).performClick()
            screen.findViewById<View>(R.id.card_tail_absorb).performClick()
            Thread.sleep(2500)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Cleared in finally so a failed step does not leave the delay set for later tests.
            QuantRoutes.lateStrategies.clear()
        }
        // Status line and rows are still those of tail absorb.
        assertEquals("当前策略 尾盘承接 · 命中 ${tail.size}", text(screen, R.id.status_text))
        assertEquals(tail, rows(screen))

        clickRow(screen, 0)
        val detailIntent = next(screen)
        // The detail intent carries extra_symbol and extra_name, and the row title is "1. name
        // symbol".
        val symbol = detailIntent.getStringExtra("extra_symbol")!!
        val name = detailIntent.getStringExtra("extra_name")!!
        assertEquals("1. $name $symbol", tail.first().title)
        val detail = start(detailIntent)
        waitFor("quant detail") { text(detail, R.id.title) == "$name $symbol" }
        // aShares upper-cases the market suffix, as in 600519.SH, while Market.quote is looked up
        // with the lower-case code.
        val bar = Market.quote(symbol.lowercase())!!
        assertTrue(text(detail, R.id.snapshot).contains("price:${bar.close}"))
        assertTrue(text(detail, R.id.indicator).startsWith("ma5:"))
        assertTrue(text(detail, R.id.meta).startsWith("板块类型："))
    }

    @Test
    fun manualScreenerRunsTheFormsFiltersAndKeepsTheUsersTemplates() {
        vipUser()
        val entry = open(QuantAccessEntryActivity::class.java)
        entry.findViewById<View>(R.id.manual_entry_button).performClick()
        val screen = start(next(entry))
        val templates = screen.findViewById<LinearLayout>(R.id.template_container)
        // The three preset templates must load before the form is touched.
        waitFor("preset templates") { templates.childCount == 3 }

        fun input(id: Int) = screen.findViewById<EditText>(id)
        val inputs = listOf(
            R.id.limit_input, R.id.price_min_input, R.id.price_max_input, R.id.change_pct_min_input, R.id.change_pct_max_input,
            R.id.turnover_rate_min_input, R.id.turnover_rate_max_input, R.id.amount_min_input, R.id.amount_max_input,
            R.id.float_market_value_min_input, R.id.float_market_value_max_input, R.id.total_market_value_min_input,
            R.id.total_market_value_max_input, R.id.board_count_min_input, R.id.board_count_max_input, R.id.kdj_j_max_input,
        )
        // Every numeric field is emptied and the three switches turned off, so only the price
        // bounds set next filter stocks.
        inputs.forEach { input(it).setText("") }
        listOf(R.id.exclude_st_switch, R.id.exclude_risk_switch, R.id.price_above_ma20_switch).forEach {
            screen.findViewById<SwitchCompat>(it).isChecked = false
        }
        input(R.id.price_min_input).setText("20")
        input(R.id.price_max_input).setText("100")
        screen.findViewById<Spinner>(R.id.sort_spinner).setSelection(4) // 按价格
        screen.findViewById<Spinner>(R.id.sort_order_spinner).setSelection(1) // 从低到高
        screen.findViewById<View>(R.id.run_button).performClick()
        waitFor("screen result") { text(screen, R.id.result_summary).startsWith("命中") }
        // Expected: A-shares whose close lies in 20..100 inclusive, ascending by close, first 20.
        // With the limit input blank, the test expects the screen to cap the result at 20.
        val expected = aShares().filter { it.third.close in 20.0..100.0 }.sortedBy { it.third.close }.take(20)
        assertEquals(expected.map { "${it.first} ${it.second}" }, rows(screen).map { it.title })

        // A new template keeps the form; applying it brings the form back; long-press deletes it.
        screen.findViewById<View>(R.id.save_template_button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The save dialog's view is a LinearLayout whose first child is the name field.
        val fields = shadowOf(dialog).view as LinearLayout
        (fields.getChildAt(0) as EditText).setText("二十到一百")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The saved template is appended after the three presets and becomes the current template.
        waitFor("saved template") { templates.childCount == 4 }
        assertEquals("当前模板：二十到一百", text(screen, R.id.template_status_text))
        // The form is changed so that applying the template visibly restores price_min 20 and the
        // price sort.
        input(R.id.price_min_input).setText("1")
        screen.findViewById<Spinner>(R.id.sort_spinner).setSelection(0)
        templates.getChildAt(3).performClick()
        assertEquals("20", input(R.id.price_min_input).text.toString())
        assertEquals("按价格", screen.findViewById<Spinner>(R.id.sort_spinner).selectedItem)
        templates.getChildAt(3).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the long-press dialog deletes the template, and the status falls back to none
        // loaded.
        waitFor("deleted template") { templates.childCount == 3 }
        assertEquals("当前未加载模板", text(screen, R.id.template_status_text))
        // A preset cannot be deleted: a failure toast appears instead.
        templates.getChildAt(0).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForToast("删除失败，默认模板不能删")

        // A filter no stock passes gives an empty result, not an error.
        input(R.id.price_min_input).setText("1000000")
        screen.findViewById<View>(R.id.run_button).performClick()
        waitFor("empty result") { text(screen, R.id.result_summary) == "命中 0 只股票" }
        assertEquals(listOf(ListRow("暂无结果", "当前条件下没有命中股票")), rows(screen))
    }

    @Test
    fun hubOpensDesktopQuantSignalsAndEveryModeListsItsRows() {
        vipUser()
        val hub = open(QuantPickHubActivity::class.java)
        // The hub finishes at once and forwards to a result screen in desktop_quant mode.
        assertTrue(hub.isFinishing)
        val desktop = start(next(hub).also { assertEquals("desktop_quant", it.getStringExtra("extra_mode")) })
        // "加载中..." is the placeholder row until signals arrive.
        waitFor("desktop signals") { rows(desktop, R.id.list_recycler).first().title != "加载中..." }
        val signals = rows(desktop, R.id.list_recycler)
        assertEquals("命中:${signals.size}", text(desktop, R.id.detail_info))
        signals.forEach { row ->
            assertTrue(row.title, row.title.contains(" 信号:"))
            assertTrue(row.title, row.title.substringAfter(" 强度:").toDouble() >= 1.0)
        }
        clickRow(desktop, 0, R.id.list_recycler)
        val itemDetail = next(desktop)
        // A signal row opens DragonTigerItemDetailActivity, whose detail text has "入场:" on its
        // second line.
        assertEquals(DragonTigerItemDetailActivity::class.java.name, itemDetail.component?.className)
        assertTrue(itemDetail.getStringExtra("extra_detail_text")!!.lines()[1].startsWith("入场:"))

        val rising = aShares().sortedByDescending { it.third.changePct }.map { "${it.first} ${it.second}" }
        // Expected rows come from change percent descending: hot takes 20, signal_single 1 and
        // signal_batch 3. screen has no entry, so only its detail text is checked.
        val expectedTitles = mapOf("hot" to rising.take(20), "signal_single" to rising.take(1), "signal_batch" to rising.take(3))
        for (mode in listOf("hot", "screen", "signal_single", "signal_batch")) {
            val screen = open(QuantPickResultActivity::class.java, mode)
            waitFor("$mode rows") { rows(screen, R.id.list_recycler).first().title != "加载中..." }
            val titles = rows(screen, R.id.list_recycler).map { it.title }
            expectedTitles[mode]?.let { assertEquals(mode, it, titles) }
            assertTrue(mode, text(screen, R.id.detail_text).startsWith("排名：1\n股票："))
        }
    }

    @Test
    fun serverPicksListTheServiceRunAndOpenTheDetailText() {
        vipUser()
        val screen = open(ServerQuantPickActivity::class.java)
        // The placeholder here is "加载中", without dots.
        waitFor("server picks") { rows(screen).first().title != "加载中" }
        val first = rows(screen).first()
        assertTrue(first.title, first.title.contains("信号:"))
        assertTrue(first.subtitle, first.subtitle.startsWith("入场:"))
        clickRow(screen, 0)
        val detail = next(screen)
        assertEquals(CommonTextActivity::class.java.name, detail.component?.className)
        // The text opened from a server pick contains a 原因 section starting with 收盘价.
        assertTrue(detail.getStringExtra("content")!!.contains("\n\n原因：\n收盘价"))
    }

    @Test
    fun blankTokenGoesToLoginAndAnExpiredTokenForcesReLogin() {
        // Logged-in flag set but session cleared, so the token is blank: the screen finishes at
        // once and starts LoginActivity.
        LoginStore.clearSession(app)
        LoginStore.setLoggedIn(app, true)
        val blank = open(ServerQuantPickActivity::class.java)
        assertTrue(blank.isFinishing)
        assertEquals(LoginActivity::class.java.name, next(blank).component?.className)

        val phone = vipUser()
        open(QuantAccessEntryActivity::class.java) // passes the gate, which keeps its answer for this token
        // The order matters: the gate passed on the valid token before expiry, so it is the
        // fixed-pick screen's own load that meets the expired token.
        Accounts.expireToken(LoginStore.getToken(app))
        val screen = open(QuantFixedPickActivity::class.java)
        waitFor("re-login") { screen.isFinishing }
        assertTrue(screen.findViewById<View>(R.id.status_text) != null) // past the gate: the screen's own load saw the expiry
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        val relogin = next(screen)
        assertEquals(LoginActivity::class.java.name, relogin.component?.className)
        // The re-login screen is prefilled with the user's phone, and the logged-in flag is
        // cleared.
        assertEquals(phone, relogin.getStringExtra("prefill_phone"))
        assertFalse(LoginStore.isLoggedIn(app))
    }
}
