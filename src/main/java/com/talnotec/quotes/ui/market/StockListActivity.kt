/*
 * Shows a list of stocks and keeps its prices live while the screen is visible. onCreate reads the
 * intent extras and picks one source: a ranking, new stocks, members of a category code, a fixed
 * list of five codes, a live pool over a websocket, or a dated HTTP pool lookup. Each loader
 * fetches on a background thread and hands the result back through runOnUiThread, then stores it
 * in latestBaseList. Where startQuotePolling is called, a main-thread runnable fetches quotes for
 * those codes every three seconds, merges them into the items, and resubmits the list to the
 * adapter. onPause, onResume and onDestroy stop, resume and end this polling.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PoolWebSocketClient
import com.talnotec.quotes.data.StockItem
import com.talnotec.quotes.data.WatchRealtimeQuote
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Most state is written on the main thread, while the flags marked volatile are also read by
 * worker threads.
 */
class StockListActivity : AppCompatActivity() {
    private lateinit var recycler: RecyclerView
    private lateinit var stockAdapter: StockAdapter
    private var poolWebSocketClient: PoolWebSocketClient? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the item list without quotes that each poll merges into; the adapter is given new
     * merged copies, so this list keeps the codes from the load.
     */
    private var latestBaseList: List<StockItem> = emptyList()
    /**
     * Set while a quote fetch thread is running, so a poll tick that comes during a slow request
     * skips instead of starting a second fetch.
     */
    @Volatile
    private var quoteRequestInFlight = false
    @Volatile
    private var quotePollingEnabled = false
    @Volatile
    private var destroyed = false
    /**
     * Switches both code rewriting and quote fetching to the index path; it is set once from the
     * title extra.
     */
    private var indexBatchOnly = false
    /**
     * Only the category path sets this, so merged quotes are sorted by change percent, highest
     * first.
     */
    private var quoteSortByChangeDesc = false
    private var rankingMarket = "hs"
    /**
     * Reposts itself every QUOTE_POLL_MS until quotePollingEnabled is cleared or the activity is
     * destroyed, so one post keeps the loop running.
     */
    private val quotePollRunnable = object : Runnable {
        override fun run() {
            if (!quotePollingEnabled || destroyed) return
            refreshListQuotesOnce()
            uiHandler.postDelayed(this, QUOTE_POLL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        recycler = findViewById(R.id.recycler)

        val title = intent.getStringExtra("title") ?: "行情列表"
        val poolKey = intent.getStringExtra("pool_key").orEmpty()
        val rankingKey = intent.getStringExtra("ranking_key").orEmpty()
        val hszgCode = intent.getStringExtra("hszg_code").orEmpty()
        val pageMode = intent.getStringExtra("page_mode").orEmpty()
        // Compares the title, not a dedicated extra, so a list opened with either of these two
        // exact titles gets index handling.
        indexBatchOnly = title.trim() == "大盘指数" || title.trim() == "沪深主要指数"

        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        // With no item animator, resubmitting the whole list every three seconds does not play an
        // animation on every row.
        recycler.itemAnimator = null
        stockAdapter = StockAdapter(emptyList()) { item ->
            openDetail(item)
        }
        recycler.adapter = stockAdapter

        // Source extras are checked in a fixed order and the first match returns, so a ranking key
        // wins over page_mode, the category code and the pool key.
        if (rankingKey.isNotBlank()) {
            val rising = rankingKey == "up"
            // A blank or missing market extra keeps the default "hs".
            rankingMarket = intent.getStringExtra("market").orEmpty().ifBlank { rankingMarket }
            loadRealtimeRanking(recycler, rising)
            return
        }

        if (pageMode == "new_stock") {
            loadNewStocks()
            return
        }

        if (hszgCode.isNotBlank()) {
            quoteSortByChangeDesc = true
            loadCategoryMembers(recycler, hszgCode)
            return
        }

        // With no pool key a fixed list of five codes is shown without quotes, because
        // startQuotePolling is never called on this path.
        if (poolKey.isBlank()) {
            latestBaseList = listOf(
                StockItem("600519", "贵州茅台"),
                StockItem("000001", "平安银行"),
                StockItem("600036", "招商银行"),
                StockItem("300750", "宁德时代"),
                StockItem("000858", "五粮液"),
            )
            stockAdapter.submitItems(latestBaseList)
            return
        }

        if (isRealtimePoolKey(poolKey)) {
            loadRealtimePool(poolKey)
            return
        }

        // Pool keys not in the realtime set are loaded once by date and shown without polling.
        Thread {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val cal = Calendar.getInstance()
                var loaded = emptyList<StockItem>()
                var error: String? = null
                // Tries today and then each earlier day, 16 dates in all, and stops at the first
                // date that returns items; if every call fails, error holds only the last
                // exception's message.
                for (attempt in 0 until 16) {
                    val d = sdf.format(cal.time)
                    try {
                        val list = ApiClient.fetchStockPool(poolKey, d)
                        if (list.isNotEmpty()) {
                            loaded = list
                            break
                        }
                    } catch (e: Exception) {
                        error = e.message
                    }
                    cal.add(Calendar.DAY_OF_MONTH, -1)
                }
                runOnUiThread {
                    latestBaseList = loaded
                    stockAdapter.submitItems(loaded)
                    if (loaded.isEmpty()) {
                        val msg = if (!error.isNullOrBlank()) "加载失败：$error" else "近15天暂无股池数据"
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Restarts polling only if a loader enabled it; removing the callback first keeps two copies
     * of the runnable from being queued.
     */
    override fun onResume() {
        super.onResume()
        if (quotePollingEnabled) {
            uiHandler.removeCallbacks(quotePollRunnable)
            uiHandler.post(quotePollRunnable)
        }
    }

    override fun onPause() {
        super.onPause()
        uiHandler.removeCallbacks(quotePollRunnable)
    }

    /**
     * destroyed is set before cleanup so worker threads that are still running see it and drop
     * their results instead of touching the adapter.
     */
    override fun onDestroy() {
        destroyed = true
        quotePollingEnabled = false
        poolWebSocketClient?.close()
        poolWebSocketClient = null
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Needs a stored login token; without one it shows a message and falls back to the dated HTTP
     * lookup.
     */
    private fun loadRealtimePool(poolKey: String) {
        stopQuotePolling()
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "请先登录后查看实时股池", Toast.LENGTH_SHORT).show()
            loadStockPoolByHttpFallback(poolKey)
            return
        }
        // Closes any earlier client before creating a new one, so only one socket feeds the list
        // at a time.
        poolWebSocketClient?.close()
        poolWebSocketClient = PoolWebSocketClient(
            context = this,
            userToken = token,
            poolKey = poolKey,
            callback = object : PoolWebSocketClient.Callback {
                // Each snapshot replaces the base list; an empty snapshot stops polling, and a
                // non-empty one starts it again.
                override fun onSnapshot(items: List<StockItem>) {
                    latestBaseList = items
                    stockAdapter.submitItems(items)
                    if (items.isEmpty()) {
                        Toast.makeText(this@StockListActivity, "当前股池暂无数据", Toast.LENGTH_SHORT).show()
                        stopQuotePolling()
                    } else {
                        refreshListQuotesOnce()
                        startQuotePolling()
                    }
                }

                // On a socket error the list is reloaded once over HTTP; the socket client is left
                // in place.
                override fun onError(message: String) {
                    Toast.makeText(this@StockListActivity, "长连接加载失败，已切换历史接口：$message", Toast.LENGTH_LONG).show()
                    loadStockPoolByHttpFallback(poolKey)
                }
            }
        )
        poolWebSocketClient?.start()
    }

    /**
     * Uses the same 16-day walk as onCreate, but on success it also starts quote polling for the
     * loaded pool.
     */
    private fun loadStockPoolByHttpFallback(poolKey: String) {
        Thread {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val cal = Calendar.getInstance()
                var loaded = emptyList<StockItem>()
                var error: String? = null
                for (attempt in 0 until 16) {
                    val d = sdf.format(cal.time)
                    try {
                        val list = ApiClient.fetchStockPool(poolKey, d)
                        if (list.isNotEmpty()) {
                            loaded = list
                            break
                        }
                    } catch (e: Exception) {
                        error = e.message
                    }
                    cal.add(Calendar.DAY_OF_MONTH, -1)
                }
                runOnUiThread {
                    latestBaseList = loaded
                    stockAdapter.submitItems(loaded)
                    if (loaded.isEmpty()) {
                        val msg = if (!error.isNullOrBlank()) "加载失败：$error" else "近15天暂无股池数据"
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        stopQuotePolling()
                    } else {
                        refreshListQuotesOnce()
                        startQuotePolling()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Only these five keys are served over the websocket; the check ignores case and surrounding
     * spaces, so " ZTGC" matches.
     */
    private fun isRealtimePoolKey(poolKey: String): Boolean {
        val keys = setOf("ztgc", "dtgc", "qsgc", "cxgc", "zbgc")
        return keys.contains(poolKey.trim().lowercase(Locale.US))
    }

    /**
     * Passes the row's current price, change and fields text, so the detail screen has values to
     * show before its own data arrives.
     */
    private fun openDetail(item: StockItem) {
        startActivity(
            Intent(this, StockDetailActivity::class.java)
                .putExtra("name", item.name)
                .putExtra("code", item.code)
                .putExtra("subject_type", "stock")
                .putExtra("fallback_price", item.price)
                .putExtra("fallback_change_percent", item.changePercent)
                .putExtra("fallback_fields", item.fieldsText)
        )
    }

    /**
     * Two threads fetch growing batches from 20 up to 200 rows, and only the second asks for rank
     * data, on its first batch only. Both share the rendered counter, so the adapter is only given
     * a list longer than the one already shown. Rankings never start quote polling.
     */
    private fun loadRealtimeRanking(recycler: RecyclerView, rising: Boolean) {
        stopQuotePolling()
        val rendered = AtomicInteger(0)

        Thread {
            try {
                for (limit in RANK_BATCH_LIMITS) {
                    val list = ApiClient.fetchRealtimeRanking(
                        rising = rising,
                        limit = limit,
                        includeRank = false,
                        market = rankingMarket,
                    )
                    // Stops at the first empty batch; the message is shown only when even the
                    // first batch of 20 comes back empty.
                    if (list.isEmpty()) {
                        if (limit == RANK_BATCH_LIMITS.first()) {
                            runOnUiThread { Toast.makeText(this, "暂无排行数据", Toast.LENGTH_SHORT).show() }
                        }
                        break
                    }
                    if (list.size > rendered.get()) {
                        runOnUiThread { stockAdapter.submitItems(list) }
                        rendered.set(list.size)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()

        Thread {
            try {
                for ((idx, limit) in RANK_BATCH_LIMITS.withIndex()) {
                    val list = ApiClient.fetchRealtimeRanking(
                        rising = rising,
                        limit = limit,
                        includeRank = idx == 0,
                        market = rankingMarket,
                    )
                    // Errors and empty batches on this thread are silent, so the other thread's
                    // list stays on screen.
                    if (list.isEmpty()) break
                    if (list.size > rendered.get()) {
                        runOnUiThread { stockAdapter.submitItems(list) }
                        rendered.set(list.size)
                    }
                }
            } catch (e: Exception) {
                // 失败时忽略，保留已展示的列表
            }
        }.start()
    }

    /**
     * The category path calls this after setting quoteSortByChangeDesc, so members are sorted by
     * live change once quotes arrive.
     */
    private fun loadCategoryMembers(recycler: RecyclerView, categoryCode: String) {
        Thread {
            try {
                val raw = ApiClient.fetchHsIndustryConceptMembers(categoryCode)
                val list = sanitizeCategoryStocks(raw)
                runOnUiThread {
                    latestBaseList = list
                    stockAdapter.submitItems(list)
                    if (list.isEmpty()) {
                        Toast.makeText(this, "该分类暂无成分股数据", Toast.LENGTH_SHORT).show()
                        stopQuotePolling()
                    } else {
                        refreshListQuotesOnce()
                        startQuotePolling()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    private fun loadNewStocks() {
        stopQuotePolling()
        Thread {
            try {
                val list = ApiClient.fetchNewStocks()
                runOnUiThread {
                    latestBaseList = list
                    stockAdapter.submitItems(list)
                    if (list.isEmpty()) {
                        Toast.makeText(this, "当前暂无新股数据", Toast.LENGTH_SHORT).show()
                        stopQuotePolling()
                    } else {
                        refreshListQuotesOnce()
                        startQuotePolling()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /**
     * Rewrites each member code into the form the quote calls expect, and keeps the item as it is
     * if its code is blank. For index lists, a six-digit code gets a suffix: 899xxx becomes .BJ,
     * codes starting with 0 become .SH and the rest become .SZ, so 000001 becomes 000001.SH and
     * 399001 becomes 399001.SZ.
     */
    private fun sanitizeCategoryStocks(raw: List<StockItem>): List<StockItem> {
        if (raw.isEmpty()) return raw
        return raw.map { item ->
            val normalized = item.code.trim().uppercase(Locale.ROOT)
            // Anything after the first dot is dropped first, so 600519.SH is handled as 600519.
            val core = normalized.substringBefore(".").let { c ->
                if (c.isBlank()) return@map item
                if (c.startsWith("SH") || c.startsWith("SZ") || c.startsWith("BJ") || c.startsWith("HK")) {
                    c
                } else if (c.all { it.isDigit() } && c.length == 6) {
                    if (indexBatchOnly) {
                        val suffix = when {
                            c.startsWith("899") -> "BJ"
                            c.startsWith("0") -> "SH"
                            else -> "SZ"
                        }
                        "$c.$suffix"
                    } else {
                        c
                    }
                } else if (c.all { it.isDigit() } && c.length in 1..5) {
                    // Short numeric codes are looked up by stock name first; if that returns blank
                    // they are zero-padded, so 1 becomes 000001.
                    ApiClient.resolveMainlandCodeByName(item.name).ifBlank {
                        c.padStart(6, '0')
                    }
                } else {
                    c
                }
            }
            item.copy(code = core)
        }
    }

    /**
     * Does nothing if there is no base list, so an empty load never starts the timer.
     */
    private fun startQuotePolling() {
        if (latestBaseList.isEmpty()) return
        quotePollingEnabled = true
        uiHandler.removeCallbacks(quotePollRunnable)
        uiHandler.post(quotePollRunnable)
    }

    private fun stopQuotePolling() {
        quotePollingEnabled = false
        uiHandler.removeCallbacks(quotePollRunnable)
    }

    /**
     * Returns at once unless polling is enabled, so a call made before startQuotePolling does not
     * fetch. It reads latestBaseList once, so a list replaced during the fetch is merged on the
     * next tick.
     */
    private fun refreshListQuotesOnce() {
        if (!quotePollingEnabled || destroyed || quoteRequestInFlight) return
        val base = latestBaseList
        if (base.isEmpty()) return
        quoteRequestInFlight = true
        Thread {
            try {
                val codes = base.map { it.code }.distinct()
                // Index lists use a single batch source; a failure or empty result simply skips
                // this tick.
                if (indexBatchOnly) {
                    val byIndexCode = try {
                        ApiClient.fetchIndexQuotesTencentBatch(codes)
                    } catch (e: Exception) {
                        emptyMap()
                    }
                    if (byIndexCode.isEmpty() || destroyed) return@Thread
                    // Quote keys are normalized like the base codes, so a key such as 000001.SH
                    // matches the base item with that code.
                    val normalizedQuotes = byIndexCode.mapNotNull { (k, v) ->
                        val key = normalizeCodeKey(k)
                        if (key.isBlank()) null else key to v.copy(code = key)
                    }.toMap()
                    if (normalizedQuotes.isEmpty() || destroyed) return@Thread
                    val latestList = mergeQuotesIntoStocks(base, normalizedQuotes)
                    runOnUiThread {
                        if (destroyed) return@runOnUiThread
                        stockAdapter.submitItems(latestList)
                    }
                    return@Thread
                }

                // Tries the first source, and uses the snapshot source if it throws or returns
                // nothing; if both fail the tick is skipped and the shown prices stay.
                val byCode = try {
                    ApiClient.fetchRealtimeQuotesSsjyMore(codes).ifEmpty {
                        ApiClient.fetchRealtimeQuotesFromSnapshot(codes, includeExtended = false)
                    }
                } catch (e: Exception) {
                    try {
                        ApiClient.fetchRealtimeQuotesFromSnapshot(codes, includeExtended = false)
                    } catch (e2: Exception) {
                        emptyMap()
                    }
                }
                if (byCode.isEmpty() || destroyed) return@Thread
                val latestList = mergeQuotesIntoStocks(base, byCode)
                runOnUiThread {
                    if (destroyed) return@runOnUiThread
                    stockAdapter.submitItems(latestList)
                }
            } finally {
                quoteRequestInFlight = false
            }
        }.start()
    }

    /**
     * Looks up each stock by its normalized code. A missing quote or a price of zero or less shows
     * dashes. Otherwise 1705.5 and 1.234 give "1705.50" and "+1.23%".
     */
    private fun mergeQuotesIntoStocks(
        base: List<StockItem>,
        quotes: Map<String, WatchRealtimeQuote>,
    ): List<StockItem> {
        val merged = base.map { stock ->
            val quote = quotes[normalizeCodeKey(stock.code)]
            if (quote == null || quote.price <= 0.0) {
                stock.copy(
                    price = "-",
                    changePercent = "-",
                    fieldsText = "最新价:-，涨跌幅:-",
                )
            } else {
                val p = String.format(Locale.US, "%.2f", quote.price)
                val pct = String.format(Locale.US, "%+.2f%%", quote.changePercent)
                stock.copy(
                    price = p,
                    changePercent = pct,
                    fieldsText = "最新价:$p，涨跌幅:$pct",
                )
            }
        }
        if (!quoteSortByChangeDesc) return merged
        // Rows showing "-" parse as negative infinity, so stocks without a quote sort to the
        // bottom.
        return merged.sortedByDescending { item ->
            parsePercentOrMin(item.changePercent)
        }
    }

    /**
     * Only a trailing percent sign is removed, so "+1.23%" parses to 1.23.
     */
    private fun parsePercentOrMin(text: String): Double {
        return text.trim().removeSuffix("%").toDoubleOrNull() ?: Double.NEGATIVE_INFINITY
    }

    /**
     * Produces one key form for base codes and quote keys: sh600519 becomes 600519, hk700 becomes
     * HK00700, 1 becomes 000001, and 000001.sh is kept whole as 000001.SH.
     */
    private fun normalizeCodeKey(raw: String): String {
        val s = raw.trim().uppercase(Locale.ROOT)
        val core = s.substringBefore(".")
        // Explicit index codes keep their suffix, so the same six digits on different exchanges
        // give different keys.
        if (isExplicitIndexCode(s)) return s
        if (core.isBlank()) return ""
        if (core.startsWith("SH") || core.startsWith("SZ") || core.startsWith("BJ")) {
            val num = core.substring(2)
            if (num.length == 6 && num.all { it.isDigit() }) return num
        }
        if (core.startsWith("HK")) {
            val num = core.removePrefix("HK")
            if (num.isNotBlank() && num.length <= 5 && num.all { it.isDigit() }) {
                return "HK" + num.padStart(5, '0')
            }
            // HK codes that are not all digits or are longer than five characters are kept as
            // written, without padding.
            return core
        }
        if (core.length == 6 && core.all { it.isDigit() }) return core
        if (core.length in 1..5 && core.all { it.isDigit() }) {
            return core.padStart(6, '0')
        }
        return core
    }

    /**
     * Matches only six digits, one dot, and a suffix of SH, SZ or BJ; for example 000001.SH
     * matches and 000001.HK does not.
     */
    private fun isExplicitIndexCode(raw: String): Boolean {
        val s = raw.trim().uppercase(Locale.ROOT)
        if (!s.contains(".")) return false
        val core = s.substringBefore(".")
        val suffix = s.substringAfter(".", "")
        if (core.length != 6 || !core.all { it.isDigit() }) return false
        return suffix == "SH" || suffix == "SZ" || suffix == "BJ"
    }

    private companion object {
        private const val QUOTE_POLL_MS = 3_000L
        /**
         * Each limit is 20 more than the one before it; this keeps each batch longer than the
         * last, which the rendered check in loadRealtimeRanking depends on.
         */
        val RANK_BATCH_LIMITS = intArrayOf(20, 40, 60, 80, 100, 120, 140, 160, 180, 200)
    }
}
