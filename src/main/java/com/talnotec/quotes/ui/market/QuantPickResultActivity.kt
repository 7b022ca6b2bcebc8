/*
 * Shows a list of quantitative stock picks and a detail panel for the selected pick, with the
 * query chosen by the mode passed in the launching intent. A background thread builds (row, detail
 * text) pairs for that mode through ApiClient, and the UI thread then swaps them into the adapter
 * and the detail panel. Results are stored in two static maps under a key built from the intent
 * extras, so a later screen with the same extras can show them at once without a load. While the
 * activity is resumed, a self-rescheduling runnable reloads every two seconds, and a generation
 * stamp drops results from outdated loads.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.QuantHotItem
import com.talnotec.quotes.data.QuantScreenItem
import com.talnotec.quotes.data.QuantSignalResult
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Needs EXTRA_MODE to pick a data source, and optionally EXTRA_TITLE and the rule extras, which
 * only change the cache key and the screen rule label.
 */
class QuantPickResultActivity : AppCompatActivity() {
    /**
     * Header line of the detail panel; showDetail fills it with a position counter or a hit count,
     * depending on mode.
     */
    private lateinit var detailInfo: TextView
    /**
     * Body of the detail panel, holding the selected pair's detail text after
     * normalizeDetailTextForDisplay.
     */
    private lateinit var detailText: TextView
    /**
     * Holds only the ListRow half of each pair; the detail strings are kept in detailTexts at
     * matching positions.
     */
    private lateinit var adapter: SimpleRowAdapter

    /**
     * Guard that lets only one load run at a time; set on the UI thread and cleared only inside
     * runOnUiThread callbacks.
     */
    @Volatile
    private var isLoading = false
    /**
     * Stamp of the newest load; a finished load whose stamp no longer matches leaves the UI
     * untouched.
     */
    private var refreshGeneration = 0L
    /**
     * Title of the selected row, used after a reload to keep the same stock selected even if its
     * position changed.
     */
    private var selectedTitle = ""
    /**
     * Current (row, detail) pairs; showDetail reads its size, so it must be assigned before
     * showDetail is called.
     */
    private var currentPairs: List<Pair<ListRow, String>> = emptyList()
    /**
     * Detail strings indexed like the adapter rows; a click looks up its text here by position.
     */
    private val detailTexts = mutableListOf<String>()
    /**
     * Main-looper handler that runs refreshRunnable, so each reload starts on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Set from the intent in onCreate; loadData, showDetail, modeTitle and buildCacheKey all read
     * it, so none may run earlier.
     */
    private lateinit var mode: String

