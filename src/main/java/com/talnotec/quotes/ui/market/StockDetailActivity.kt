/*
 * Shows one security or index: a quote header, a candle chart with switchable periods and
 * adjustment, overlay and sub-chart indicators with value summaries, and for stocks an
 * announcement list. onCreate reads the extras, derives the canonical symbol and its market
 * suffix, and shows the fallback quote. It then starts background loads for the quote, the K-line
 * and the announcements; each posts back to the main thread and drops its result once the activity
 * is destroyed. A finished K-line load replaces the bars, clears the old indicators, redraws and
 * schedules an indicator load through the handler. loadIndicatorData records each request in
 * latestIndicatorKey and applies a result only while its key is still the latest. Indicator
 * choices and parameters live in two preference files, and the backend indicator arrays live in a
 * session-wide cache.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.github.wangyiqian.stockchart.StockChart
import com.github.wangyiqian.stockchart.StockChartConfig
import com.github.wangyiqian.stockchart.childchart.kchart.KChartConfig
import com.github.wangyiqian.stockchart.childchart.kchart.KChartFactory
import com.github.wangyiqian.stockchart.childchart.kdjchart.KdjChartConfig
import com.github.wangyiqian.stockchart.childchart.kdjchart.KdjChartFactory
import com.github.wangyiqian.stockchart.childchart.macdchart.MacdChartConfig
import com.github.wangyiqian.stockchart.childchart.macdchart.MacdChartFactory
import com.github.wangyiqian.stockchart.childchart.volumechart.VolumeChartConfig
import com.github.wangyiqian.stockchart.childchart.volumechart.VolumeChartFactory
import com.github.wangyiqian.stockchart.entities.KEntity
import com.github.wangyiqian.stockchart.index.Index
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.AnnouncementItem
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.HongKongKlineModule
import com.talnotec.quotes.data.IfzqKlineModule
import com.talnotec.quotes.data.KlineBar
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.StandardSecurityCode
import com.talnotec.quotes.ui.common.CommonTextActivity
import org.json.JSONArray
import java.util.LinkedHashSet
import java.util.Locale

/**
 * 个股详情：行情头部、K线（分时 / 分钟 / 日 / 周 / 月 / 年，复权）、MA / BOLL / MACD / KDJ / VOL /
 * WR 指标与指标参数、专业数据入口和公告。
 * Extras: `name`, `code`, `subject_type` ("stock" | "index"), optional `fallback_price`,
 * `fallback_change_percent` and `fallback_fields` shown until the quote loads or when it fails.
 */
class StockDetailActivity : AppCompatActivity() {

    /** A K-line period: [limit] bars are asked for, [level] is its Mairui indicator level (none for intraday). */
    enum class TimeFrame(val label: String, val limit: Int, val level: String?, val adjustable: Boolean) {
        /**
         * Intraday has no level, so loadIndicatorData never asks the backend for its indicators,
         * and it is not adjustable. For SH/SZ/BJ it fetches 48 bars of the 5-minute frame; Hong
         * Kong asks for 330 bars instead of this limit.
         */
        INTRADAY("分时", 48, null, false),
        MIN5("5分", 120, "5m", false),
        MIN15("15分", 120, "15m", false),
        MIN30("30分", 120, "30m", false),
        MIN60("60分", 120, "60m", false),
        /**
         * Day to year are the only adjustable frames. For markets other than SH/SZ/BJ and HK, DAY
         * is also the only frame fetchBars returns bars for.
         */
        DAY("日K", 240, "d", true),
        WEEK("周K", 240, "w", true),
        MONTH("月K", 120, "m", true),
        YEAR("年K", 30, "y", true)
    }

    /** An overlay drawn over the candles. */
    enum class MainOverlay(val label: String) { MA("均线"), BOLL("布林线") }

    /** An indicator drawn below the candles; WR is the extra indicator. */
    enum class SubIndicatorType(val label: String) { VOL("成交量"), MACD("MACD"), KDJ("KDJ"), WR("威廉指标") }

    /** One indicator's rows: its parameter row ("参数") and one row per line with the last bar's value. */
    class IndicatorDetailGroup(val title: String, val rows: List<ListRow>)

    /** The fetched indicator arrays are cached per symbol, frame, adjust and last bar. */
    data class IndicatorCacheKey(val symbol: String, val frame: TimeFrame, val forwardAdjust: Boolean, val lastBarTime: String)

    /** What one indicator load shows: its bars, the indicators shown and their parameters. */
    data class IndicatorRequestKey(val cacheKey: IndicatorCacheKey, val shown: String, val settings: IndicatorParameterSettings)

    /**
     * lines is keyed by upper-case indicator names (MA, BOLL, MACD, KDJ, WR), which bindChart
     * looks up by enum name. VOL has no lines.
     */
    private class IndicatorResult(val lines: Map<String, List<Index.ExternalLineSet.Line>>, val groups: List<IndicatorDetailGroup>)

