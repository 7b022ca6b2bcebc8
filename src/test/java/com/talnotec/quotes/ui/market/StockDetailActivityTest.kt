/*
 * Checks StockDetailActivity under Robolectric against StandinServer. Coverage spans the quote
 * header with its fallback extras, the K-line frame buttons and the "more" dialog with its adjust
 * spinner. It also covers indicator groups, toggles and saved parameters, announcements, and the
 * indicator request cache. The private waitFor polls a condition for up to 10 seconds, advancing
 * the main looper between checks, because quotes and charts load asynchronously. Expected numbers
 * are recomputed from Market and KlineRoutes. StockDetailRoutes.indicatorRequests counts indicator
 * requests to show which frames come from the cache.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.github.wangyiqian.stockchart.StockChart
import com.github.wangyiqian.stockchart.childchart.kdjchart.KdjChartFactory
import com.github.wangyiqian.stockchart.index.Index
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.ui.common.CommonTextActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.KlineRoutes
import standin.Market
import standin.StandinServer
import standin.StockDetailRoutes
import java.time.Duration
import java.util.Locale

/** The stock detail screen: quote, K-line frames and adjust, indicators and their parameters, announcements. */
@RunWith(RobolectricTestRunner::class)
class StockDetailActivityTest {
    @Before
    fun setUp() {
        StandinServer.start()
    }