    /**
     * Shows cached rows right away when both rows and details are cached under this key; otherwise
     * it starts a first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check returns false the activity finishes before any view or the mode is set.
        if (!VipAccess.ensureVip(this, "量化选股")) {
            finish()
            return
        }
        // The views below must be looked up after setContentView, or findViewById returns null.
        setContentView(R.layout.activity_quant_detail)
        mode = intent.getStringExtra(EXTRA_MODE).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "量化选股" }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val list = findViewById<RecyclerView>(R.id.list_recycler)
        detailInfo = findViewById(R.id.detail_info)
        detailText = findViewById(R.id.detail_text)
        // The key joins the mode and rule extras, so screens with the same extras share one cache
        // entry.
        val cacheKey = buildCacheKey()

        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        list.layoutManager = LinearLayoutManager(this)
        list.contentDescription = "量化选股结果列表"
        detailInfo.text = "信号列表 · ${modeTitle()}"

        // The static maps outlive this activity, so these can hold rows from an earlier screen
        // with the same key.
        val cachedRows = cachedRowsByKey[cacheKey]
        val cachedDetails = cachedDetailByKey[cacheKey]
        // With nothing cached, the list starts with one loading placeholder row that has no detail
        // text, so tapping it opens nothing.
        adapter = SimpleRowAdapter(
            if (cachedRows.isNullOrEmpty()) mutableListOf(ListRow("加载中...", "正在查询数据")) else cachedRows.toMutableList(),
            onItemClick = { position, row ->
                currentPairs.getOrNull(position)?.let { showDetail(position, it) }
                selectedTitle = row.title
                val detailText = normalizeDetailTextForDisplay(detailTexts.getOrNull(position).orEmpty())
                if (detailText.isNotBlank()) {
                    // Opened only when the normalized detail is non-blank; showDetail has already
                    // updated the panel above.
                    startActivity(
                        Intent(this, DragonTigerItemDetailActivity::class.java)
                            .putExtra(EXTRA_TITLE, row.title)
                            .putExtra("extra_detail_text", detailText),
                    )
                }
            },
        )
        list.adapter = adapter

        // Both lists must be non-empty. After an empty result the cache holds one placeholder row
        // and an empty detail list, so this fails and a fresh load runs instead.
        if (!cachedRows.isNullOrEmpty() && !cachedDetails.isNullOrEmpty()) {
            detailTexts.clear()
            detailTexts.addAll(cachedDetails)
            // zip stops at the shorter list; for example, 3 rows and 2 details give 2 pairs.
            currentPairs = cachedRows.zip(cachedDetails)
            if (currentPairs.isNotEmpty()) {
                selectedTitle = currentPairs[0].first.title
                showDetail(0, currentPairs[0])
            }
        } else {
            // Not a refresh, so a failure here shows a toast as well as the error row.
            loadData(cacheKey, fromRefresh = false)
        }
    }

    /**
     * The first reload runs two seconds after resume, not at once.
     */
    override fun onResume() {
        super.onResume()
        // Clears any pending post first so repeated resumes keep only one chain of reloads.
        uiHandler.removeCallbacks(refreshRunnable)
        uiHandler.postDelayed(refreshRunnable, 2_000L)
    }