    private var name = ""
    private var code = ""
    /** The canonical code (`600519.SH`, `00700.HK`) the data sources are asked with. */
    private var symbol = ""
    /**
     * Taken from the canonical code before upper-casing and compared with lower-case suffixes. An
     * empty value falls into every other-market branch.
     */
    private var market = ""
    private var isIndex = false
    /**
     * Starts at DAY and is changed only in selectFrame, which also reloads the bars.
     */
    internal var currentTimeFrame = TimeFrame.DAY
    /**
     * Changed only from the more-K-line dialog, and only while its adjust spinner is enabled.
     * fetchBars still drops adjustment for frames that are not adjustable.
     */
    private var forwardAdjust = true
    private var bars: List<KlineBar> = emptyList()
    /**
     * Incremented by each loadKline. A finished load whose number no longer matches is discarded,
     * so the bars of the last requested frame win.
     */
    private var klineRequest = 0
    private var settings = IndicatorParameterSettings()
    /**
     * Insertion-ordered, so the saved string and the summary follow the order in which items were
     * ticked.
     */
    private val visibleOverlays = LinkedHashSet<MainOverlay>()
    /**
     * Insertion-ordered; bindChart adds the sub-charts in this order.
     */
    private val visibleSubIndicators = LinkedHashSet<SubIndicatorType>()
    /**
     * Null while a fresh K-line load waits for its indicators. bindChart then draws the candles
     * with no indicator lines, and only VOL among the sub-charts.
     */
    private var indicatorResult: IndicatorResult? = null
    /**
     * The key of the result last applied. It is passed on as previousKey, so a request equal to
     * what is already shown loads nothing unless a reload is forced.
     */
    private var shownIndicatorKey: IndicatorRequestKey? = null
    /**
     * The key of the newest started load. A slower, older load sees a different key when it
     * finishes and is not shown.
     */
    private var latestIndicatorKey: IndicatorRequestKey? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable posted last. It is removed before each new schedule and in onDestroy, so at
     * most one load waits on the handler.
     */
    private var pendingIndicatorLoad: Runnable? = null