    /**
     * The condition is tested first, so one that already holds returns without idling. Each round
     * advances the main looper by 50 ms, then sleeps 20 ms of real time for background work. After
     * 10 s check throws IllegalStateException "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * The fallback_* extras are what the header keeps when no quote loads, as the unknown-code
     * test shows.
     */
    private fun start(code: String, name: String): ActivityController<StockDetailActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), StockDetailActivity::class.java)
            .putExtra("code", code).putExtra("name", name).putExtra("subject_type", "stock")
            .putExtra("fallback_price", "1.00").putExtra("fallback_change_percent", "-0.50").putExtra("fallback_fields", "列表字段")
        return Robolectric.buildActivity(StockDetailActivity::class.java, intent).setup()
    }

    /** Opens the screen and waits until the K-line and its indicators are shown. */
    private fun open(code: String, name: String = "") = start(code, name).get().also { waitForFrame(it, "日K") }

    private fun StockDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Every child of the container must be a TextView or the cast throws; each text starts with
     * the group name and a space.
     */
    private fun StockDetailActivity.groups(): List<String> = findViewById<LinearLayout>(R.id.indicator_group_container).let { container ->
        (0 until container.childCount).map { (container.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Counts the bars handed to the chart's config.
     */
    private fun StockDetailActivity.entities() = findViewById<StockChart>(R.id.stock_chart).getConfig().kEntities.size

    /**
     * In these tests index 0 is 分时, 1 日K, 2 周K, and 4 opens the "more" dialog.
     */
    private fun StockDetailActivity.clickFrame(index: Int) = findViewById<LinearLayout>(R.id.frame_container).getChildAt(index).performClick()

    /**
     * Needs both the status prefix and at least one indicator group, so callers continue only once
     * indicators are drawn for the frame.
     */
    private fun waitForFrame(activity: StockDetailActivity, status: String) =
        waitFor { activity.text(R.id.kline_status).startsWith(status) && activity.groups().isNotEmpty() }

    /**
     * Locale.US keeps the decimal point a '.', whatever the default locale; 1234.5 gives
     * "1234.50".
     */
    private fun f2(value: Double) = String.format(Locale.US, "%.2f", value)

    @Test
    fun quoteHeaderShowsTheDetailWithDerivedFieldsOrKeepsTheFallback() {
        val activity = open("600519.SH", "贵州茅台")
        // "52周最高" appears only once the quote detail has loaded.
        waitFor { activity.text(R.id.quote_fields).contains("52周最高") }
        assertEquals(f2(Market.quote("600519.sh")!!.close), activity.text(R.id.quote_price))
        // The 52-week high is the highest high of the last 250 daily bars.
        assertTrue(activity.text(R.id.quote_fields).contains("52周最高 " + f2(Market.dailyBars("600519.sh", 250).maxOf { it.high })))
        // The content description spells the code character by character and reads the dot as 点.
        assertTrue(activity.findViewById<View>(R.id.quote_header).contentDescription.contains("6 0 0 5 1 9 点 S H"))

        // 999999.SH has no quote, so the header keeps the extras: 1.00, then -0.50 with a %
        // appended, and 列表字段.
        val unknown = start("999999.SH", "未知").get()
        waitFor { unknown.text(R.id.quote_status).startsWith("行情加载失败") }
        assertEquals("1.00", unknown.text(R.id.quote_price))
        assertEquals("-0.50%", unknown.text(R.id.quote_change))
        assertEquals("列表字段", unknown.text(R.id.quote_fields))
    }

    @Test
    fun klineFramesComeFromEachMarketsModule() {
        val activity = open("600519.SH")
        // The day frame draws 240 bars.
        assertEquals(240, activity.entities())
        activity.clickFrame(2)
        waitForFrame(activity, "周K · 前复权")
        // Weekly bars are capped at 240.
        assertEquals(KlineRoutes.periodBars("600519.sh", "week").size.coerceAtMost(240), activity.entities())
        activity.clickFrame(0)
        waitForFrame(activity, "分时")
        // Intraday point counts differ by market: 48 here and 330 for 00700.HK below.
        assertEquals(48, activity.entities())

        // The "more" dialog: yearly bars, not adjusted.
        activity.clickFrame(4)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Frame position 7 is 年K. The idle lets the adjust options be rebuilt for that frame
        // before adjust position 1, 不复权, is picked.
        dialog.findViewById<Spinner>(R.id.frame_spinner)!!.setSelection(7)
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<Spinner>(R.id.adjust_spinner)!!.setSelection(1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForFrame(activity, "年K · 不复权")
        // Yearly bars are shown in full, with no cap applied.
        assertEquals(KlineRoutes.periodBars("600519.sh", "year").size, activity.entities())

        val hongKong = open("00700.HK")
        // The HK day frame defaults to 前复权.
        assertEquals("日K · 前复权", hongKong.text(R.id.kline_status))
        hongKong.clickFrame(0)
        waitForFrame(hongKong, "分时")
        assertEquals(330, hongKong.entities())
    }

    @Test
    fun usDayFrameDrawsTheBackendDailyBarsWithIndicators() {
        val activity = open("MSFT.us", "微软")
        val bars = Market.dailyBars("MSFT.us", 240)
        assertEquals(240, activity.entities())
        // The last chart bar's close equals the last daily close, as a Float.
        assertEquals(bars.last().close.toFloat(), activity.findViewById<StockChart>(R.id.stock_chart).getConfig().kEntities.last().getClosePrice())
        assertEquals(listOf("MA", "VOL", "MACD"), activity.groups().map { it.substringBefore(' ') })
        // MA5 is the mean of the last five closes, narrowed to Float before formatting to match
        // the chart's precision.
        assertTrue(activity.groups()[0].startsWith("MA  MA5 ${f2(bars.takeLast(5).map { it.close }.average().toFloat().toDouble())}  "))
        activity.clickFrame(2)
        // The week frame for this code has no bars and shows "暂无K线数据".
        waitFor { activity.text(R.id.kline_status) == "暂无K线数据" }
    }

    @Test
    fun indicatorsShowTheirGroupsAndDetailDialog() {
        val activity = open("600519.SH")
        val ma5 = Market.dailyBars("600519.sh", 5).map { it.close }.average()
        // MA5 is formatted from its Float value, as the label shows it.
        assertTrue(activity.groups()[0], activity.groups()[0].startsWith("MA  MA5 ${String.format(Locale.US, "%.2f", ma5.toFloat())}  MA10 "))
        assertEquals(listOf("MA", "VOL", "MACD"), activity.groups().map { it.substringBefore(' ') })
        assertEquals("主图：均线    副图：成交量、MACD", activity.text(R.id.indicator_summary))

        val toggles = activity.findViewById<LinearLayout>(R.id.indicator_toggle_container)
        (toggles.getChildAt(4) as CheckBox).isChecked = true
        waitFor { activity.groups().size == 4 }
        assertEquals("KDJ", activity.groups()[3].substringBefore(' '))
        assertTrue(activity.findViewById<StockChart>(R.id.stock_chart).getConfig().childChartFactories.any { it is KdjChartFactory })

        // Group 2 is MACD; its detail dialog starts with the parameters 12,26,9, then DIFF.
        activity.findViewById<LinearLayout>(R.id.indicator_group_container).getChildAt(2).performClick()
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("参数 12,26,9\nDIFF "))
    }

    @Test
    fun savedParametersChangeTheIndicatorsShown() {
        val controller = start("600519.SH", "贵州茅台")
        val activity = controller.get()
        waitForFrame(activity, "日K")
        activity.findViewById<View>(R.id.indicator_settings_button).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(IndicatorParameterSettingsActivity::class.java.name, next.component?.className)

        val settings = Robolectric.buildActivity(IndicatorParameterSettingsActivity::class.java, next).setup().get()
        // Slow 10 is below the fast period of 12, so saving fails with an error on the field, and
        // the screen stays open.
        settings.findViewById<TextInputEditText>(R.id.input_macd_slow).setText("10")
        settings.findViewById<View>(R.id.btn_save_indicator_params).performClick()
        assertEquals("慢线周期必须大于快线周期", settings.findViewById<TextInputLayout>(R.id.layout_macd_slow).error)
        assertFalse(settings.isFinishing)
        // Slow 30 with MA period 7 passes, and the screen finishes.
        settings.findViewById<TextInputEditText>(R.id.input_macd_slow).setText("30")
        settings.findViewById<TextInputEditText>(R.id.input_ma_period_1).setText("7")
        settings.findViewById<View>(R.id.btn_save_indicator_params).performClick()
        assertTrue(settings.isFinishing)

        // After resume the detail shows MA7, and MACD's parameters read 12,30,9.
        controller.pause().resume()
        waitFor { activity.groups().getOrNull(0)?.startsWith("MA  MA7 ") == true }
        waitFor { activity.groups().getOrNull(2)?.startsWith("MACD") == true }
        activity.findViewById<LinearLayout>(R.id.indicator_group_container).getChildAt(2).performClick()
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.startsWith("参数 12,30,9"))
    }

    @Test
    fun marketListRowsOpenTheDetailWhichOpensProfessionalData() {
        val app = RuntimeEnvironment.getApplication()
        val list = Robolectric.buildActivity(
            NativeDataListActivity::class.java, NativeDataListActivity.intent(app, "沪深股票列表", NativeDataListActivity.MODE_MARKET_LIST, "stock_list")
        ).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recycler)
        // Layout is redone on each poll because rows arrive after the list loads.
        waitFor {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 20_000)
            recycler.getChildAt(0)?.findViewById<TextView>(R.id.title)?.text == "贵州茅台"
        }
        recycler.getChildAt(0).performClick()
        val detailIntent = shadowOf(list).nextStartedActivity
        // The code is passed upper-case, with subject_type stock.
        assertEquals(listOf("600519.SH", "stock"), listOf(detailIntent.getStringExtra("code"), detailIntent.getStringExtra("subject_type")))

        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, detailIntent).setup().get()
        detail.findViewById<View>(R.id.professional_data_button).performClick()
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(ProfessionalDataActivity::class.java.name, next.component?.className)
        assertEquals(listOf("600519.SH", "贵州茅台"), listOf(next.getStringExtra("extra_code"), next.getStringExtra("extra_name")))
        waitForFrame(detail, "日K")
    }

    @Test
    fun announcementTapShowsThePdfText() {
        val activity = open("000858.SZ", "五粮液")
        val list = activity.findViewById<LinearLayout>(R.id.announcement_container)
        waitFor { list.childCount > 0 }
        assertTrue((list.getChildAt(0) as TextView).text.contains("五粮液"))
        list.getChildAt(0).performClick()
        // peekNextStartedActivity does not consume the intent, so the following call still gets
        // it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CommonTextActivity::class.java.name, next.component?.className)
        // The content begins with the code and "quarterly report".
        assertTrue(next.getStringExtra("content")!!.startsWith("000858.SZ quarterly report "))
    }

    @Test
    fun indicatorArraysComeFromTheCacheUntilAReloadIsForced() {
        val activity = open("600036.SH")
        // Baseline count once the day frame and its indicators have loaded.
        val afterDay = StockDetailRoutes.indicatorRequests.get()
        activity.clickFrame(2)
        waitForFrame(activity, "周K")
        // A new frame costs two requests, MA and MACD.
        assertEquals("ma and macd for the weeks", afterDay + 2, StockDetailRoutes.indicatorRequests.get())
        activity.clickFrame(1)
        waitForFrame(activity, "日K")
        // Returning to the day frame adds no request; its arrays come from the cache.
        assertEquals("the days come from the cache", afterDay + 2, StockDetailRoutes.indicatorRequests.get())

        // Toolbar menu item 1 forces a reload, which costs two more requests for the day frame.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(1, 0)
        waitFor { StockDetailRoutes.indicatorRequests.get() == afterDay + 4 }
        waitForFrame(activity, "日K")
    }

    @Test
    fun labelsAndGroupClicksOutOfRangeFallBack() {
        // Index 3 with periods 5 and 10 gives MA10, an empty list gives MA0, and a null value
        // prints "--".
        assertEquals("MA10:1.23", MaIndexLabel(listOf(5, 10))(3, 1.234f))
        assertEquals("MA0:--", MaIndexLabel(emptyList())(0, null))
        val lineSet = Index.ExternalLineSet(listOf(Index.ExternalLineSet.Line("WR14", listOf(1f))))
        assertEquals("WR14:1.00", MainLineIndexLabel(lineSet)(0, 1f))
        // An index past the external lines falls back to the label 指标.
        assertEquals("指标:2.00", MainLineIndexLabel(lineSet)(1, 2f))
        assertEquals("MACD:--", MacdIndexLabel()(5, null))
        assertEquals("KDJ:3.00", KdjIndexLabel()(3, 3f))

        val activity = open("600519.SH")
        val before = ShadowDialog.getLatestDialog()
        // A group click with an empty list and an out-of-range index opens no dialog, so the
        // latest dialog is unchanged.
        IndicatorDetailGroupClick(emptyList(), activity)(0, ListRow("MA"))
        assertEquals(before, ShadowDialog.getLatestDialog())
    }

    @Test
    fun adjustOptionsFollowTheFrameAndMarket() {
        val activity = open("600519.SH")
        activity.clickFrame(4)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val frames = dialog.findViewById<Spinner>(R.id.frame_spinner)!!
        val adjust = dialog.findViewById<Spinner>(R.id.adjust_spinner)!!
        val hint = dialog.findViewById<TextView>(R.id.adjust_hint)!!
        fun select(position: Int): List<String> {
            // Calling the listener directly allows positions outside the adapter, such as 99.
            frames.onItemSelectedListener!!.onItemSelected(frames, null, position, 0)
            return (0 until adjust.adapter.count).map { adjust.adapter.getItem(it).toString() }
        }
        // Intraday (position 0) offers only 不复权, disables the spinner and shows the hint.
        assertEquals(listOf("不复权"), select(0))
        assertFalse(adjust.isEnabled)
        assertEquals("分时与分钟K线不复权", hint.text.toString())
        // Position 4 offers both options, enables the spinner and hides the hint.
        assertEquals(listOf("前复权", "不复权"), select(4))
        assertTrue(adjust.isEnabled)
        assertEquals(View.GONE, hint.visibility)
        // An out-of-range position falls back to the current frame, 日K.
        assertEquals("past the frames: the current frame (日K)", listOf("前复权", "不复权"), select(99))
        dialog.dismiss()

        val hongKong = open("00700.HK")
        hongKong.clickFrame(4)
        val hkDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val hkAdjust = hkDialog.findViewById<Spinner>(R.id.adjust_spinner)!!
        // For 00700.HK there is only 前复权, and the frames are limited to day, week, month and year.
        assertEquals(1, hkAdjust.adapter.count)
        assertEquals("前复权", hkAdjust.adapter.getItem(0))
        val hkFrames = hkDialog.findViewById<Spinner>(R.id.frame_spinner)!!.adapter
        assertEquals(listOf("日K", "周K", "月K", "年K"), (0 until hkFrames.count).map { hkFrames.getItem(it) })
    }
}