    /**
     * Removing the callback stops the chain, since refreshRunnable only reposts itself when it
     * runs.
     */
    override fun onPause() {
        super.onPause()
        uiHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Reloads with a freshly built key and then reposts itself every 2,000 ms; a reload that finds
     * isLoading set simply does nothing.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            // Stops the chain once the activity is finishing or destroyed, because it then returns
            // without reposting.
            if (isFinishing || isDestroyed) return
            loadData(buildCacheKey(), fromRefresh = true)
            uiHandler.postDelayed(this, 2_000L)
        }
    }

    /**
     * Fetches on a new thread and applies the result on the UI thread. A new call returns at once
     * while another load is running.
     */
    private fun loadData(cacheKey: String, fromRefresh: Boolean) {
        if (isLoading) return
        isLoading = true
        // The start time in milliseconds serves both as the generation stamp and as the displayed
        // update time.
        val callGeneration = System.currentTimeMillis()
        refreshGeneration = callGeneration
        // Network calls run here, off the main thread; everything that touches views is posted
        // back through runOnUiThread.
        Thread {
            try {
                val refreshedAt = DateDisplayFormatter.formatCurrentDateTime(callGeneration)
                // Each builder returns (row, detail) pairs. An unknown mode gives one row that
                // shows the mode string and has an empty detail.
                val rows = when (mode) {
                    MODE_HOT -> buildHotRows(refreshedAt)
                    MODE_SCREEN -> {
                        val ruleName = intent.getStringExtra(EXTRA_SCREEN_RULE_NAME).orEmpty().ifBlank { "默认规则" }
                        buildScreenRows(ruleName)
                    }
                    MODE_SIGNAL_SINGLE -> buildSignalSingleRows(refreshedAt)
                    MODE_SIGNAL_BATCH -> buildSignalBatchRows(refreshedAt)
                    MODE_DESKTOP_QUANT -> buildDesktopQuantRows(refreshedAt)
                    else -> listOf(ListRow("不支持的模式", mode) to "")
                }
                // Every path through this block clears isLoading; otherwise all later loads would
                // return early.
                runOnUiThread {
                    // A load whose stamp was replaced, or one that ends after the activity closed,
                    // is dropped without touching views or the cache.
                    if (refreshGeneration != callGeneration || isFinishing || isDestroyed) {
                        isLoading = false
                        return@runOnUiThread
                    }
                    currentPairs = rows
                    val displayItems = rows.map { it.first }
                    detailTexts.clear()
                    detailTexts.addAll(rows.map { it.second })
                    // The adapter gets a placeholder row for an empty result, but currentPairs and
                    // detailTexts stay empty, so the placeholder has no detail.
                    val finalRows = if (displayItems.isEmpty()) {
                        listOf(ListRow("暂无数据", "请稍后重试"))
                    } else {
                        displayItems
                    }
                    adapter.update(finalRows)
                    // The cache is written only on success; the rows may be just the placeholder.
                    cachedRowsByKey[cacheKey] = finalRows
                    cachedDetailByKey[cacheKey] = detailTexts.toList()
                    if (rows.isNotEmpty()) {
                        // Keeps the selection by title; if that title is gone, it falls back to
                        // the first row. For example, with selectedTitle "X 600000" now at index
                        // 4, index 4 is shown.
                        val keepIndex = rows.indexOfFirst { it.first.title == selectedTitle }.let { if (it >= 0) it else 0 }
                        selectedTitle = rows[keepIndex].first.title
                        showDetail(keepIndex, rows[keepIndex])
                    } else {
                        detailInfo.text = ""
                        detailText.text = ""
                    }
                    isLoading = false
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (refreshGeneration != callGeneration || isFinishing || isDestroyed) {
                        isLoading = false
                        return@runOnUiThread
                    }
                    // The error row replaces the list, while currentPairs and detailTexts keep
                    // their earlier contents.
                    adapter.update(listOf(ListRow("加载失败", error.message ?: "未知错误")))
                    // Background refreshes fail without a toast so one is not shown every two
                    // seconds.
                    if (!fromRefresh) {
                        Toast.makeText(this, "量化选股加载失败：${error.message}", Toast.LENGTH_LONG).show()
                    }
                    isLoading = false
                }
            }
        }.start()
    }

    /**
     * Uses the first hot-list type from the server, or "change_percent_desc" when that list is
     * empty, and takes the first 20 A-share entries.
     */
    private fun buildHotRows(refreshedAt: String): List<Pair<ListRow, String>> {
        val defaultType = ApiClient.fetchQuantHotTypes().firstOrNull()?.type ?: "change_percent_desc"
        return ApiClient.fetchQuantHot(
            market = "a",
            type = defaultType,
            page = 1,
            pageSize = 20,
        ).mapIndexed { index, item ->
            rowFromHotItem(index, item, refreshedAt)
        }
    }

    /**
     * Runs a loose screen, narrows it by a strict screen, fetches batch signals for the remaining
     * symbols, and drops weak signals. Each narrowing step keeps the wider set whenever it would
     * leave nothing.
     */
    private fun buildDesktopQuantRows(refreshedAt: String): List<Pair<ListRow, String>> {
        val looseCandidates = fetchDesktopScreenCandidates(strict = false)
        if (looseCandidates.isEmpty()) {
            throw IllegalStateException("默认条件未筛出候选股票")
        }

        // The strict screen only narrows; it never adds symbols missing from the loose set.
        val strictCandidates = fetchDesktopScreenCandidates(strict = true)
        val strictKeys = strictCandidates
            .asSequence()
            .map { it.symbol.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        // Example: 40 loose and 10 strict symbols sharing 6 gives 6 candidates, while sharing none
        // keeps all 40.
        val narrowedCandidates = if (strictKeys.isNotEmpty()) {
            looseCandidates.filter { it.symbol.trim() in strictKeys }.ifEmpty { looseCandidates }
        } else {
            looseCandidates
        }

        // Keeps the candidate order, trimmed and distinct, so the rows follow the screen's
        // change-percent ordering.
        val symbols = narrowedCandidates
            .asSequence()
            .map { it.symbol.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
        if (symbols.isEmpty()) {
            throw IllegalStateException("候选股票池为空")
        }

        // Signals come back in 100-symbol chunks; symbols with no returned signal are dropped in
        // the mapping below.
        val signalRawResults = fetchBatchSignalsInChunks(symbols)
        // Both maps use trimmed symbols as keys; for a duplicate key, associateBy keeps the last
        // entry.
        val candidateMap = narrowedCandidates.associateBy { it.symbol.trim() }
        val signalMap = signalRawResults.associateBy { it.symbol.trim() }

        // A blank name or market in the signal is filled from the screen candidate, so rows still
        // name the stock.
        val orderedSignals = symbols.mapNotNull { symbol ->
            signalMap[symbol]?.let { signal ->
                candidateMap[symbol]?.let { candidate ->
                    signal.copy(
                        name = signal.name.ifBlank { candidate.name },
                        market = signal.market.ifBlank { candidate.market },
                    )
                } ?: signal
            }
        }

        // Signals with strength below 1.0 are removed, unless that would remove every signal.
        val filteredSignals = orderedSignals.filter(::passesDesktopStrengthFilter).ifEmpty { orderedSignals }
        if (filteredSignals.isEmpty()) {
            return emptyList()
        }

        val total = filteredSignals.size
        return filteredSignals.mapIndexed { index, item ->
            rowFromDesktopSignal(index, item, total, refreshedAt)
        }
    }

    /**
     * The rule name only labels the detail text; the request always asks for the default screen,
     * first 20 A-share results.
     */
    private fun buildScreenRows(ruleName: String): List<Pair<ListRow, String>> {
        return ApiClient.fetchQuantScreenDefault(
            market = "a",
            page = 1,
            pageSize = 20,
        ).mapIndexed { index, item ->
            rowFromScreenItem(index, item, ruleName)
        }
    }

    /**
     * Takes the first symbol of the top-10 hot list and asks for one medium-risk signal; an empty
     * hot list raises an error and shows the failure row.
     */
    private fun buildSignalSingleRows(refreshedAt: String): List<Pair<ListRow, String>> {
        val symbols = fetchTopSymbols()
        val symbol = symbols.firstOrNull().orEmpty()
        if (symbol.isBlank()) {
            throw IllegalStateException("未获取到可用信号标的")
        }
        val item = ApiClient.fetchQuantSignal(market = "a", symbol = symbol, riskPreference = "medium")
        return listOf(rowFromSignalResult(0, item, refreshedAt))
    }

    private fun buildSignalBatchRows(refreshedAt: String): List<Pair<ListRow, String>> {
        // Sends at most the first three hot symbols in one batch request.
        val symbols = fetchTopSymbols().take(3)
        return ApiClient.fetchQuantSignalBatch(
            symbols = symbols,
            signalType = "all",
            riskPreference = "medium",
        ).mapIndexed { index, item ->
            rowFromSignalResult(index, item, refreshedAt)
        }
    }

    /**
     * The title is trimmed so a blank name leaves no leading space; the rank is one-based.
     */
    private fun rowFromHotItem(index: Int, item: QuantHotItem, refreshedAt: String): Pair<ListRow, String> {
        val rowTitle = "${item.name} ${item.symbol}".trim()
        val rowValue = "涨跌${item.changePercent}  现价${item.price}  成交额${item.amount}"
        // The "更新时间：" line is rewritten with the current time each time the detail is shown.
        val detail = """
            排名：${index + 1}
            股票：${item.name} (${item.symbol})
            市场：${item.market}
            最新价：${item.price}
            涨跌幅：${item.changePercent}
            成交额：${item.amount}
            换手率：${item.turnover}
            更新时间：$refreshedAt
        """.trimIndent()
        return ListRow(rowTitle, rowValue) to detail
    }

    /**
     * The detail has no update-time line, so normalizeDetailTextForDisplay leaves it unchanged.
     */
    private fun rowFromScreenItem(index: Int, item: QuantScreenItem, ruleName: String): Pair<ListRow, String> {
        val rowTitle = "${item.name} ${item.symbol}".trim()
        val rowValue = "${item.quoteSummary}  ${item.indicatorSummary}"
        val detail = """
            排名：${index + 1}
            股票：${item.name} (${item.symbol})
            市场：${item.market}
            行情摘要：${item.quoteSummary}
            指标摘要：${item.indicatorSummary}
            筛选规则：$ruleName
        """.trimIndent()
        return ListRow(rowTitle, rowValue) to detail
    }

    /**
     * Reasons are joined with "；", and "--" stands in when there are none.
     */
    private fun rowFromSignalResult(index: Int, item: QuantSignalResult, refreshedAt: String): Pair<ListRow, String> {
        val rowTitle = "${item.name} ${item.symbol}".trim()
        val rowValue = "信号:${item.signal}  强度:${item.strength}  止损:${item.stopLoss}"
        val detail = """
            排名：${index + 1}
            股票：${item.name} (${item.symbol})
            市场：${item.market}
            信号：${item.signal}
            强度：${item.strength}
            入场价：${item.entryPrice}
            止损价：${item.stopLoss}
            止盈价：${item.takeProfit}
            原因：${item.reasons.joinToString("；").ifBlank { "--" }}
            更新时间：$refreshedAt
        """.trimIndent()
        return ListRow(rowTitle, rowValue) to detail
    }

    /**
     * Puts all summary fields into the row title and leaves the row value empty. Blank fields show
     * as "--", and the detail repeats the title and adds prices, reasons and the time.
     */
    private fun rowFromDesktopSignal(
        index: Int,
        item: QuantSignalResult,
        total: Int,
        refreshedAt: String,
    ): Pair<ListRow, String> {
        // For example, signal " BUY " maps to "买入" and gets the tip "买点提示"; an unknown value such
        // as "x" shows as is with no tip.
        val signalText = toSignalText(item.signal)
        val signalTip = toSignalTip(item.signal)
        val marketText = item.market.ifBlank { "--" }
        val strengthText = item.strength.ifBlank { "--" }
        val rowTitle = buildString {
            append(item.name.ifBlank { "--" })
            append(" ")
            append(item.symbol.ifBlank { "--" })
            append(" 市场:")
            append(marketText)
            if (signalTip.isNotBlank()) {
                append(" ")
                append(signalTip)
            }
            append(" 信号:")
            append(signalText)
            append(" 强度:")
            append(strengthText)
        }
        // Reasons are joined with a space here, not the "；" used by rowFromSignalResult.
        val reasonText = item.reasons.joinToString(" ").ifBlank { "--" }
        val detail = """
            $rowTitle
            入场:${item.entryPrice.ifBlank { "--" }} 止损:${item.stopLoss.ifBlank { "--" }} 止盈:${item.takeProfit.ifBlank { "--" }}
            原因:$reasonText
            更新时间:$refreshedAt
        """.trimIndent()
        // The update-time line uses a half-width colon, which normalizeDetailTextForDisplay
        // matches as well.
        return ListRow(rowTitle, "") to detail
    }

    /**
     * Same type choice as buildHotRows but 10 entries, keeping only non-blank symbols in rank
     * order.
     */
    private fun fetchTopSymbols(): List<String> {
        val defaultType = ApiClient.fetchQuantHotTypes().firstOrNull()?.type ?: "change_percent_desc"
        return ApiClient.fetchQuantHot(
            market = "a",
            type = defaultType,
            page = 1,
            pageSize = 10,
        ).map { it.symbol }.filter { it.isNotBlank() }
    }

    /**
     * Runs the same condition set against the A-share and HK markets with up to 100 results each,
     * then removes duplicate symbols.
     */
    private fun fetchDesktopScreenCandidates(strict: Boolean): List<CandidateStock> {
        val conditions = buildDesktopScreenConditions(strict = strict)
        val rawCandidates = ArrayList<CandidateStock>()

        // A-share results go first, so when a symbol appears in both markets the A-share entry is
        // kept.
        rawCandidates.addAll(
            ApiClient.fetchQuantScreen(
                market = "a",
                orderBy = "change_percent",
                order = "desc",
                page = 1,
                pageSize = 100,
                conditions = conditions,
            ).map { item ->
                CandidateStock(
                    symbol = item.symbol,
                    name = item.name,
                    market = item.market.ifBlank { "a" },
                )
            },
        )

        // A blank market is filled with the market that was queried, here "hk".
        rawCandidates.addAll(
            ApiClient.fetchQuantScreen(
                market = "hk",
                orderBy = "change_percent",
                order = "desc",
                page = 1,
                pageSize = 100,
                conditions = conditions,
            ).map { item ->
                CandidateStock(
                    symbol = item.symbol,
                    name = item.name,
                    market = item.market.ifBlank { "hk" },
                )
            },
        )

        // seen.add returns false for a trimmed symbol already kept, so only the first occurrence
        // passes; blank symbols were filtered out before.
        val seen = HashSet<String>()
        return rawCandidates
            .asSequence()
            .filter { it.symbol.isNotBlank() }
            .filter { seen.add(it.symbol.trim()) }
            .toList()
    }

    /**
     * The strict set narrows change percent, turnover, amplitude and the minimum amount compared
     * with the loose set, with the same price range.
     */
    private fun buildDesktopScreenConditions(strict: Boolean): JSONArray {
        val conditions = JSONArray()
        if (strict) {
            conditions.put(conditionBetween("change_percent", "0.5", "3"))
            conditions.put(conditionBetween("price", "5", "120"))
            conditions.put(conditionBetween("turnover", "8", "25"))
            conditions.put(conditionSingle("amount", ">=", "300000000"))
            conditions.put(conditionBetween("amplitude", "0", "12"))
        } else {
            conditions.put(conditionBetween("change_percent", "0", "5"))
            conditions.put(conditionBetween("price", "5", "120"))
            conditions.put(conditionBetween("turnover", "3", "37"))
            conditions.put(conditionSingle("amount", ">=", "100000000"))
            conditions.put(conditionBetween("amplitude", "0", "15"))
        }
        return conditions
    }

    /**
     * Builds {"field", "op":"between", "value":[min,max]}; numeric strings become Doubles, so
     * "0.5" goes out as 0.5.
     */
    private fun conditionBetween(field: String, min: String, max: String): JSONObject {
        return JSONObject().apply {
            put("field", field)
            put("op", "between")
            put("value", JSONArray().apply {
                // A bound that does not parse as a number is sent as the original string.
                put(min.toDoubleOrNull() ?: min)
                put(max.toDoubleOrNull() ?: max)
            })
        }
    }

    /**
     * "300000000" is sent as the Double 3.0E8; a non-numeric value is sent as a string.
     */
    private fun conditionSingle(field: String, op: String, value: String): JSONObject {
        return JSONObject().apply {
            put("field", field)
            put("op", op)
            put("value", value.toDoubleOrNull() ?: value)
        }
    }

    /**
     * Sends one batch request per 100 symbols in order; for example, 150 symbols take two calls,
     * of 100 and 50.
     */
    private fun fetchBatchSignalsInChunks(symbols: List<String>): List<QuantSignalResult> {
        val allResults = ArrayList<QuantSignalResult>()
        // A failing chunk throws out of this loop, so results from earlier chunks are lost and the
        // load fails.
        symbols.chunked(100).forEach { chunk ->
            val raw = ApiClient.fetchQuantSignalBatchRaw(
                symbols = chunk,
                signalType = "all",
                riskPreference = "medium",
            )
            val parsed = parseDesktopBatchResults(raw)
            allResults.addAll(parsed)
        }
        return allResults
    }

    /**
     * Accepts several response shapes and reads each field as a trimmed string, with empty string
     * for a missing field.
     */
    private fun parseDesktopBatchResults(root: JSONObject): List<QuantSignalResult> {
        val dataObj = root.optJSONObject("data") ?: JSONObject()
        // Looks for the list at data.list first, then at data as an array, then at a top-level
        // list, and uses an empty array when none is found.
        val array = dataObj.optJSONArray("list")
            ?: root.optJSONArray("data")
            ?: root.optJSONArray("list")
            ?: JSONArray()

        val out = ArrayList<QuantSignalResult>()
        for (index in 0 until array.length()) {
            // Array entries that are not objects are skipped.
            val item = array.optJSONObject(index) ?: continue
            // Fields may sit in a nested "result" object or directly on the entry.
            val result = item.optJSONObject("result") ?: item
            val reasons = ArrayList<String>()
            val reasonsArray = result.optJSONArray("reasons") ?: JSONArray()
            for (i in 0 until reasonsArray.length()) {
                // An object reason uses the first non-blank value among "reason", "text" and
                // "name"; any other value uses its trimmed string form.
                val reason = when (val raw = reasonsArray.opt(i)) {
                    is JSONObject -> listOf("reason", "text", "name")
                        .firstNotNullOfOrNull { key ->
                            raw.opt(key)?.toString()?.trim()?.takeIf { it.isNotBlank() }
                        }
                        .orEmpty()
                    null -> ""
                    else -> raw.toString().trim()
                }
                if (reason.isNotBlank()) reasons.add(reason)
            }
            // The symbol falls back to the outer entry when the nested result lacks one.
            val symbol = result.opt("symbol")?.toString()?.trim().orEmpty().ifBlank {
                item.opt("symbol")?.toString()?.trim().orEmpty()
            }
            out.add(
                QuantSignalResult(
                    symbol = symbol,
                    name = result.opt("name")?.toString()?.trim().orEmpty(),
                    market = result.opt("market")?.toString()?.trim().orEmpty(),
                    signal = result.opt("signal")?.toString()?.trim().orEmpty(),
                    strength = result.opt("strength")?.toString()?.trim().orEmpty(),
                    entryPrice = result.opt("entry_price")?.toString()?.trim().orEmpty(),
                    stopLoss = result.opt("stop_loss")?.toString()?.trim().orEmpty(),
                    takeProfit = result.opt("take_profit")?.toString()?.trim().orEmpty(),
                    reasons = reasons,
                    updatedAt = result.opt("updated_at")?.toString()?.trim().orEmpty(),
                    source = result.opt("source")?.toString()?.trim().orEmpty(),
                )
            )
        }
        return out
    }

    /**
     * A blank or non-numeric strength passes; for example, "0.8" fails and "1" passes.
     */
    private fun passesDesktopStrengthFilter(item: QuantSignalResult): Boolean {
        val strength = item.strength.trim()
        if (strength.isBlank()) return true
        val value = strength.toDoubleOrNull() ?: return true
        return value >= 1.0
    }

    /**
     * Matching ignores case and surrounding spaces, but the fallback returns the original
     * untrimmed string.
     */
    private fun toSignalText(signal: String): String {
        return when (signal.trim().lowercase()) {
            "buy" -> "买入"
            "sell" -> "卖出"
            "watch" -> "观察"
            "hold" -> "持有"
            else -> signal.ifBlank { "--" }
        }
    }

    /**
     * Unmatched signals give an empty tip, which rowFromDesktopSignal then leaves out of the
     * title.
     */
    private fun toSignalTip(signal: String): String {
        return when (signal.trim().lowercase()) {
            "buy" -> "买点提示"
            "sell" -> "卖点提示"
            "watch" -> "观察提示"
            "hold" -> "持有提示"
            else -> ""
        }
    }

    /**
     * Reads currentPairs for the total, so callers set it first.
     */
    private fun showDetail(index: Int, pair: Pair<ListRow, String>) {
        // Desktop mode shows only the hit count; the other modes show a one-based position such as
        // "第2/20条".
        detailInfo.text = if (mode == MODE_DESKTOP_QUANT) {
            "命中:${currentPairs.size}"
        } else {
            "第${index + 1}/${currentPairs.size}条 · ${modeTitle()}"
        }
        detailText.text = normalizeDetailTextForDisplay(pair.second)
    }

    /**
     * Replaces the text after the first update-time label in each line with the current time, so a
     * reopened detail shows the time of display.
     */
    private fun normalizeDetailTextForDisplay(text: String): String {
        if (text.isBlank()) return text
        val now = DateDisplayFormatter.formatCurrentDateTime(System.currentTimeMillis())
        return text
            .lineSequence()
            .map { line ->
                val trimmedStart = line.trimStart()
                when {
                    // replaceAfter keeps the label and the indentation before it. For example,
                    // "更新时间：2020-01-01 10:00" becomes the label followed by the current formatted
                    // time.
                    trimmedStart.startsWith("更新时间：") -> line.replaceAfter("更新时间：", now)
                    trimmedStart.startsWith("更新时间:") -> line.replaceAfter("更新时间:", now)
                    else -> line
                }
            }
            .joinToString("\n")
    }

    /**
     * The desktop mode shares its label with the batch mode.
     */
    private fun modeTitle(): String {
        return when (mode) {
            MODE_HOT -> "热榜"
            MODE_SCREEN -> "条件选股"
            MODE_SIGNAL_SINGLE -> "信号判断"
            MODE_SIGNAL_BATCH -> "批量信号"
            MODE_DESKTOP_QUANT -> "批量信号"
            else -> "量化选股"
        }
    }

    /**
     * For example, mode "screen" with rule id "r1", name "默认" and no signal rule gives
     * "screen|r1|默认|".
     */
    private fun buildCacheKey(): String {
        val screenRuleId = intent.getStringExtra(EXTRA_SCREEN_RULE_ID).orEmpty()
        val screenRuleName = intent.getStringExtra(EXTRA_SCREEN_RULE_NAME).orEmpty()
        val signalRuleId = intent.getStringExtra(EXTRA_SIGNAL_RULE_ID).orEmpty()
        return "$mode|$screenRuleId|$screenRuleName|$signalRuleId"
    }

    private fun formatPrice(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "--"
        return try {
            BigDecimal(trimmed).setScale(2, RoundingMode.HALF_UP).toPlainString()
        } catch (_: Exception) {
            trimmed
        }
    }

    private fun formatSignedPercent(raw: String): String {
        val trimmed = raw.trim().replace("%", "")
        if (trimmed.isBlank()) return "--"
        return try {
            val value = BigDecimal(trimmed).setScale(2, RoundingMode.HALF_UP)
            val sign = if (value > BigDecimal.ZERO) "+" else ""
            "$sign${value.toPlainString()}%"
        } catch (_: Exception) {
            raw
        }
    }

    private fun formatSignedValue(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "--"
        return try {
            val value = BigDecimal(trimmed).setScale(2, RoundingMode.HALF_UP)
            val sign = if (value > BigDecimal.ZERO) "+" else ""
            "$sign${value.toPlainString()}"
        } catch (_: Exception) {
            trimmed
        }
    }

    /**
     * The EXTRA_ keys are public for the launching screen, and EXTRA_TITLE is also reused as the
     * title extra for the detail activity.
     */
    companion object {
        const val EXTRA_MODE = "extra_mode"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_SCREEN_RULE_ID = "extra_screen_rule_id"
        const val EXTRA_SCREEN_RULE_NAME = "extra_screen_rule_name"
        const val EXTRA_SIGNAL_RULE_ID = "extra_signal_rule_id"

        private const val MODE_HOT = "hot"
        private const val MODE_SCREEN = "screen"
        private const val MODE_SIGNAL_SINGLE = "signal_single"
        private const val MODE_SIGNAL_BATCH = "signal_batch"
        private const val MODE_DESKTOP_QUANT = "desktop_quant"
        /**
         * These are shared by every instance of the activity and are read and written only on the
         * UI thread. A new result for a key replaces the old one.
         */
        private val cachedRowsByKey = LinkedHashMap<String, List<ListRow>>()
        private val cachedDetailByKey = LinkedHashMap<String, List<String>>()
    }

    /**
     * Carries the screen results used for narrowing, and fills in a blank name or market on a
     * signal.
     */
    private data class CandidateStock(
        val symbol: String,
        val name: String,
        val market: String,
    )
}