    private lateinit var headerView: View
    private lateinit var priceView: TextView
    private lateinit var changeView: TextView
    private lateinit var fieldsView: TextView
    private lateinit var quoteStatusView: TextView
    private lateinit var frameContainer: LinearLayout
    private lateinit var klineStatusView: TextView
    private lateinit var chart: StockChart
    private lateinit var indicatorSummaryView: TextView
    private lateinit var indicatorStatusView: TextView
    private lateinit var groupContainer: LinearLayout
    private lateinit var announcementStatusView: TextView
    private lateinit var announcementContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_detail)
        name = intent.getStringExtra("name").orEmpty()
        code = intent.getStringExtra("code").orEmpty()
        isIndex = intent.getStringExtra("subject_type") == "index"
        // When normalization yields null or blank, market becomes empty and symbol falls back to
        // the raw code.
        val canonical = StandardSecurityCode.normalizeForReference(code).orEmpty()
        market = canonical.substringAfter('.', "")
        symbol = canonical.uppercase(Locale.ROOT).ifBlank { code }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = name
        toolbar.setNavigationOnClickListener { finish() }
        // The listener reports the event as handled only for the refresh item.
        toolbar.menu.add(0, MENU_REFRESH, 0, "刷新")
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == MENU_REFRESH) refresh()
            item.itemId == MENU_REFRESH
        }
        headerView = findViewById(R.id.quote_header)
        priceView = findViewById(R.id.quote_price)
        changeView = findViewById(R.id.quote_change)
        fieldsView = findViewById(R.id.quote_fields)
        quoteStatusView = findViewById(R.id.quote_status)
        frameContainer = findViewById(R.id.frame_container)
        klineStatusView = findViewById(R.id.kline_status)
        chart = findViewById(R.id.stock_chart)
        indicatorSummaryView = findViewById(R.id.indicator_summary)
        indicatorStatusView = findViewById(R.id.indicator_status)
        groupContainer = findViewById(R.id.indicator_group_container)
        announcementStatusView = findViewById(R.id.announcement_status)
        announcementContainer = findViewById(R.id.announcement_container)
        findViewById<TextView>(R.id.quote_name).text = name
        findViewById<TextView>(R.id.quote_code).text = code
        findViewById<MaterialButton>(R.id.indicator_settings_button).setOnClickListener { IndicatorParameterSettingsActivity.open(this) }
        findViewById<MaterialButton>(R.id.professional_data_button).apply {
            // Professional data is offered for stocks only; indices hide the button.
            visibility = if (isIndex) View.GONE else View.VISIBLE
            setOnClickListener { startActivity(ProfessionalDataActivity.intent(this@StockDetailActivity, symbol, name)) }
        }

        // Settings and the saved toggle choices must be loaded before the toggles are built, which
        // read the sets for their checked state. They must also be loaded before the first K-line
        // load, whose indicator request carries them.
        settings = IndicatorSettingsStore.load(this)
        restoreIndicatorSelection()
        // The header first shows the extras from the opening screen. The change amount is blank
        // because only the percentage is passed in.
        bindQuote(
            intent.getStringExtra("fallback_price").orEmpty(),
            "",
            intent.getStringExtra("fallback_change_percent").orEmpty(),
            intent.getStringExtra("fallback_fields").orEmpty()
        )
        buildFrameButtons()
        buildIndicatorToggles()
        // The quote and the K-line load in parallel on separate threads; neither waits for the
        // other.
        loadQuote()
        loadKline(refreshed = false)
        // Indices have no announcements, so none are fetched.
        if (isIndex) {
            announcementStatusView.text = "指数暂无公告"
        } else {
            loadAnnouncements()
        }
    }

    override fun onResume() {
        super.onResume()
        // Parameters saved in IndicatorParameterSettingsActivity take effect on return.
        val latest = IndicatorSettingsStore.load(this)
        // Compared with data-class equality. On the first resume after onCreate the values match
        // and nothing runs. After an edit, the request key carries the new settings, so the load
        // is not skipped as already shown.
        if (latest != settings) {
            settings = latest
            scheduleIndicatorLoad(forceReload = false, useCache = true, scrollToLatest = false, delayMs = 0L)
        }
    }

    override fun onDestroy() {
        // Drops a load that was posted but has not started. A load already running checks
        // isDestroyed before touching views.
        pendingIndicatorLoad?.let(handler::removeCallbacks)
        super.onDestroy()
    }

    /**
     * Announcements are not reloaded. The K-line reload forces fresh indicator arrays without the
     * cache.
     */
    private fun refresh() {
        loadQuote()
        loadKline(refreshed = true)
    }

    // ---- quote ----

    private fun bindQuote(price: String, change: String, changePercent: String, fields: String) {
        // Adds a percent sign only when one is missing. "1.23" becomes "1.23%", while "1.23%" and
        // blank text stay as they are.
        val percentText = changePercent.trim().let { if (it.isBlank() || it.endsWith("%")) it else "$it%" }
        priceView.text = price.ifBlank { "--" }
        changeView.text = listOf(change.trim(), percentText).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "--" }
        // The colour follows the sign of the percentage, and blank or unparsable text counts as
        // zero. For example, "-0.5%" gives colorDown and "--" the neutral colour.
        val sign = changePercent.trim().removeSuffix("%").toDoubleOrNull() ?: 0.0
        val color = when {
            sign > 0 -> R.color.colorUp
            sign < 0 -> R.color.colorDown
            else -> R.color.colorOnSurface
        }
        priceView.setTextColor(ContextCompat.getColor(this, color))
        changeView.setTextColor(ContextCompat.getColor(this, color))
        fieldsView.text = fields
        // The header is read aloud as one sentence, with the code and the numbers spelled through
        // speakCode and speakDecimal.
        headerView.contentDescription = "$name 代码 ${speakCode(code)} 最新价 ${speakDecimal(price)} 涨跌幅 ${speakDecimal(percentText)}"
    }

    private fun loadQuote() {
        quoteStatusView.text = "行情加载中…"
        // Labels are formatted on the worker thread. Only p, ud and pc from the realtime map feed
        // the price, change and percentage.
        Thread {
            val result = runCatching {
                val detail = ApiClient.fetchMarketDetail(symbol)
                // The fields text is the labelled realtime values, two per line, followed by one
                // line per extra row, each a title and subtitle.
                detail.realtime to (formatFields(detail.realtime) + detail.extraRows.map { "${it.title} ${it.subtitle}".trim() }).joinToString("\n")
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.onSuccess { (fields, text) ->
                    quoteStatusView.text = ""
                    bindQuote(fields["p"].orEmpty(), fields["ud"].orEmpty(), fields["pc"].orEmpty(), text)
                }.onFailure {
                    // The fallback values from the opening screen stay shown.
                    quoteStatusView.text = "行情加载失败：${it.message}"
                }
            }
        }.start()
    }

    /**
     * Walks FIELD_LABELS in insertion order and skips missing or blank values. It formats percent
     * fields and the four money-like fields, then joins the results in pairs with four spaces. For
     * example, with only o and yc present it gives a single line "今开 x    昨收 y".
     */
    private fun formatFields(fields: Map<String, String>): List<String> =
        FIELD_LABELS.mapNotNull { (key, label) ->
            val raw = fields[key]?.trim().orEmpty()
            if (raw.isBlank()) return@mapNotNull null
            val value = when (key) {
                in PERCENT_FIELDS -> UiFormatters.formatPercentMaybe(raw)
                "v", "cje", "lt", "sz" -> UiFormatters.formatMoney(raw)
                else -> raw
            }
            "$label $value"
        }.chunked(2).map { it.joinToString("    ") }

    private fun speakCode(text: String): String = text.toList().joinToString(" ", transform = SpeakStockCodeChar())

    /**
     * Splits at the first dot and passes each decimal digit through SpokenDecimalDigit. For
     * example, "12.30%" becomes "12" + "点" + the spoken digits of "30", prefixed with 百分之. A
     * number without a dot is kept whole, and blank text gives "--".
     */
    private fun speakDecimal(text: String): String {
        val number = text.trim().removeSuffix("%")
        if (number.isBlank()) return "--"
        val decimals = number.substringAfter('.', "")
        val spoken = number.substringBefore('.') + if (decimals.isEmpty()) "" else "点" + decimals.toList().joinToString("", transform = SpokenDecimalDigit())
        return if (text.trim().endsWith("%")) "百分之$spoken" else spoken
    }

    // ---- K-line ----

    private fun buildFrameButtons() {
        // Builds one button per MAIN_FRAMES entry followed by a 更多 button, so each button's index
        // matches MAIN_FRAMES; updateFrameButtons relies on that.
        frameContainer.removeAllViews()
        (MAIN_FRAMES.map { it.label to { selectFrame(it) } } + ("更多" to { showMoreKlineDialog() })).forEach { (label, action) ->
            frameContainer.addView(TextView(this).apply {
                text = label
                setPadding(24, 16, 24, 16)
                setOnClickListener { action() }
            })
        }
        updateFrameButtons()
    }

    private fun updateFrameButtons() {
        for (i in 0 until frameContainer.childCount) {
            val view = frameContainer.getChildAt(i) as TextView
            // A button past MAIN_FRAMES (the 更多 button) is selected when the current frame is not
            // a main one, for example after 60分 was chosen in the dialog.
            val selected = MAIN_FRAMES.getOrNull(i)?.let { it == currentTimeFrame } ?: (currentTimeFrame !in MAIN_FRAMES)
            view.isSelected = selected
            view.setTextColor(ContextCompat.getColor(this, if (selected) R.color.colorPrimary else R.color.colorTextSecondary))
        }
    }

    /**
     * Reloads even when the frame is unchanged, so the dialog's adjust choice takes effect on the
     * same frame.
     */
    private fun selectFrame(frame: TimeFrame) {
        currentTimeFrame = frame
        updateFrameButtons()
        loadKline(refreshed = false)
    }

    /** The frames the "more K-line" dialog offers for this market. */
    private fun moreFrames(): List<TimeFrame> = when (market) {
        "sh", "sz", "bj" -> TimeFrame.values().filter { it != TimeFrame.INTRADAY }
        else -> listOf(TimeFrame.DAY, TimeFrame.WEEK, TimeFrame.MONTH, TimeFrame.YEAR)
    }

    private fun showMoreKlineDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_more_kline, null)
        val frameSpinner = view.findViewById<Spinner>(R.id.frame_spinner)
        val adjustSpinner = view.findViewById<Spinner>(R.id.adjust_spinner)
        val adjustLabel = view.findViewById<TextView>(R.id.adjust_label)
        val hintView = view.findViewById<TextView>(R.id.adjust_hint)
        val frames = moreFrames()
        frameSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, frames.map { it.label })
        // A current frame the dialog does not offer, such as intraday, gives index -1, which is
        // raised to the first entry.
        frameSpinner.setSelection(frames.indexOf(currentTimeFrame).coerceAtLeast(0))
        // The adjust options are first filled for the preselected frame, before the frame listener
        // is attached.
        bindAdjustOptions(this, adjustSpinner, adjustLabel, hintView, frames.getOrNull(frameSpinner.selectedItemPosition) ?: currentTimeFrame)
        frameSpinner.onItemSelectedListener = MoreKlineAdjustSelectionListener(frames, this, adjustSpinner, adjustLabel, hintView)
        // On 确定, the adjust choice is read only while its spinner is enabled, so a fixed option
        // leaves forwardAdjust as it was. Position 0 is 前复权 whenever two options are offered.
        AlertDialog.Builder(this)
            .setTitle("更多K线")
            .setView(view)
            .setPositiveButton("确定") { _, _ ->
                if (adjustSpinner.isEnabled) forwardAdjust = adjustSpinner.selectedItemPosition == 0
                selectFrame(frames.getOrNull(frameSpinner.selectedItemPosition) ?: currentTimeFrame)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * SH/SZ/BJ maps intraday onto the 5-minute frame with the intraday limit of 48, and asks for
     * adjustment only on adjustable frames. Hong Kong passes the frame name unchanged, with no
     * adjust flag, and asks for 330 bars for intraday.
     */
    private fun fetchBars(frame: TimeFrame, forwardAdjust: Boolean): List<KlineBar> = when (market) {
        "sh", "sz", "bj" -> IfzqKlineModule.fetchKlineBars(
            symbol,
            IfzqKlineModule.Frame.valueOf(if (frame == TimeFrame.INTRADAY) "MIN5" else frame.name),
            frame.limit,
            forwardAdjust && frame.adjustable
        )
        "hk" -> HongKongKlineModule.fetchKlineBars(
            symbol,
            HongKongKlineModule.Frame.valueOf(frame.name),
            if (frame == TimeFrame.INTRADAY) HK_INTRADAY_MINUTES else frame.limit
        )
        // Other markets have the backend's daily bars only: forward adjusted, or unadjusted.
        else -> when {
            // Other markets get no bars for frames other than DAY. loadKline then shows 暂无K线数据.
            frame != TimeFrame.DAY -> emptyList()
            forwardAdjust -> ApiClient.fetchKline(symbol).takeLast(frame.limit)
            else -> ApiClient.fetchDailyKline(symbol).takeLast(frame.limit)
        }
    }

    /** [refreshed] loads anew and reloads the indicators without their cache. */
    private fun loadKline(refreshed: Boolean) {
        // Frame and adjust are captured before the thread starts, so the request fetches what was
        // chosen when it was made.
        val frame = currentTimeFrame
        val adjust = forwardAdjust
        val request = ++klineRequest
        klineStatusView.text = "K线加载中…"
        Thread {
            val result = runCatching { fetchBars(frame, adjust) }
            runOnUiThread {
                // A later frame choice wins over an earlier request still running.
                if (isDestroyed || request != klineRequest) return@runOnUiThread
                // A failed fetch leaves the bars empty, so the chart is cleared and
                // scheduleIndicatorLoad returns without loading.
                bars = result.getOrDefault(emptyList())
                // Old indicator lines and groups are cleared before the new bars are drawn, so no
                // indicator from the previous frame appears against them.
                indicatorResult = null
                bindChart(scrollToLatest = true)
                renderGroups(emptyList())
                klineStatusView.text = result.exceptionOrNull()?.let { "K线加载失败：${it.message}" }
                    ?: if (bars.isEmpty()) "暂无K线数据" else listOf(frame.label, adjustText(frame)).filter { it.isNotBlank() }.joinToString(" · ")
                // A refresh forces fresh arrays and skips the cache. A frame change may reuse
                // cached arrays with the same key.
                scheduleIndicatorLoad(forceReload = refreshed, useCache = !refreshed, scrollToLatest = true, delayMs = 0L)
            }
        }.start()
    }

    /**
     * Matches the options bindAdjustOptions offers. Hong Kong always reads 前复权, and frames that
     * are not adjustable read nothing. For example, DAY with forwardAdjust off gives the status
     * "日K · 不复权".
     */
    private fun adjustText(frame: TimeFrame): String = when {
        market == "hk" -> "前复权"
        !frame.adjustable -> ""
        forwardAdjust -> "前复权"
        else -> "不复权"
    }

    /** Shows the bars with the loaded indicators; [scrollToLatest] scrolls to the latest bars. */
    private fun bindChart(scrollToLatest: Boolean, overlays: Set<*> = visibleOverlays) {
        val config = StockChartConfig()
        val lines = indicatorResult?.lines.orEmpty()
        // Overlays are taken in enum order rather than selection order, and only those with loaded
        // lines contribute; with none, the main chart gets no index.
        val shownOverlays = MainOverlay.values().filter { it in overlays }
        val overlayLines = shownOverlays.flatMap { lines[it.name].orEmpty() }
        val mainIndex: Index? = when {
            overlayLines.isEmpty() -> null
            // MA alone uses the MA label formatter built from the period list. BOLL alone, or MA
            // with BOLL, uses MainLineIndexLabel.
            shownOverlays.singleOrNull() == MainOverlay.MA -> Index.ExternalLineSet(overlayLines).apply { textFormatter = MaIndexLabel(settings.maPeriods) }
            else -> Index.ExternalLineSet(overlayLines).apply { textFormatter = MainLineIndexLabel(this) }
        }
        config.addChildCharts(KChartFactory(chart, KChartConfig(index = mainIndex)))
        // VOL is always added because it needs no indicator lines. MACD, KDJ and WR are left out
        // until their lines are loaded. WR, the remaining case, is drawn in a KDJ child chart with
        // its own lines.
        visibleSubIndicators.forEach { type ->
            val typeLines = lines[type.name]
            when {
                type == SubIndicatorType.VOL -> config.addChildCharts(VolumeChartFactory(chart, VolumeChartConfig()))
                typeLines == null -> Unit
                type == SubIndicatorType.MACD -> config.addChildCharts(
                    MacdChartFactory(chart, MacdChartConfig(index = Index.ExternalLineSet(typeLines).apply { textFormatter = MacdIndexLabel() }))
                )
                type == SubIndicatorType.KDJ -> config.addChildCharts(
                    KdjChartFactory(chart, KdjChartConfig(index = Index.ExternalLineSet(typeLines).apply { textFormatter = KdjIndexLabel() }))
                )
                else -> config.addChildCharts(
                    KdjChartFactory(chart, KdjChartConfig(index = Index.ExternalLineSet(typeLines).apply { textFormatter = MainLineIndexLabel(this) }))
                )
            }
        }
        // Each entity's time is its index in bars, not the bar's own time.
        val entities = bars.mapIndexed { i, bar ->
            KEntity(bar.high.toFloat(), bar.low.toFloat(), bar.open.toFloat(), bar.close.toFloat(), bar.volume.toLong(), i.toLong())
        }
        // Keeps the previous window unless scrolling to the latest bars or the old end no longer
        // exists.
        val previous = chart.getConfig()
        val end = if (scrollToLatest || previous.showEndIndex > entities.lastIndex) entities.lastIndex else previous.showEndIndex
        // With 240 bars and scrollToLatest, end is 239 and start is 239 - 80 + 1 = 160. With 50
        // bars start would be -30 and is clamped to 0.
        val start = if (scrollToLatest) end - VISIBLE_BARS + 1 else previous.showStartIndex
        // With no bars, end is -1 and both bounds become 0.
        config.setKEntities(entities, start.coerceIn(0, maxOf(0, end)), maxOf(0, end))
        chart.setConfig(config)
    }

    // ---- indicators ----

    private fun restoreIndicatorSelection() {
        // With nothing saved, MA is shown over the candles and VOL plus MACD below them.
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unknown names are skipped by catching valueOf's failure, so a saved empty string yields
        // an empty selection rather than the defaults.
        prefs.getString("overlays", "MA").orEmpty().split(',').mapNotNull { runCatching { MainOverlay.valueOf(it) }.getOrNull() }.let(visibleOverlays::addAll)
        prefs.getString("sub_indicators", "VOL,MACD").orEmpty().split(',').mapNotNull { runCatching { SubIndicatorType.valueOf(it) }.getOrNull() }.let(visibleSubIndicators::addAll)
    }

    private fun saveIndicatorSelection() {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("overlays", visibleOverlays.joinToString(",", transform = MainOverlayName()))
            .putString("sub_indicators", visibleSubIndicators.joinToString(",", transform = SubIndicatorTypeName()))
            .apply()
    }

    private fun buildIndicatorToggles() {
        val container = findViewById<LinearLayout>(R.id.indicator_toggle_container)
        // One generic helper serves both sets. Ticking adds or removes the item, saves the
        // selection, updates the summary and schedules a load after 300 ms, so quick successive
        // toggles cause one load.
        fun <T> toggle(label: String, item: T, set: LinkedHashSet<T>) = container.addView(CheckBox(this).apply {
            text = label
            isChecked = item in set
            setOnCheckedChangeListener { _, checked ->
                if (checked) set.add(item) else set.remove(item)
                saveIndicatorSelection()
                updateIndicatorSummary()
                scheduleIndicatorLoad(forceReload = false, useCache = true, scrollToLatest = false, delayMs = TOGGLE_DELAY_MS)
            }
        })
        MainOverlay.values().forEach { toggle(it.label, it, visibleOverlays) }
        SubIndicatorType.values().forEach { toggle(it.label, it, visibleSubIndicators) }
        updateIndicatorSummary()
    }

    private fun updateIndicatorSummary() {
        // An empty set shows 无 for its part.
        indicatorSummaryView.text = "主图：" + visibleOverlays.joinToString("、", transform = MainOverlayLabel()).ifBlank { "无" } +
            "    副图：" + visibleSubIndicators.joinToString("、", transform = SubIndicatorSummaryLabel()).ifBlank { "无" }
    }

    /** Posts one indicator load; a newer call within [delayMs] replaces it, so quick toggles load once. */
    private fun scheduleIndicatorLoad(forceReload: Boolean, useCache: Boolean, scrollToLatest: Boolean, delayMs: Long) {
        // The pending load is removed even when there are no bars yet, so toggling before the bars
        // arrive posts nothing; loadKline schedules again once they land.
        pendingIndicatorLoad?.let(handler::removeCallbacks)
        if (bars.isEmpty()) return
        // Ties arrays to the last bar's time, so a refresh that brings a new bar misses the cache.
        val cacheKey = IndicatorCacheKey(symbol, currentTimeFrame, forwardAdjust, bars.last().time)
        // Lists the selection in insertion order, so the same items ticked in a different order
        // make a different request key and load again.
        val shown = visibleOverlays.joinToString(",", transform = MainOverlayName()) + "|" +
            visibleSubIndicators.joinToString(",", transform = SubIndicatorTypeName())
        // Passes the current frame, bars, flags and a copy of the overlay set, so toggles made
        // after posting do not change what this load shows.
        val runnable = IndicatorLoadRunnable(
            this, currentTimeFrame, forceReload, useCache, symbol, cacheKey,
            MainOverlay.MA in visibleOverlays, MainOverlay.BOLL in visibleOverlays,
            SubIndicatorType.MACD in visibleSubIndicators, SubIndicatorType.KDJ in visibleSubIndicators,
            SubIndicatorType.VOL in visibleSubIndicators, SubIndicatorType.WR in visibleSubIndicators,
            bars, IndicatorRequestKey(cacheKey, shown, settings), shownIndicatorKey, bars.size, LinkedHashSet(visibleOverlays), scrollToLatest
        )
        pendingIndicatorLoad = runnable
        handler.postDelayed(runnable, delayMs)
    }

    /** Shows [result]; [overlays] are the main overlays chosen when the load was asked for. */
    private fun applyIndicators(requestKey: IndicatorRequestKey, result: IndicatorResult, failure: Throwable?, scrollToLatest: Boolean, overlays: Set<*>) {
        // Records the key as shown, so an identical later request is skipped.
        shownIndicatorKey = requestKey
        indicatorResult = result
        // A failure still shows the result, built from whatever arrays arrived and with the
        // missing ones computed from the bars.
        indicatorStatusView.text = failure?.let { "指标数据加载失败（${it.message}），已按K线计算" }.orEmpty()
        // Draws with the overlays chosen when the load was requested, not the current ones.
        bindChart(scrollToLatest, overlays)
        renderGroups(result.groups)
    }

    /**
     * Each group becomes one clickable line. MA and BOLL values get their own spoken labels, and
     * the other groups share one. A click hands the group's index to IndicatorDetailGroupClick.
     */
    private fun renderGroups(groups: List<IndicatorDetailGroup>) {
        groupContainer.removeAllViews()
        val click = IndicatorDetailGroupClick(groups, this)
        groups.forEachIndexed { index, group ->
            val values = group.rows.filter(NonParameterRowFilter())
            val accessibility = when (group.title) {
                "MA" -> MaAccessibilityLabel()
                "BOLL" -> BollAccessibilityLabel()
                else -> IndicatorAccessibilityLabel()
            }
            groupContainer.addView(TextView(this).apply {
                text = group.title + "  " + values.joinToString("  ", transform = CompactRowSummaryText())
                contentDescription = group.title + "，" + values.joinToString("，", transform = accessibility)
                setPadding(0, 12, 0, 12)
                setOnClickListener { click(index, ListRow(group.title)) }
            })
        }
    }

    /**
     * Unlike the compact line, the dialog lists every row, including the parameter row.
     */
    internal fun showIndicatorGroupDetailDialog(group: IndicatorDetailGroup) {
        AlertDialog.Builder(this)
            .setTitle(group.title)
            .setMessage(group.rows.joinToString("\n", transform = CompactRowSummaryText()))
            .setPositiveButton("关闭", null)
            .show()
    }

    // ---- announcements ----

    private fun loadAnnouncements() {
        // Asks for page 1 with 20 items. The list is cleared only when a result arrives, success
        // or failure, so the previous list stays visible while loading.
        announcementStatusView.text = "公告加载中…"
        Thread {
            val result = runCatching { ApiClient.fetchStockAnnouncements(symbol, 1, 20) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                announcementContainer.removeAllViews()
                result.onSuccess { items ->
                    announcementStatusView.text = if (items.isEmpty()) "暂无公告" else ""
                    items.forEach { item ->
                        announcementContainer.addView(TextView(this).apply {
                            text = "${item.title}\n${item.publishDate}"
                            setPadding(0, 12, 0, 12)
                            setOnClickListener { openAnnouncement(item) }
                        })
                    }
                }.onFailure { announcementStatusView.text = "公告加载失败：${it.message}" }
            }
        }.start()
    }

    private fun openAnnouncement(item: AnnouncementItem) {
        // Without a PDF path the stored content opens directly. Otherwise the PDF text is
        // extracted on a thread; blank text falls back to the stored content, then to a fixed
        // message.
        if (item.pdfPath.isBlank()) {
            openText(item.title, item.content.ifBlank { "暂无内容" })
            return
        }
        announcementStatusView.text = "正在读取公告…"
        Thread {
            val result = runCatching { PdfTextExtractor.extractFromUrl(this, item.pdfPath) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.onSuccess { text ->
                    announcementStatusView.text = ""
                    openText(item.title, text.ifBlank { item.content.ifBlank { "公告无可提取的文字" } })
                }.onFailure { announcementStatusView.text = "公告读取失败：${it.message}" }
            }
        }.start()
    }

    private fun openText(title: String, content: String) {
        startActivity(Intent(this, CommonTextActivity::class.java).putExtra("title", title).putExtra("content", content))
    }

    companion object {
        private const val PREFS = "stock_detail_indicators"
        private const val MENU_REFRESH = 1
        /**
         * The window size bindChart uses when scrolling to the latest bars.
         */
        private const val VISIBLE_BARS = 80
        private const val HK_INTRADAY_MINUTES = 330
        /**
         * The wait after a toggle before its indicator load runs, so the loads of rapid toggles
         * merge.
         */
        private const val TOGGLE_DELAY_MS = 300L
        /**
         * The order sets the frame buttons left to right, and the button indexes must match it.
         */
        private val MAIN_FRAMES = listOf(TimeFrame.INTRADAY, TimeFrame.DAY, TimeFrame.WEEK, TimeFrame.MONTH)
        private val FIELD_LABELS = linkedMapOf(
            "o" to "今开", "yc" to "昨收", "h" to "最高", "l" to "最低", "v" to "成交量", "cje" to "成交额",
            "hs" to "换手率", "zf" to "振幅", "lt" to "流通市值", "sz" to "总市值", "high_52w" to "52周最高", "low_52w" to "52周最低",
            "zdf60" to "60日涨跌幅", "zdfnc" to "年初至今"
        )
        /**
         * These fields get percent formatting in formatFields.
         */
        private val PERCENT_FIELDS = setOf("hs", "zf", "zdf60", "zdfnc")

        /** The backend's indicator arrays, kept for the session (touched on the main thread only). */
        internal val indicatorCache = HashMap<IndicatorCacheKey, Map<String, JSONArray>>()

        /**
         * Fills the adjust (复权) choice for [frame]: day to year bars of SH/SZ/BJ offer 前复权 and
         * 不复权; minute bars are never adjusted and Hong Kong bars are always forward adjusted, so
         * those show one fixed option and a hint.
         */
        fun bindAdjustOptions(activity: StockDetailActivity, adjustSpinner: Spinner, adjustLabel: TextView, hintView: TextView, frame: TimeFrame) {
            // Hong Kong is checked first, so Hong Kong minute frames also show a fixed 前复权.
            val (options, hint) = when {
                activity.market == "hk" -> listOf("前复权") to "港股K线固定为前复权"
                !frame.adjustable -> listOf("不复权") to "分时与分钟K线不复权"
                else -> listOf("前复权", "不复权") to ""
            }
            val choosable = options.size > 1
            adjustSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, options)
            // With two options, position 1 (不复权) is preselected when forward adjustment is off. A
            // single option is always at position 0 with the spinner disabled.
            adjustSpinner.setSelection(if (choosable && !activity.forwardAdjust) 1 else 0)
            adjustSpinner.isEnabled = choosable
            adjustLabel.isEnabled = choosable
            hintView.text = hint
            hintView.visibility = if (hint.isBlank()) View.GONE else View.VISIBLE
        }

        /**
         * Loads the indicators for [rows] (the K-line bars) and shows them unless a newer load was
         * asked for meanwhile. Nothing is loaded when [requestKey] is already shown ([previousKey])
         * and no reload is forced. SH/SZ/BJ day-to-year and minute bars take the backend's arrays
         * (standard parameters; kept in the cache when [useCache], fetched again on [forceReload]);
         * parameters other than the standard ones, other markets' bars and intraday bars are computed
         * from the bars.
         */
        fun loadIndicatorData(
            activity: StockDetailActivity,
            frame: TimeFrame,
            forceReload: Boolean,
            useCache: Boolean,
            symbol: String,
            cacheKey: IndicatorCacheKey,
            showMa: Boolean,
            showBoll: Boolean,
            showMacd: Boolean,
            showKdj: Boolean,
            showVol: Boolean,
            showWr: Boolean,
            rows: List<*>,
            requestKey: IndicatorRequestKey,
            previousKey: IndicatorRequestKey?,
            seriesCount: Int,
            visibleOverlays: LinkedHashSet<*>,
            scrollToLatest: Boolean
        ) {
            // Both checks run on the main thread before any work, so a load of what is already
            // shown costs nothing.
            if (activity.isDestroyed) return
            if (!forceReload && requestKey == previousKey) return
            // Recorded before the thread starts. Any later call overwrites it, and this load's
            // result is then dropped at the end.
            activity.latestIndicatorKey = requestKey
            val bars = rows.filterIsInstance<KlineBar>()
            val settings = requestKey.settings
            val standard = IndicatorParameterSettings()
            val wanted = mutableListOf<String>()
            // Backend arrays are wanted only for SH/SZ/BJ frames that have a level, so never for
            // intraday. BOLL, MACD and KDJ are wanted only with default parameters. MA is always
            // wanted; a period the array lacks is computed from the bars.
            if (frame.level != null && activity.market in setOf("sh", "sz", "bj")) {
                if (showMa) wanted += "ma"
                if (showBoll && settings.bollPeriod == standard.bollPeriod && settings.bollDeviationMultiplier == standard.bollDeviationMultiplier) wanted += "boll"
                if (showMacd && settings.macdFastPeriod == standard.macdFastPeriod && settings.macdSlowPeriod == standard.macdSlowPeriod &&
                    settings.macdSignalPeriod == standard.macdSignalPeriod) wanted += "macd"
                if (showKdj && settings.kdjPeriod == standard.kdjPeriod && settings.kdjKPeriod == standard.kdjKPeriod &&
                    settings.kdjDPeriod == standard.kdjDPeriod) wanted += "kdj"
            }
            // The cache is read only when allowed and no reload is forced, and indicators already
            // known are not fetched again.
            val known = if (useCache && !forceReload) indicatorCache[cacheKey].orEmpty() else emptyMap()
            val level = frame.level.orEmpty()
            // Adjust code "f" only when forward adjustment was requested and the frame is
            // adjustable; otherwise "n".
            val adjust = if (cacheKey.forwardAdjust && frame.adjustable) "f" else "n"
            Thread {
                // A copy, so the worker thread never changes the map held in the cache.
                val arrays = HashMap(known)
                // Fetching stops at the first failure. Arrays gathered so far still feed
                // buildIndicators, which computes the rest from the bars.
                val failure = runCatching {
                    wanted.filter { it !in arrays }.forEach { indicator ->
                        arrays[indicator] = ApiClient.fetchMairuiIndicatorArray(activity, symbol, activity.isIndex, indicator, level, adjust, seriesCount)
                    }
                }.exceptionOrNull()
                val result = buildIndicators(bars, arrays, settings, showMa, showBoll, showMacd, showKdj, showVol, showWr)
                activity.runOnUiThread {
                    // Written only after a fully successful fetch. It is written even when the
                    // result is dropped next, so a superseded load still fills the cache for its
                    // key.
                    if (failure == null) indicatorCache[cacheKey] = arrays
                    // Shows the result only while the activity lives and this request is still the
                    // latest.
                    if (activity.isDestroyed || activity.latestIndicatorKey != requestKey) return@runOnUiThread
                    activity.applyIndicators(requestKey, result, failure, scrollToLatest, visibleOverlays)
                }
            }.start()
        }

        private fun buildIndicators(
            bars: List<KlineBar>,
            arrays: Map<String, JSONArray>,
            settings: IndicatorParameterSettings,
            showMa: Boolean,
            showBoll: Boolean,
            showMacd: Boolean,
            showKdj: Boolean,
            showVol: Boolean,
            showWr: Boolean
        ): IndicatorResult {
            val entities = bars.mapIndexed { i, bar ->
                KEntity(bar.high.toFloat(), bar.low.toFloat(), bar.open.toFloat(), bar.close.toFloat(), bar.volume.toLong(), i.toLong())
            }
            // Each backend array is indexed by its t field reduced to digits, and each bar is
            // looked up the same way. Times that differ only in separators therefore match.
            val byTime = arrays.mapValues { (_, array) ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }.associateBy { it.optString("t").filter(Char::isDigit) }
            }

            /** The backend's field [key] of [indicator] per bar, or null when the array lacks it. */
            fun server(indicator: String, key: String): List<Float?>? {
                // Null when the indicator was not fetched or no row has the key; the caller then
                // computes the whole indicator. A bar with no matching row, or a NaN value, gets
                // null, which leaves a gap in that line.
                val rows = byTime[indicator] ?: return null
                if (rows.values.none { it.has(key) }) return null
                return bars.map { bar -> rows[bar.time.filter(Char::isDigit)]?.optDouble(key)?.takeIf { !it.isNaN() }?.toFloat() }
            }

            fun lines(labels: List<String>, indicator: String, keys: List<String>, local: () -> List<List<Float?>>): List<Index.ExternalLineSet.Line> {
                // Every key must come from the backend or the whole indicator is computed from the
                // bars, so the lines of one indicator never mix sources. The labels are zipped
                // with the values in order.
                val values = keys.map { server(indicator, it) }.takeIf { all -> all.all { it != null } }?.map { it!! } ?: local()
                return labels.zip(values) { label, line -> Index.ExternalLineSet.Line(label, line) }
            }

            val lines = LinkedHashMap<String, List<Index.ExternalLineSet.Line>>()
            val params = LinkedHashMap<String, String>()
            if (showMa) {
                // Each MA period is looked up on its own. For example, with periods 5 and 7 the
                // backend may supply MA5 while MA7 is computed.
                lines["MA"] = settings.maPeriods.flatMap { period ->
                    lines(listOf("MA$period"), "ma", listOf("ma$period")) { Index.MA("$period").calculate(entities) }
                }
                params["MA"] = settings.maPeriods.joinToString(",")
            }
            if (showBoll) {
                val param = "${settings.bollPeriod},${settings.bollDeviationMultiplier}"
                lines["BOLL"] = lines(listOf("MID", "UPPER", "LOWER"), "boll", listOf("mid", "upper", "lower")) { Index.BOLL(param).calculate(entities) }
                params["BOLL"] = param
            }
            if (showVol) {
                params["VOL"] = "成交量"
            }
            if (showMacd) {
                val param = "${settings.macdFastPeriod},${settings.macdSlowPeriod},${settings.macdSignalPeriod}"
                lines["MACD"] = lines(listOf("DIFF", "DEA", "MACD"), "macd", listOf("diff", "dea", "macd")) { Index.MACD(param).calculate(entities) }
                params["MACD"] = param
            }
            if (showKdj) {
                val param = "${settings.kdjPeriod},${settings.kdjKPeriod},${settings.kdjDPeriod}"
                lines["KDJ"] = lines(listOf("K", "D", "J"), "kdj", listOf("k", "d", "j")) { Index.KDJ(param).calculate(entities) }
                params["KDJ"] = param
            }
            if (showWr) {
                val periods = listOf(settings.williamsPrimaryPeriod, settings.williamsSecondaryPeriod)
                // Williams %R is always computed from the bars and never fetched.
                lines["WR"] = periods.map { period -> Index.ExternalLineSet.Line("WR$period", williams(bars, period)) }
                params["WR"] = periods.joinToString(",")
            }
            // The insertion order of params (MA, BOLL, VOL, MACD, KDJ, WR) fixes the group order.
            // Each group starts with a 参数 row, followed by the last bar's value of each line to
            // two decimals, or -- when missing.
            val groups = params.map { (title, param) ->
                val values = if (title == "VOL") {
                    // VOL shows the last bar's volume through formatMoney, or -- when there are no
                    // bars.
                    listOf(ListRow("VOL", bars.lastOrNull()?.let { UiFormatters.formatMoney(it.volume.toString()) } ?: "--"))
                } else {
                    lines[title].orEmpty().map { line -> ListRow(line.label, line.values.lastOrNull()?.let { String.format(Locale.US, "%.2f", it) } ?: "--") }
                }
                IndicatorDetailGroup(title, listOf(ListRow("参数", param)) + values)
            }
            return IndicatorResult(lines, groups)
        }

        /** Williams %R over [period] bars: (highest high − close) / (highest high − lowest low) × 100. */
        private fun williams(bars: List<KlineBar>, period: Int): List<Float?> = bars.indices.map { i ->
            if (i + 1 < period) return@map null
            // The window is the period bars ending at i, and the first period - 1 bars get null.
            // For example, period 14 gives null for indexes 0 to 12 and a value from index 13 on.
            val window = bars.subList(i - period + 1, i + 1)
            val high = window.maxOf { it.high }
            val low = window.minOf { it.low }
            // A flat window would divide by zero, so it yields 0. For example, high 12, low 10 and
            // close 11 give (12 - 11) / (12 - 10) × 100 = 50.
            if (high == low) 0f else ((high - bars[i].close) / (high - low) * 100.0).toFloat()
        }
    }
}
