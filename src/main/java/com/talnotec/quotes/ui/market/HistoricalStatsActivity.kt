/*
 * Shows price statistics for one stock over a chosen number of recent daily bars: the highest
 * high, the lowest low, golden-ratio levels between them, moving averages of closes and a per-bar
 * open/high/low/close list. A tap on the stat button reads the period from the spinner, loads bars
 * once on a background thread, caches them in the activity and then recomputes all three lists
 * from that cache. Later taps reuse the cached bars and only redo the calculation for the newly
 * chosen period and ratio chips.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.talnotec.quotes.R
import com.talnotec.quotes.data.IfzqKlineModule
import com.talnotec.quotes.data.KlineBar
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

class HistoricalStatsActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var periodSpinner: Spinner
    private lateinit var ratioChipGroup: ChipGroup
    private lateinit var highValue: android.widget.TextView
    private lateinit var lowValue: android.widget.TextView
    private lateinit var statButton: MaterialButton
    private lateinit var goldenList: RecyclerView
    private lateinit var maList: RecyclerView
    private lateinit var dailyList: RecyclerView
    private lateinit var loadingIndicator: ProgressBar

    private lateinit var goldenAdapter: SimpleRowAdapter
    private lateinit var maAdapter: SimpleRowAdapter
    private lateinit var dailyAdapter: SimpleRowAdapter

    /**
     * Filled from the launching intent by onCreate; a missing extra becomes an empty string, which
     * performStatistics rejects with a toast.
     */
    private var stockCode: String = ""
    private var stockName: String = ""
    /**
     * Cache of fetched bars; while it is empty the next load request fetches again, so an empty
     * fetch result is retried on the next tap.
     */
    private var bars: List<KlineBar> = emptyList()
    /**
     * Set and cleared only on the main thread, around one background fetch, so overlapping taps do
     * not start a second thread.
     */
    private var isFetching: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check returns false the activity finishes before any view is inflated; the
        // return is needed because the lateinit views below would otherwise be used.
        if (!VipAccess.ensureVip(this, "历史统计")) {
            finish()
            return
        }
        setContentView(R.layout.activity_historical_stats)

        stockCode = intent.getStringExtra(EXTRA_STOCK_CODE).orEmpty()
        stockName = intent.getStringExtra(EXTRA_STOCK_NAME).orEmpty()

        toolbar = findViewById(R.id.toolbar)
        periodSpinner = findViewById(R.id.period_spinner)
        ratioChipGroup = findViewById(R.id.ratio_chip_group)
        highValue = findViewById(R.id.high_value)
        lowValue = findViewById(R.id.low_value)
        statButton = findViewById(R.id.stat_button)
        goldenList = findViewById(R.id.golden_list)
        maList = findViewById(R.id.ma_list)
        dailyList = findViewById(R.id.daily_list)
        loadingIndicator = findViewById(R.id.loading_indicator)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "历史统计"
        }
        toolbar.setNavigationOnClickListener { finish() }

        setTitleInfo()
        setupSpinner()
        setupLists()
        setupRatioChips()

        statButton.setOnClickListener { performStatistics() }
    }

    private fun setTitleInfo() {
        findViewById<android.widget.TextView>(R.id.stock_title).text = stockName
        findViewById<android.widget.TextView>(R.id.stock_code).text = stockCode
    }

    private fun setupSpinner() {
        // Spinner positions match DAY_OPTIONS indexes, which performStatistics relies on to turn
        // the selected position back into a day count.
        val options = DAY_OPTIONS.map { it.toString() }
        periodSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            options
        )
    }

    /**
     * Must run in onCreate before any stat tap, since renderStatistics updates these lateinit
     * adapters.
     */
    private fun setupLists() {
        goldenAdapter = SimpleRowAdapter(mutableListOf())
        maAdapter = SimpleRowAdapter(mutableListOf())
        dailyAdapter = SimpleRowAdapter(mutableListOf())
        goldenList.layoutManager = LinearLayoutManager(this)
        goldenList.adapter = goldenAdapter
        maList.layoutManager = LinearLayoutManager(this)
        maList.adapter = maAdapter
        dailyList.layoutManager = LinearLayoutManager(this)
        dailyList.adapter = dailyAdapter
        goldenAdapter.update(emptyList())
        maAdapter.update(emptyList())
        dailyAdapter.update(emptyList())
    }

    private fun setupRatioChips() {
        val defaultSelection = listOf(R.id.chip_618, R.id.chip_382)
        // Pre-checks the 0.618 and 0.382 chips; the safe call skips a chip id that is not in this
        // group.
        defaultSelection.forEach { ratioChipGroup.findViewById<Chip>(it)?.isChecked = true }
    }

    private fun performStatistics() {
        if (stockCode.isBlank()) {
            Toast.makeText(this, "请输入正确的股票代码", Toast.LENGTH_SHORT).show()
            return
        }
        // getOrNull covers a position outside the list, such as -1 when nothing is selected, which
        // falls back to the first option, 5 days.
        val days = DAY_OPTIONS.getOrNull(periodSpinner.selectedItemPosition) ?: DAY_OPTIONS.first()
        loadBarsIfNeeded { cachedBars ->
            bars = cachedBars
            if (bars.isEmpty()) {
                Toast.makeText(this, "未获取到历史数据", Toast.LENGTH_SHORT).show()
                return@loadBarsIfNeeded
            }
            renderStatistics(days)
        }
    }

    private fun renderStatistics(days: Int) {
        // Keeps the newest days bars after sorting by time; for example days 30 with 12 cached
        // bars keeps all 12.
        val targetBars = bars.sortedBy { it.time }.takeLast(days.coerceAtMost(bars.size))
        if (targetBars.isEmpty()) {
            Toast.makeText(this, "可用数据不足", Toast.LENGTH_SHORT).show()
            return
        }
        val high = targetBars.maxOf { it.high }
        val low = targetBars.minOf { it.low }
        highValue.text = "最高 ${formatPrice(high)}"
        lowValue.text = "最低 ${formatPrice(low)}"

        val goldenRatios = selectedGoldenRatios()
        val goldenRows = goldenRatios.map { ratio ->
            val value = high - (high - low) * ratio
            ListRow("黄金分割 ${formatRatio(ratio)}", formatPrice(value))
        }
        goldenAdapter.update(goldenRows)

        val closes = targetBars.map { it.close }
        // Averages use only closes inside the chosen window, so with days 20 only MA5, MA10 and
        // MA20 appear and longer lengths are dropped.
        val maRows = MA_LENGTHS.mapNotNull { length ->
            if (closes.size < length) return@mapNotNull null
            val avg = closes.takeLast(length).average()
            ListRow("MA$length", formatPrice(avg))
        }
        maAdapter.update(maRows)

        val dailyRows = targetBars.map { bar ->
            val label = bar.time
            val value =
                "开:${formatPrice(bar.open)} 高:${formatPrice(bar.high)} 低:${formatPrice(bar.low)} 收:${formatPrice(bar.close)}"
            ListRow(label, value)
        }
        dailyAdapter.update(dailyRows)
    }

    private fun selectedGoldenRatios(): List<Double> {
        // With no chip checked the result falls back to 0.618 and 0.382, the same pair pre-checked
        // at startup.
        if (ratioChipGroup.checkedChipIds.isEmpty()) {
            return listOf(0.618, 0.382)
        }
        // Keeps the group's checked order and drops any checked id that has no entry in RATIO_IDS.
        return ratioChipGroup.checkedChipIds.mapNotNull { id -> RATIO_IDS[id] }
    }

    /**
     * Calls onResult at once when bars are cached; otherwise fetches on a new thread and posts the
     * result back with runOnUiThread, so bars and isFetching are only written on the main thread.
     */
    private fun loadBarsIfNeeded(onResult: (List<KlineBar>) -> Unit) {
        if (bars.isNotEmpty()) {
            onResult(bars)
            return
        }
        if (isFetching) {
            // A request made while a fetch is running is dropped and its callback is never called;
            // showLoading also disables the button for that time.
            return
        }
        isFetching = true
        showLoading(true)
        Thread {
            val result = try {
                fetchHistoricalBars()
            } catch (e: Exception) {
                runOnUiThread {
                    isFetching = false
                    showLoading(false)
                    Toast.makeText(
                        this,
                        "加载历史数据失败：${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return@Thread
            }
            runOnUiThread {
                isFetching = false
                showLoading(false)
                bars = result
                onResult(bars)
            }
        }.start()
    }

    private fun showLoading(show: Boolean) {
        loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
        statButton.isEnabled = !show
    }

    private fun fetchHistoricalBars(): List<KlineBar> {
        Log.i(TAG, "fetch historical bars for $stockCode")
        return IfzqKlineModule.fetchKlineBars(stockCode, 600)
    }

    /**
     * BigDecimal(double) uses the exact binary value, so 2.675, stored slightly below itself,
     * rounds HALF_UP to "2.67"; NaN or infinity make the constructor throw and fall back to
     * toString.
     */
    private fun formatPrice(value: Double): String {
        return try {
            BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString()
        } catch (e: Exception) {
            value.toString()
        }
    }

    private fun formatRatio(value: Double): String {
        // The 1e-6 tolerance maps the four chip ratios to fixed labels; other values use valueOf
        // with trailing zeros stripped, so 0.75 gives "0.75" and 1.0 gives "1".
        return when {
            abs(value - 0.618) < 1e-6 -> "0.618"
            abs(value - 0.5) < 1e-6 -> "0.5"
            abs(value - 0.382) < 1e-6 -> "0.382"
            abs(value - 0.236) < 1e-6 -> "0.236"
            else -> BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        }
    }

    companion object {
        private const val TAG = "HistoricalStatsActivity"
        const val EXTRA_STOCK_CODE = "extra_stock_code"
        const val EXTRA_STOCK_NAME = "extra_stock_name"
        /**
         * The largest option, 600, matches the bar count requested in fetchHistoricalBars, so
         * longer periods never get more bars than one fetch returns.
         */
        private val DAY_OPTIONS = listOf(5, 10, 20, 30, 50, 60, 120, 250, 600)
        private val MA_LENGTHS = listOf(5, 10, 20, 30, 60, 120)
        private val RATIO_IDS = mapOf(
            R.id.chip_618 to 0.618,
            R.id.chip_5 to 0.5,
            R.id.chip_382 to 0.382,
            R.id.chip_236 to 0.236
        )

        /**
         * Entry point for callers; it puts the code and name under the extra keys that onCreate
         * reads back.
         */
        fun open(context: Context, stockCode: String, stockName: String) {
            val intent = Intent(context, HistoricalStatsActivity::class.java).apply {
                putExtra(EXTRA_STOCK_CODE, stockCode)
                putExtra(EXTRA_STOCK_NAME, stockName)
            }
            context.startActivity(intent)
        }
    }
}
