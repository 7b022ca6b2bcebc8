/*
 * Loads one market data list, chosen by the mode and code extras, and shows it as title and
 * subtitle rows. onCreate reads the mode into a field, shows a single loading row and calls
 * loadData, which queries NativeMarketRepository on a background thread and posts the rows back to
 * the main thread. For ETF and market-list modes, canOpenRow decides which rows look clickable,
 * and openRowIfSupported pulls a 5 or 6 digit security code from the row text, adds an exchange
 * suffix and opens a detail screen. All three paths read the same mode field, so it must be set
 * before loadData runs or any row is shown.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.NativeMarketRepository
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import java.util.Locale

class NativeDataListActivity : AppCompatActivity() {
    private lateinit var adapter: SimpleRowAdapter
    /**
     * Stays empty when the mode extra is missing, which sends loadData to the empty branch and
     * shows the no-data row.
     */
    private var mode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)
        mode = intent.getStringExtra(EXTRA_MODE).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "数据详情" }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        // This placeholder row stays until loadData calls adapter.update, which is why the adapter
        // is a field rather than a local.
        adapter = SimpleRowAdapter(mutableListOf(ListRow("加载中", "正在请求$title")), onClick = { row ->
            openRowIfSupported(row)
        }, isClickable = ::canOpenRow)
        recycler.adapter = adapter
        loadData()
    }

    private fun loadData() {
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        // Repository calls run off the main thread; only the adapter update is posted back with
        // runOnUiThread.
        Thread {
            val rows = try {
                when (mode) {
                    MODE_INSTRUMENT -> NativeMarketRepository.loadInstrument(code)
                    MODE_MARGIN -> NativeMarketRepository.loadMargin(code)
                    MODE_FUND_FLOW -> NativeMarketRepository.loadFundFlow(code)
                    MODE_STOP_PRICE -> NativeMarketRepository.loadStopPrices(code)
                    MODE_DEPTH -> NativeMarketRepository.loadDepth(code)
                    MODE_BOARD_RANK -> NativeMarketRepository.loadBoardRank(code)
                    MODE_PLATE -> NativeMarketRepository.loadPlate(code)
                    MODE_MARKET_LIST -> NativeMarketRepository.loadMarketList(code)
                    MODE_HK_WARRANT -> NativeMarketRepository.loadHkWarrants()
                    MODE_ETF_OVERVIEW -> NativeMarketRepository.loadEtfOverview()
                    // The three ETF ranking modes share one loader, which gets the suffix after
                    // "etf_", e.g. "etf_gm" becomes "gm". Modes with no branch here, such as
                    // MODE_RANGE, yield an empty list.
                    MODE_ETF_SCALE, MODE_ETF_PREMIUM, MODE_ETF_CHANGE -> NativeMarketRepository.loadEtfRank(mode.substringAfter("etf_"))
                    else -> emptyList()
                }
            } catch (e: Exception) {
                // Any exception from a loader becomes one failure row showing its message, so the
                // screen never stays on the loading row.
                listOf(ListRow("加载失败", e.message ?: "未知错误"))
            }
            // An empty result is swapped for a single no-data row so the list is never blank.
            runOnUiThread { adapter.update(rows.ifEmpty { listOf(ListRow("暂无数据", "当前接口未返回可展示内容")) }) }
        }.start()
    }

    private fun openRowIfSupported(row: ListRow) {
        // Uppercasing lets a lowercase suffix such as ".sz" match the patterns below.
        val haystack = "${row.title} ${row.subtitle}".uppercase(Locale.ROOT)
        // Finds 5 or 6 digits that are not preceded by another digit and are followed by an
        // exchange suffix, e.g. "000001.SZ" gives group 1 "000001" and group 2 "SZ".
        val exchangeMatch = Regex("(?<!\\d)(\\d{5,6})\\.(SH|SZ|BJ|HK)(?![A-Z])").find(haystack)
        // Falls back to any bare 5 or 6 digit run; if neither pattern matches, the click does
        // nothing. With the fallback, exchangeMatch stays null and the suffix is inferred below.
        val code = exchangeMatch?.groupValues?.getOrNull(1)
            ?: Regex("(?<!\\d)\\d{5,6}(?!\\d)").find(haystack)?.value
            ?: return
        when {
            // ETF rows ignore any suffix in the text and rebuild it from the code prefix; an
            // unknown prefix ends the click silently.
            mode == MODE_ETF_OVERVIEW || mode.startsWith("etf_") -> {
                val standard = standardEtfCode(code) ?: return
                startActivity(
                    Intent(this, StockDetailActivity::class.java)
                        .putExtra("name", row.title)
                        .putExtra("code", standard)
                        .putExtra("subject_type", "stock")
                )
            }
            // The all-funds list opens the fund screen with the bare code and no exchange suffix.
            mode == MODE_MARKET_LIST && intent.getStringExtra(EXTRA_CODE) in setOf("fund_all_list") -> {
                startActivity(FundDetailActivity.intent(this, code, row.title))
            }
            mode == MODE_MARKET_LIST && intent.getStringExtra(EXTRA_CODE) in setOf("fund_etf_list") -> {
                val standard = standardEtfCode(code) ?: return
                startActivity(
                    Intent(this, StockDetailActivity::class.java)
                        .putExtra("name", row.title)
                        .putExtra("code", standard)
                        .putExtra("subject_type", "stock")
                )
            }
            // A suffix found in the text wins over inference; only a bare code goes through
            // inferMarketListCode, which can return null and end the click.
            mode == MODE_MARKET_LIST -> {
                val listKind = intent.getStringExtra(EXTRA_CODE).orEmpty()
                val standard = when (exchangeMatch?.groupValues?.getOrNull(2)) {
                    "SH" -> "${code}.SH"
                    "SZ" -> "${code}.SZ"
                    "BJ" -> "${code}.BJ"
                    "HK" -> "${code.padStart(5, '0')}.HK"
                    else -> inferMarketListCode(listKind, code) ?: return
                }
                // List codes beginning with "index_" open the detail screen as an index, and every
                // other list opens it as a stock.
                val subjectType = if (listKind.startsWith("index_")) "index" else "stock"
                startActivity(
                    Intent(this, StockDetailActivity::class.java)
                        .putExtra("name", row.title)
                        .putExtra("code", standard)
                        .putExtra("subject_type", subjectType)
                )
            }
        }
    }

    /**
     * Uses the same mode gate as openRowIfSupported but only checks that some code is present, so
     * a row can look clickable while openRowIfSupported still returns without opening anything,
     * e.g. an ETF code with an unlisted prefix.
     */
    private fun canOpenRow(row: ListRow): Boolean {
        if (mode != MODE_ETF_OVERVIEW && !mode.startsWith("etf_") && mode != MODE_MARKET_LIST) return false
        val haystack = "${row.title} ${row.subtitle}".uppercase(Locale.ROOT)
        return Regex("(?<!\\d)\\d{5,6}(?:\\.(?:SH|SZ|BJ|HK))?(?!\\d)").containsMatchIn(haystack)
    }

    /**
     * A-share lists need exactly 6 digits: "600519" gives "600519.SH", "830799" gives "830799.BJ"
     * and "300750" gives "300750.SZ". For index lists, a "399" prefix goes to SZ and anything else
     * to SH.
     */
    private fun inferMarketListCode(listKind: String, code: String): String? {
        return when (listKind) {
            "stock_list", "new_stock", "stock_kc_list" -> when {
                code.length != 6 -> null
                code.startsWith("6") || code.startsWith("9") || code.startsWith("5") -> "$code.SH"
                code.startsWith("4") || code.startsWith("8") -> "$code.BJ"
                else -> "$code.SZ"
            }
            "stock_hk_list" -> "${code.padStart(5, '0')}.HK"
            "index_hs_list" -> if (code.startsWith("399")) "${code.padStart(6, '0')}.SZ" else "${code.padStart(6, '0')}.SH"
            "index_bj_list" -> "${code.padStart(6, '0')}.BJ"
            else -> null
        }
    }

    /**
     * Maps ETF codes to an exchange by prefix alone, e.g. "159915" gives "159915.SZ" and "510300"
     * gives "510300.SH"; any prefix not listed returns null.
     */
    private fun standardEtfCode(code: String): String? {
        return when {
            code.startsWith("159") || code.startsWith("16") -> "$code.SZ"
            code.startsWith("510") ||
                code.startsWith("511") ||
                code.startsWith("512") ||
                code.startsWith("513") ||
                code.startsWith("515") ||
                code.startsWith("516") ||
                code.startsWith("517") ||
                code.startsWith("518") ||
                code.startsWith("519") ||
                code.startsWith("520") ||
                code.startsWith("560") ||
                code.startsWith("561") ||
                code.startsWith("562") ||
                code.startsWith("563") ||
                code.startsWith("588") -> "$code.SH"
            else -> null
        }
    }

    companion object {
        /**
         * The extra keys are private, so callers outside this class set them only through
         * intent().
         */
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_MODE = "extra_mode"
        private const val EXTRA_CODE = "extra_code"
        const val MODE_INSTRUMENT = "instrument"
        const val MODE_RANGE = "range"
        const val MODE_MARGIN = "margin"
        const val MODE_FUND_FLOW = "fund_flow"
        const val MODE_STOP_PRICE = "stop_price"
        const val MODE_DEPTH = "depth"
        const val MODE_BOARD_RANK = "board_rank"
        const val MODE_PLATE = "plate"
        const val MODE_MARKET_LIST = "market_list"
        const val MODE_HK_WARRANT = "hk_warrant"
        const val MODE_ETF_OVERVIEW = "etf_overview"
        const val MODE_ETF_SCALE = "etf_gm"
        const val MODE_ETF_PREMIUM = "etf_yj"
        const val MODE_ETF_CHANGE = "etf_zd"

        /**
         * The code defaults to empty for modes whose loader ignores it.
         */
        fun intent(context: Context, title: String, mode: String, code: String = ""): Intent {
            return Intent(context, NativeDataListActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_CODE, code)
        }
    }
}
