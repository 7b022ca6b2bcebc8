/*
 * Shows the user's watchlist as quote rows under category tabs, and keeps prices current with
 * either a repeating three-second poll or a stream client, chosen by QuoteSpeedStore.
 * loadCategoriesAndWatch is the hub. It fetches categories and items on a worker thread, then on
 * the main thread reorders and caches them, rebinds the tabs, re-renders, asks for limit-up board
 * stats and restarts quote updates. Activity results and successful row actions call it again.
 * Rows are built from watchSource, quoteMap and boardStatMap, whose entries are keyed by
 * canonicalCodeKey. Snapshots of the list and the last quotes are kept in SharedPreferences, so a
 * failed load or a fresh screen can still show earlier data.
 */
package com.talnotec.quotes.ui.watchlist

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.QuoteSpeedStore
import com.talnotec.quotes.data.WatchBoardStat
import com.talnotec.quotes.data.WatchCategory
import com.talnotec.quotes.data.WatchInstrumentClassifier
import com.talnotec.quotes.data.WatchMonitorStore
import com.talnotec.quotes.data.WatchQuoteStreamClient
import com.talnotec.quotes.data.WatchRealtimeQuote
import com.talnotec.quotes.data.WatchStock
import com.talnotec.quotes.service.SystemTtsSpeaker
import com.talnotec.quotes.service.WatchMonitorService
import com.talnotec.quotes.ui.market.HistoricalStatsActivity
import com.talnotec.quotes.ui.market.StockDetailActivity
import com.talnotec.quotes.ui.profile.SessionNavigator
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * The layout is inflated through the Fragment constructor, and onViewCreated assigns the lateinit
 * views, so any method that touches recycler, categoryGroup or noticeBar must run after it.
 */
class WatchlistFragment : Fragment(R.layout.fragment_watchlist) {

    companion object {
        private const val TAG = "WatchlistFragment"
        /**
         * Tab id of the locally built default category. It is never sent to the server as a
         * category id: the load maps it to the remote default id, and the move dialog maps it to
         * resolvedDefaultCategoryId or to null.
         */
        private const val DEFAULT_CATEGORY_ID = 0
        /**
         * Each poll run posts itself again with this delay right after starting its request, so
         * runs are spaced 3000 ms apart no matter how long a reply takes. The in-flight flag makes
         * a run skip while the previous request is still open.
         */
        private const val QUOTE_REFRESH_MS = 3000L
        /**
         * The quote cache is one JSON object keyed by canonical code, with price, changeAmount,
         * changePercent and updateTime for each entry.
         */
        private const val QUOTE_CACHE_PREF = "watchlist_quote_cache"
        private const val QUOTE_CACHE_KEY = "quote_map"
        /**
         * The snapshot cache holds two JSON arrays, categories and stocks. They are written after
         * each successful load and read back when a load cannot be done or fails.
         */
        private const val WATCH_CACHE_PREF = "watchlist_snapshot_cache"
        private const val WATCH_CACHE_CATEGORIES_KEY = "categories"
        private const val WATCH_CACHE_STOCKS_KEY = "stocks"
        fun newInstance(): WatchlistFragment = WatchlistFragment()
    }

    private lateinit var recycler: RecyclerView
    private lateinit var categoryGroup: RadioGroup
    private lateinit var headerSearch: TextView
    private lateinit var headerCreate: TextView
    private lateinit var headerManage: TextView
    private lateinit var noticeBar: TextView

    private lateinit var adapter: WatchQuoteAdapter
    /**
     * 0 selects the local default tab. A positive value is a server category id taken from a tab's
     * view id.
     */
    private var selectedCategoryId: Int = DEFAULT_CATEGORY_ID
    /**
     * Server id of the category flagged isDefault, or 0 when the server has none. The move dialog
     * sends it when the user picks the local default tab.
     */
    private var resolvedDefaultCategoryId: Int = 0
    /**
     * Filter text for renderList, matched against both name and code.
     */
    private var currentKeyword: String = ""
    /**
     * Starts as the single default tab so the tab row has content before the first load answers.
     */
    private var categories: List<WatchCategory> = listOf(WatchCategory(DEFAULT_CATEGORY_ID, "默认分类"))

    /**
     * Full list from the latest load in server order, apart from a pendingTopCode moved to the
     * front. renderList filters it into currentVisibleStocks.
     */
    private var watchSource: MutableList<WatchStock> = mutableListOf()
    /**
     * Index-aligned with the rows last handed to the adapter, so a long press can map a row
     * position back to its stock.
     */
    private var currentVisibleStocks: List<WatchStock> = emptyList()
    /**
     * Latest quote for each canonical code. Stream and poll replies are merged into it, and
     * entries are removed only when a stock is deleted.
     */
    private val quoteMap: LinkedHashMap<String, WatchRealtimeQuote> = linkedMapOf()
    /**
     * Limit-up statistics for each canonical code. syncBoardStatCache prunes it to watched codes,
     * and each refreshBoardStats reply replaces it wholesale.
     */
    private val boardStatMap: LinkedHashMap<String, WatchBoardStat> = linkedMapOf()
    /**
     * Main-thread handler that drives the poll loop. It is also used by the code-table callback to
     * get back onto the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set on the main thread before a quote worker starts and cleared in that worker's finally
     * block. While it is set, refreshRealtimeQuotes returns at once. stopQuoteRefresh and
     * startQuoteStream also clear it.
     */
    @Volatile
    private var quoteRequestInFlight: Boolean = false
    /**
     * Same guard for the board-stat worker, so only one stats request runs at a time.
     */
    @Volatile
    private var boardStatRequestInFlight: Boolean = false
    /**
     * The open stream and the joined code list it was opened with. For codes A and B the key is
     * "A|B"; an unchanged key means startQuoteStream leaves the running stream alone.
     */
    private var quoteStreamClient: WatchQuoteStreamClient? = null
    private var streamCodesKey: String = ""

    /**
     * Makes the long-press tip show at most once per fragment instance, the first time the user
     * returns from creating a category.
     */
    private var longPressTipShown: Boolean = false
    /**
     * Never reset, so the code-table refresh is tried at most once per fragment instance.
     */
    private var codeTableRefreshAttempted: Boolean = false
    /**
     * True while a code-table refresh is running. It is cleared by that refresh's callback and by
     * onDestroyView.
     */
    internal var codeTableRefreshRequested: Boolean = false
    /**
     * Code the search page reported as newly added. The next successful load moves it to the top
     * and then clears it.
     */
    private var pendingTopCode: String? = null

    /**
     * Each run fires a quote refresh and schedules the next run. Only removeCallbacks in
     * stopQuoteRefresh, startQuoteRefresh or startQuoteStream ends the chain.
     */
    private val quoteRefreshRunnable = object : Runnable {
        override fun run() {
            updateRefreshStatus("轮询中")
            refreshRealtimeQuotes()
            mainHandler.postDelayed(this, QUOTE_REFRESH_MS)
        }
    }

    /**
     * Whatever the create page returns, the categories are reloaded and the long-press tip may be
     * shown.
     */
    private val createCategoryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        loadCategoriesAndWatch()
        showLongPressEntryTipIfNeeded()
    }

    /**
     * The search page may return the code and name it added. The code is normalised with the same
     * classifier the load uses, so the reload can find the item and move it to the top.
     */
    private val searchStockLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val addedCode = result.data?.getStringExtra("extra_added_code").orEmpty()
        val addedName = result.data?.getStringExtra("extra_added_name").orEmpty()
        if (addedCode.isNotBlank()) {
            pendingTopCode = WatchInstrumentClassifier.classify(addedCode, addedName).code
        }
        loadCategoriesAndWatch()
    }


    /**
     * These three launchers ignore the result code and data, and only reload the list when their
     * page closes.
     */
    private val autoBroadcastLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        loadCategoriesAndWatch()
    }

    private val alertMonitorLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        loadCategoriesAndWatch()
    }

    private val manageCategoryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        loadCategoriesAndWatch()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler = view.findViewById(R.id.recycler)
        categoryGroup = view.findViewById(R.id.category_group)
        headerSearch = view.findViewById(R.id.header_search)
        headerCreate = view.findViewById(R.id.header_create)
        headerManage = view.findViewById(R.id.header_manage)
        noticeBar = view.findViewById(R.id.notice_bar)

        // With the item animator off, the rows re-submitted on every quote update change in place
        // without change animations.
        recycler.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext())
        recycler.itemAnimator = null
        // Keeps up to 24 off-screen row views bound, in addition to the recycled pool.
        recycler.setItemViewCacheSize(24)
        recycler.overScrollMode = View.OVER_SCROLL_NEVER
        recycler.isNestedScrollingEnabled = false
        recycler.contentDescription = null
        recycler.isFocusable = false
        recycler.isFocusableInTouchMode = false
        recycler.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        // A long press first looks up the stock by position in currentVisibleStocks. If that index
        // is out of range, it falls back to CanonicalCodeMatchPredicate over watchSource, built
        // from the row's code and name.
        adapter = WatchQuoteAdapter(
            onClick = { row ->
                openStockDetail(row.name, row.code)
            },
            onLongClick = { index, row ->
                val stock = currentVisibleStocks.getOrNull(index)
                    ?: watchSource.find(CanonicalCodeMatchPredicate(this, WatchStock(code = row.code, name = row.name)))
                if (stock != null) {
                    // Auto broadcast is stopped before the menu opens. The returned flag decides
                    // whether the first menu item is labelled and handled as stop or as start.
                    val stoppedAutoForMenu = stopAutoBroadcastForLongPressMenu()
                    showLongPressActions(stock, stoppedAutoForMenu)
                }
            }
        )
        recycler.adapter = adapter

        headerSearch.setOnClickListener { openSearchPage() }
        headerCreate.setOnClickListener { openCreateCategoryPage() }
        headerManage.setOnClickListener { openManageCategoryPage() }

        // onResume runs right after this on first show, so opening the screen starts two loads.
        loadCategoriesAndWatch()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up changes made on other screens. startQuoteRefresh then uses
        // whatever watchSource holds until that load answers and restarts refreshing.
        loadCategoriesAndWatch()
        startQuoteRefresh()
    }

    override fun onPause() {
        super.onPause()
        // Polling and the stream run only while resumed, so nothing is fetched while the screen is
        // in the background.
        stopQuoteRefresh()
    }

    /**
     * Polling and the stream stop with the view. The requested flag is cleared so a later view does
     * not treat an old code-table refresh as still pending.
     */
    override fun onDestroyView() {
        stopQuoteRefresh()
        codeTableRefreshRequested = false
        super.onDestroyView()
    }

    /**
     * Logged out, the screen shows a fixed three-stock sample with one tab. refreshRealtimeQuotes
     * is called, but it returns at its login check, so no quotes are fetched for the sample. A
     * logged-in user with a blank token gets the snapshot or a toast. Otherwise the network load
     * runs on a worker thread and its result is applied on the UI thread.
     */
    internal fun loadCategoriesAndWatch() {
        if (!LoginStore.isLoggedIn(requireContext())) {
            // boardStatMap is cleared here but quoteMap is not, so quotes already held for
            // matching codes still appear on the sample rows.
            categories = listOf(WatchCategory(DEFAULT_CATEGORY_ID, "默认分类"))
            boardStatMap.clear()
            watchSource = mutableListOf(
                WatchStock(code = "600519.sh", name = "贵州茅台"),
                WatchStock(code = "000001.sz", name = "平安银行"),
                WatchStock(code = "300750.sz", name = "宁德时代")
            )
            bindCategoryOptions()
            renderList(currentKeyword)
            refreshRealtimeQuotes()
            Toast.makeText(requireContext(), "当前未登录，显示本地示例自选股", Toast.LENGTH_SHORT).show()
            return
        }
        val token = LoginStore.getToken(requireContext())
        // The login flag and the token are checked separately, because the login store can report
        // logged in while holding no token.
        if (token.isBlank()) {
            if (restoreWatchSnapshot("登录状态异常，显示上次自选股")) {
                return
            }
            Toast.makeText(requireContext(), "登录状态异常，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        Thread {
            try {
                val remoteCategories = ApiClient.fetchWatchCategoriesV1(token)
                // The remote default category becomes local tab 0, and the other remote categories
                // with positive ids follow in server order. For example, remote [5 default, 7, 0]
                // gives tabs [0 default, 7].
                val defaultCategory = remoteCategories.firstOrNull { it.isDefault }
                val mappedCategories = buildList {
                    add(WatchCategory(DEFAULT_CATEGORY_ID, "默认分类", isDefault = true))
                    addAll(remoteCategories.filter { it.id > 0 && !it.isDefault })
                }
                // Tab 0 loads the remote default category's items, or passes null when there is no
                // remote default.
                val selectedRemoteCategoryId = when {
                    selectedCategoryId > 0 -> selectedCategoryId
                    else -> defaultCategory?.id
                }

                val firstLoad = ApiClient.fetchWatchItemsV1(token, selectedRemoteCategoryId)
                // If the chosen category returns nothing, the call is made once more with a null
                // category id, so an empty tab still shows whatever that second call returns.
                val loadedItems = if (firstLoad.isEmpty() && selectedRemoteCategoryId != null) {
                    ApiClient.fetchWatchItemsV1(token, null)
                } else {
                    firstLoad
                }

                // Codes the cached standard-code table cannot resolve keep their raw server code
                // and are counted. Any count above zero later triggers the one-time code-table
                // refresh and reload.
                var unresolvedCount = 0
                val mappedWatch = loadedItems.map { item ->
                    val standardCode = ApiClient.resolveCachedStandardSecurityCode(item.stockCode, item.stockName)
                    if (standardCode.isBlank()) {
                        unresolvedCount += 1
                    }
                    val displayCode = standardCode.ifBlank { item.stockCode }
                    // Every loaded code goes through the classifier, so watchSource holds the same
                    // form that searchStockLauncher stores in pendingTopCode.
                    val classifiedCode = WatchInstrumentClassifier.classify(displayCode, item.stockName).code
                    WatchStock(
                        id = item.id,
                        code = classifiedCode,
                        name = item.stockName.ifBlank { classifiedCode },
                        categoryId = item.categoryId
                    )
                }

                // Switching tabs detaches the fragment while the load is running; its reply is dropped.
                if (!isAdded) return@Thread
                // isAdded is checked again on the UI thread, because the fragment can detach
                // between the post and the run.
                requireActivity().runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    resolvedDefaultCategoryId = defaultCategory?.id ?: 0
                    // distinctBy keeps the first category with each id, so the local default tab
                    // wins over any later duplicate of id 0.
                    categories = mappedCategories.distinctBy { it.id }
                    val reorderedWatch = mappedWatch.toMutableList()
                    val topCode = pendingTopCode.orEmpty()
                    if (topCode.isNotBlank()) {
                        // index > 0 skips both "not found" (-1) and "already first" (0). For
                        // example, a pending code at index 3 of [a, b, c, d] gives [d, a, b, c].
                        val index = reorderedWatch.indexOfFirst(CanonicalCodeMatchPredicate(this, WatchStock(code = topCode, name = "")))
                        if (index > 0) {
                            val item = reorderedWatch.removeAt(index)
                            reorderedWatch.add(0, item)
                        }
                    }
                    // Cleared even when the code was not found, so an unmatched code is not
                    // retried on later loads.
                    pendingTopCode = null
                    watchSource = reorderedWatch
                    // The snapshot is written before rendering, so the list just fetched is what a
                    // later failed load restores.
                    cacheWatchSnapshot(categories, watchSource)
                    // Board stats for codes that left the list are dropped, then cached quotes are
                    // filled in for the current codes before the first render.
                    syncBoardStatCache(watchSource.map { it.code })
                    restoreCachedQuotes(watchSource.map { it.code })
                    // If the selected category no longer exists, for example after it was deleted
                    // on the manage page, selection falls back to the default tab.
                    if (categories.none { it.id == selectedCategoryId }) {
                        selectedCategoryId = DEFAULT_CATEGORY_ID
                    }
                    bindCategoryOptions()
                    renderList(currentKeyword)
                    // Board stats and quotes are requested only after watchSource is replaced, so
                    // both run against the new code list.
                    refreshBoardStats(token)
                    restartQuoteRefresh()
                    if (unresolvedCount > 0) {
                        refreshCodeTableThenReload()
                    }
                    if (watchSource.isEmpty()) {
                        Toast.makeText(requireContext(), "暂无自选股", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // On failure the snapshot is tried before the auth check. With a snapshot present,
                // an expired session shows the cached list rather than going to login.
                if (!isAdded) return@Thread
                requireActivity().runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    if (restoreWatchSnapshot("自选股拉取失败，显示上次列表")) {
                        return@runOnUiThread
                    }
                    if (handleAuthExpired(e)) return@runOnUiThread
                    Toast.makeText(
                        requireContext(),
                        "拉取自选失败：${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Null ids and categoryIds are left out of the JSON. Restore reads a missing key back as 0 and
     * turns it into null, so the round trip keeps them null.
     */
    private fun cacheWatchSnapshot(sourceCategories: List<WatchCategory>, sourceStocks: List<WatchStock>) {
        if (!isAdded) return
        val categoryArray = JSONArray().apply {
            sourceCategories.forEach { category ->
                put(
                    JSONObject().apply {
                        put("id", category.id)
                        put("name", category.name)
                        put("isDefault", category.isDefault)
                    }
                )
            }
        }
        val stockArray = JSONArray().apply {
            sourceStocks.forEach { stock ->
                put(
                    JSONObject().apply {
                        stock.id?.let { put("id", it) }
                        put("code", stock.code)
                        put("name", stock.name)
                        stock.categoryId?.let { put("categoryId", it) }
                    }
                )
            }
        }
        // apply writes asynchronously; both keys go into one edit, so they are committed together.
        requireContext().getSharedPreferences(WATCH_CACHE_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(WATCH_CACHE_CATEGORIES_KEY, categoryArray.toString())
            .putString(WATCH_CACHE_STOCKS_KEY, stockArray.toString())
            .apply()
    }

    /**
     * Returns false, with no state changed, when no stocks are cached or none parse with a
     * non-blank code. On true it has replaced categories and watchSource and restarted refreshing,
     * the same steps a successful load takes but without board stats.
     */
    private fun restoreWatchSnapshot(message: String): Boolean {
        if (!isAdded) return false
        val prefs = requireContext().getSharedPreferences(WATCH_CACHE_PREF, Context.MODE_PRIVATE)
        val stocksRaw = prefs.getString(WATCH_CACHE_STOCKS_KEY, "").orEmpty()
        if (stocksRaw.isBlank()) return false

        // Malformed JSON makes runCatching give an empty list, which ends in false.
        val snapshotStocks = runCatching {
            val arr = JSONArray(stocksRaw)
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val code = item.optString("code").trim()
                    if (code.isBlank()) continue
                    add(
                        WatchStock(
                            id = item.optInt("id").takeIf { it > 0 },
                            code = code,
                            name = item.optString("name").trim().ifBlank { code },
                            categoryId = item.optInt("categoryId").takeIf { it > 0 }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
        if (snapshotStocks.isEmpty()) return false

        val categoriesRaw = prefs.getString(WATCH_CACHE_CATEGORIES_KEY, "").orEmpty()
        // A blank or broken categories value makes JSONArray throw. runCatching turns that into an
        // empty list, which leads to the single default tab below.
        val snapshotCategories = runCatching {
            val arr = JSONArray(categoriesRaw)
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    add(
                        WatchCategory(
                            id = item.optInt("id", DEFAULT_CATEGORY_ID),
                            name = item.optString("name").trim().ifBlank { "默认分类" },
                            isDefault = item.optBoolean("isDefault", false)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
        categories = if (snapshotCategories.isEmpty()) {
            listOf(WatchCategory(DEFAULT_CATEGORY_ID, "默认分类", isDefault = true))
        } else {
            snapshotCategories.distinctBy { it.id }
        }
        if (categories.none { it.id == selectedCategoryId }) {
            selectedCategoryId = DEFAULT_CATEGORY_ID
        }
        watchSource = snapshotStocks.toMutableList()
        syncBoardStatCache(watchSource.map { it.code })
        restoreCachedQuotes(watchSource.map { it.code })
        bindCategoryOptions()
        renderList(currentKeyword)
        restartQuoteRefresh()
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Runs at most once per fragment instance. The callback holds the fragment only through a
     * WeakReference, so a pending table refresh does not keep a destroyed fragment in memory.
     */
    private fun refreshCodeTableThenReload() {
        if (codeTableRefreshRequested || codeTableRefreshAttempted) return
        codeTableRefreshRequested = true
        codeTableRefreshAttempted = true
        val weak = WeakReference(this)
        ApiClient.refreshStandardCodeTableInBackground {
            val fragment = weak.get() ?: return@refreshStandardCodeTableInBackground
            fragment.mainHandler.post {
                // The flag is cleared before the isAdded check, so a detached fragment is not left
                // marked as waiting.
                fragment.codeTableRefreshRequested = false
                if (!fragment.isAdded) return@post
                fragment.loadCategoriesAndWatch()
            }
        }
    }

    /**
     * Rebuilds the tab row from categories and checks the selected tab. The change listener is
     * removed during the rebuild, so the programmatic check does not start another load.
     */
    private fun bindCategoryOptions() {
        // dp values are turned into pixels by density. For example, 42 dp at density 2.0 gives 84
        // px.
        val heightPx = (42 * resources.displayMetrics.density).toInt()
        val padHPx = (14 * resources.displayMetrics.density).toInt()
        val padVPx = (8 * resources.displayMetrics.density).toInt()
        val marginPx = (4 * resources.displayMetrics.density).toInt()
        categoryGroup.setOnCheckedChangeListener(null)
        // The group keeps its checked id across removeAllViews and would uncheck the new button
        // that reuses that id, so the old check is cleared first.
        categoryGroup.clearCheck()
        categoryGroup.removeAllViews()
        categories.forEach { category ->
            val radio = RadioButton(requireContext()).apply {
                layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginEnd = marginPx
                }
                // View ids are the category id shifted by 10000 so id 0 stays a usable view id.
                id = category.id + 10_000
                text = category.name
                contentDescription = "分类 ${category.name}"
                minHeight = heightPx
                buttonDrawable = null
                background = ContextCompat.getDrawable(context, R.drawable.bg_watch_category_tab)
                setTextColor(ContextCompat.getColorStateList(context, R.color.watch_category_text_color))
                textSize = 15f
                setPadding(padHPx, padVPx, padHPx, padVPx)
            }
            categoryGroup.addView(radio)
        }
        // Looks up the tab for the selected category. For example, selectedCategoryId 7 gives view
        // id 10007.
        val targetId = selectedCategoryId + 10_000
        val targetRadio = categoryGroup.findViewById<RadioButton>(targetId)
        if (targetRadio != null) {
            targetRadio.isChecked = true
        } else if (categoryGroup.childCount > 0) {
            (categoryGroup.getChildAt(0) as? RadioButton)?.isChecked = true
            selectedCategoryId = DEFAULT_CATEGORY_ID
        }
        // Tapping a tab turns its view id back into a category id and reloads. For example, 10007
        // gives 7.
        categoryGroup.setOnCheckedChangeListener { _, checkedId ->
            selectedCategoryId = checkedId - 10_000
            loadCategoriesAndWatch()
        }
    }

    private fun openCreateCategoryPage() {
        if (!LoginStore.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), "请先登录后再新增分类", Toast.LENGTH_SHORT).show()
            return
        }
        // The new category's display order is one past the current tab count: three tabs give 4.
        createCategoryLauncher.launch(
            android.content.Intent(requireContext(), WatchCategoryCreateActivity::class.java)
                .putExtra("display_order", categories.size + 1)
        )
    }

    private fun openManageCategoryPage() {
        if (!LoginStore.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), "请先登录后再管理分类", Toast.LENGTH_SHORT).show()
            return
        }
        manageCategoryLauncher.launch(
            android.content.Intent(requireContext(), WatchCategoryManageActivity::class.java)
        )
    }

    private fun openSearchPage() {
        searchStockLauncher.launch(
            android.content.Intent(requireContext(), WatchSearchActivity::class.java)
        )
    }

    /**
     * The code is normalised before opening the detail page, with the raw code used when the
     * classifier returns blank. The classifier's index flag picks the subject type.
     */
    private fun openStockDetail(name: String, code: String) {
        if (code.isBlank()) return
        val instrument = WatchInstrumentClassifier.classify(code, name)
        val normalizedCode = instrument.code.ifBlank { code }
        val subjectType = if (instrument.isIndex) "index" else "stock"
        startActivity(
            android.content.Intent(requireContext(), StockDetailActivity::class.java)
                .putExtra("name", name)
                .putExtra("code", normalizedCode)
                .putExtra("subject_type", subjectType)
        )
    }

    /**
     * A blank keyword shows everything. Otherwise a case-insensitive substring match is made on
     * name or code. Every call rebuilds all rows from the current quoteMap and boardStatMap.
     */
    private fun renderList(keyword: String) {
        val kw = keyword.trim()
        val filtered = if (kw.isEmpty()) {
            watchSource
        } else {
            watchSource.filter {
                it.name.contains(kw, ignoreCase = true) || it.code.contains(kw, ignoreCase = true)
            }
        }
        // Stored before rows are submitted, so long-press positions match what the adapter
        // receives.
        currentVisibleStocks = filtered

        updateHeaderSummary(filtered)
        adapter.submitRows(filtered.map { buildQuoteRow(it) })
    }

    /**
     * The notice bar shows the visible row count and the long-press hint, or an empty-category
     * message when no row is visible.
     */
    private fun updateHeaderSummary(list: List<WatchStock>) {
        noticeBar.text = if (list.isEmpty()) {
            "• 当前分类暂无股票，请新增后查看"
        } else {
            "• 当前分类 ${list.size} 只，长按个股可播报、预警、排序"
        }
    }

    /**
     * A stock with no quote shows "--" for price, change and percent. Its board tag is still
     * computed, from stored history only.
     */
    private fun buildQuoteRow(stock: WatchStock): WatchQuoteAdapter.QuoteRow {
        val quote = resolveQuote(stock.code)
        val boardTexts = resolveBoardStatTexts(stock, quote)
        val boardTag = boardTexts.first
        val boardDetail = boardTexts.second

        if (quote == null) {
            return WatchQuoteAdapter.QuoteRow(
                key = canonicalCodeKey(stock.code),
                name = stock.name,
                boardStatMainText = boardTag,
                boardStatSubText = boardDetail,
                code = stock.code,
                priceText = "--",
                changeText = "--",
                pctText = "--",
                trend = 0
            )
        }

        val priceText = formatNum(quote.price)
        val changeText = formatSignedNum(quote.changeAmount)
        val pctText = formatSignedPercent(quote.changePercent)
        // changePercent within ±0.000001 counts as flat, so float noise such as 1e-9 gives trend 0
        // rather than up.
        val trend = when {
            quote.changePercent > 0.000001 -> 1
            quote.changePercent < -0.000001 -> -1
            else -> 0
        }

        return WatchQuoteAdapter.QuoteRow(
            key = canonicalCodeKey(stock.code),
            name = stock.name,
            boardStatMainText = boardTag,
            boardStatSubText = boardDetail,
            code = stock.code,
            priceText = priceText,
            changeText = changeText,
            pctText = pctText,
            trend = trend
        )
    }

    private fun resolveQuote(code: String): WatchRealtimeQuote? {
        val key = canonicalCodeKey(code)
        if (key.isBlank()) return null
        return quoteMap[key]
    }

    /**
     * Returns (tag, detail). Indexes get nothing. Without a quote, stored history is shown only if
     * the stat's latest day was limit-up. With a quote, nothing is shown unless the price is at
     * limit-up now. In that case stored history is used as-is if it already covers today;
     * otherwise today is counted on top of it.
     */
    private fun resolveBoardStatTexts(stock: WatchStock, quote: WatchRealtimeQuote?): Pair<String, String> {
        val isIndex = WatchInstrumentClassifier.isIndex(stock.code, stock.name)
        if (isIndex) return "" to ""

        val stat = boardStatMap[canonicalCodeKey(stock.code)]
        // Zero-count tags from the server are blanked, so they are never shown.
        val historyLabel = sanitizeBoardText(stat?.displayTagMain.orEmpty())
        val historyText = preferredBoardWindowText(
            b3 = stat?.boardCount3d ?: 0,
            b5 = stat?.boardCount5d ?: 0,
            b7 = stat?.boardCount7d ?: 0,
            b15 = stat?.boardCount15d ?: 0
        )

        if (quote == null) {
            return if (stat?.latestLimitUp == true) {
                if (historyLabel.isNotBlank()) historyLabel to historyText
                else if (historyText.isNotBlank()) "" to historyText
                else "" to ""
            } else {
                "" to ""
            }
        }

        if (!isRealtimeLimitUp(stock, quote)) {
            return "" to ""
        }

        // Today is taken from the device clock in yyyyMMdd, the form compared against the stat's
        // lastTradeDate.
        val todayKey = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
        if (stat?.latestLimitUp == true && stat.lastTradeDate == todayKey) {
            return if (historyLabel.isNotBlank()) historyLabel to historyText
            else if (historyText.isNotBlank()) "" to historyText
            else "" to ""
        }

        // Today extends the streak only if the last stored day was limit-up. For example,
        // consecutiveBoards 2 becomes 3 and gives "3连板"; a stored 3-day count of 1 becomes 2 and
        // gives "3天2板".
        val nextConsecutive = if (stat?.latestLimitUp == true) stat.consecutiveBoards + 1 else 1
        val nextC3 = (stat?.boardCount3d ?: 0) + 1
        val nextC5 = (stat?.boardCount5d ?: 0) + 1
        val nextC7 = (stat?.boardCount7d ?: 0) + 1
        val nextC15 = (stat?.boardCount15d ?: 0) + 1
        val consecutiveLabel = if (nextConsecutive >= 2) "${nextConsecutive}连板" else "首板"
        val displayText = preferredBoardWindowText(nextC3, nextC5, nextC7, nextC15)
        return consecutiveLabel to displayText
    }

    /**
     * The previous close is derived as price minus change. The limit rate checks the name first,
     * so a name containing "st" in any case gets 0.05 even with a 30 or 68 prefix. The prefix
     * tests run on the canonical key.
     */
    private fun isRealtimeLimitUp(stock: WatchStock, quote: WatchRealtimeQuote): Boolean {
        val last = quote.price
        val prevClose = last - quote.changeAmount
        if (last <= 0.0 || prevClose <= 0.0) return false

        val code = canonicalCodeKey(stock.code)
        val limitRate = when {
            stock.name.contains("ST", ignoreCase = true) -> 0.05
            code.startsWith("30") || code.startsWith("68") -> 0.20
            code.startsWith("8") || code.startsWith("4") -> 0.30
            else -> 0.10
        }

        // For example, a previous close of 10.00 at rate 0.10 gives a limit of 11.00. A price of
        // 11.00 passes, and 10.95 does not.
        val rawLimitPrice = prevClose * (1.0 + limitRate)
        // BigDecimal(double) keeps the exact binary value and then rounds half-up to cents, like
        // an exchange price tick.
        val limitPrice = BigDecimal(rawLimitPrice)
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()
        // The 0.01 tolerance accepts a price one cent on either side of the computed limit.
        return last >= limitPrice || abs(last - limitPrice) <= 0.01
    }

    /**
     * retainAll on the keys view removes the matching map entries. Blank keys are filtered out, so
     * a stock whose code gives a blank key keeps no stat.
     */
    private fun syncBoardStatCache(codes: List<String>) {
        val keys = codes.map { canonicalCodeKey(it) }.filter(NonBlankPredicate).toSet()
        boardStatMap.keys.retainAll(keys)
    }

    /**
     * Index instruments are left out of the request. With nothing left, stats are cleared and the
     * list re-rendered without a network call. A successful reply replaces the whole map. Failures
     * are logged and checked for an expired session; the flag is always cleared in finally.
     */
    private fun refreshBoardStats(userToken: String) {
        if (!isAdded || boardStatRequestInFlight) return
        val stocks = watchSource.filterNot {
            WatchInstrumentClassifier.isIndex(it.code, it.name)
        }
        // The application context is captured before the thread starts, so the worker never needs
        // the fragment's context.
        val appContext = requireContext().applicationContext
        if (stocks.isEmpty()) {
            boardStatMap.clear()
            renderList(currentKeyword)
            return
        }

        boardStatRequestInFlight = true
        Thread {
            try {
                val dailyStats: Map<String, WatchBoardStat> =
                    ApiClient.fetchWatchlistLimitUpStats(appContext, userToken, stocks)
                if (isAdded) {
                    requireActivity().runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        boardStatMap.clear()
                        boardStatMap.putAll(dailyStats)
                        renderList(currentKeyword)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "refreshBoardStats failed: ${e.message}", e)
                if (isAdded) {
                    requireActivity().runOnUiThread {
                        handleAuthExpired(e)
                    }
                }
            } finally {
                boardStatRequestInFlight = false
            }
        }.start()
    }

    /**
     * Only the given codes are read, and entries with price 0 or below are skipped. Cached values
     * replace whatever quoteMap already holds for those codes.
     */
    private fun restoreCachedQuotes(codes: List<String>) {
        val raw = requireContext().getSharedPreferences(QUOTE_CACHE_PREF, Context.MODE_PRIVATE)
            .getString(QUOTE_CACHE_KEY, "")
            .orEmpty()
            .trim()
        if (raw.isBlank()) return
        try {
            val obj = JSONObject(raw)
            codes.forEach { code ->
                val key = canonicalCodeKey(code)
                if (key.isBlank()) return@forEach
                val item = obj.optJSONObject(key) ?: return@forEach
                val price = item.optDouble("price", 0.0)
                if (price <= 0.0) return@forEach
                quoteMap[key] = WatchRealtimeQuote(
                    code = key,
                    price = price,
                    changeAmount = item.optDouble("changeAmount", 0.0),
                    changePercent = item.optDouble("changePercent", 0.0),
                    updateTime = item.optString("updateTime", "")
                )
            }
        } catch (_: Exception) {
            // ignore cache corruption
        }
    }

    /**
     * Writes the whole quoteMap each time, replacing the previous cache. Failures are swallowed,
     * so a write problem never reaches the UI.
     */
    private fun persistQuotesToCache() {
        if (!isAdded) return
        try {
            val obj = JSONObject()
            quoteMap.forEach { (code, quote) ->
                obj.put(
                    code,
                    JSONObject().apply {
                        put("price", quote.price)
                        put("changeAmount", quote.changeAmount)
                        put("changePercent", quote.changePercent)
                        put("updateTime", quote.updateTime)
                    }
                )
            }
            requireContext().getSharedPreferences(QUOTE_CACHE_PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(QUOTE_CACHE_KEY, obj.toString())
                .apply()
        } catch (_: Exception) {
        }
    }


    /**
     * The menu positions are fixed, and the when below maps them by index. Changing the order of
     * options means changing the indexes there as well.
     */
    private fun showLongPressActions(stock: WatchStock, wasAutoRunning: Boolean) {
        val options = arrayOf(
            if (wasAutoRunning) "停止播报" else "自动播报",
            "预警监控",
            "移动到分类",
            "删除",
            "置顶",
            "沉底",
            "向上移动",
            "向下移动",
            "历史均线"
        )
        AlertDialog.Builder(requireContext())
            .setTitle("自选操作：${stock.name}(${stock.code})")
            .setItems(options) { _, index ->
                when (index) {
                    0 -> {
                        // Auto broadcast was already stopped when the menu opened, so this choice
                        // only confirms that.
                        if (wasAutoRunning) {
                            Toast.makeText(requireContext(), "自动播报已停止", Toast.LENGTH_SHORT).show()
                        } else {
                            openAutoBroadcastPage(stock)
                        }
                    }
                    1 -> openAlertMonitorPage(stock)
                    2 -> moveWatchToCategory(stock)
                    3 -> deleteWatch(stock)
                    4 -> moveWatch(stock, "top")
                    5 -> moveWatch(stock, "bottom")
                    6 -> moveWatch(stock, "up")
                    7 -> moveWatch(stock, "down")
                    8 -> openHistoricalStatsPage(stock)
                }
            }
            .show()
    }

    /**
     * Returns true only if broadcast was running. In that case it clears the stored flag, stops
     * speech and lets the monitor service stop if no other task keeps it alive.
     */
    private fun stopAutoBroadcastForLongPressMenu(): Boolean {
        val context = requireContext()
        if (!WatchMonitorStore.isAutoBroadcastRunning(context)) {
            return false
        }
        WatchMonitorStore.setAutoBroadcastRunning(context, false)
        SystemTtsSpeaker.stop()
        WatchMonitorService.stopIfNoTask(requireContext())
        return true
    }

    private fun showLongPressEntryTipIfNeeded() {
        if (longPressTipShown || !isAdded) return
        longPressTipShown = true
        // Posted to the recycler, so the snackbar appears after the pending layout pass that
        // follows the reload.
        recycler.post {
            if (!isAdded) return@post
            Snackbar.make(
                recycler,
                "长按股票卡片可使用：自动播报、预警监控",
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun openAutoBroadcastPage(stock: WatchStock) {
        autoBroadcastLauncher.launch(
            android.content.Intent(requireContext(), AutoBroadcastActivity::class.java)
                .putExtra("extra_stock_code", stock.code)
                .putExtra("extra_stock_name", stock.name)
        )
    }

    private fun openAlertMonitorPage(stock: WatchStock) {
        alertMonitorLauncher.launch(
            android.content.Intent(requireContext(), AlertMonitorActivity::class.java)
                .putExtra("extra_stock_code", stock.code)
                .putExtra("extra_stock_name", stock.name)
        )
    }

    private fun openHistoricalStatsPage(stock: WatchStock) {
        HistoricalStatsActivity.open(
            context = requireContext(),
            stockCode = stock.code,
            stockName = stock.name
        )
    }
    /**
     * The server has no move call used here. Moving re-adds the item with addWatchItemV1 under the
     * chosen category, using the classified code, and then reloads.
     */
    private fun moveWatchToCategory(stock: WatchStock) {
        if (!LoginStore.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), "请先登录后再移动分类", Toast.LENGTH_SHORT).show()
            return
        }
        val token = LoginStore.getToken(requireContext())
        if (token.isBlank()) {
            Toast.makeText(requireContext(), "登录状态异常，无法移动分类", Toast.LENGTH_SHORT).show()
            return
        }
        // Every local tab passes this filter, since the default tab has id 0 and the others are
        // positive.
        val targetCategories = categories.filter { it.id >= 0 }
        if (targetCategories.isEmpty()) {
            Toast.makeText(requireContext(), "暂无可选分类", Toast.LENGTH_SHORT).show()
            return
        }
        val options = targetCategories.map { it.name }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("移动到分类")
            .setItems(options) { _, index ->
                val target = targetCategories.getOrNull(index) ?: return@setItems
                Thread {
                    try {
                        // Tab 0 maps to the remote default id. If that is also 0, categoryId is
                        // sent as null. For example, target 0 with resolvedDefaultCategoryId 5
                        // sends 5; with 0, it sends null.
                        val targetCategoryId = target.id.takeIf { it > 0 } ?: resolvedDefaultCategoryId
                        ApiClient.addWatchItemV1(
                            token = token,
                            stockCode = WatchInstrumentClassifier.classify(stock.code, stock.name).code,
                            stockName = stock.name,
                            categoryId = targetCategoryId.takeIf { it > 0 }
                        )
                        if (!isAdded) return@Thread
                        requireActivity().runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            Toast.makeText(requireContext(), "已移动到 ${target.name}", Toast.LENGTH_SHORT).show()
                            loadCategoriesAndWatch()
                        }
                    } catch (e: Exception) {
                        if (!isAdded) return@Thread
                        requireActivity().runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            if (handleAuthExpired(e)) return@runOnUiThread
                            Toast.makeText(requireContext(), "移动分类失败：${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * Needs a server item id above 0. Sample or snapshot items without ids cannot be sorted.
     * direction is one of "top", "bottom", "up" or "down", passed as-is to the server.
     */
    private fun moveWatch(stock: WatchStock, direction: String) {
        if (!LoginStore.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), "未登录状态不支持排序", Toast.LENGTH_SHORT).show()
            return
        }
        val token = LoginStore.getToken(requireContext())
        val itemId = stock.id ?: 0
        if (token.isBlank() || itemId <= 0) {
            Toast.makeText(requireContext(), "当前记录缺少ID，无法排序", Toast.LENGTH_SHORT).show()
            return
        }

        Thread {
            try {
                ApiClient.moveWatchItemV1(token, itemId, direction)
                if (!isAdded) return@Thread
                requireActivity().runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    Toast.makeText(requireContext(), "操作成功", Toast.LENGTH_SHORT).show()
                    loadCategoriesAndWatch()
                }
            } catch (e: Exception) {
                if (!isAdded) return@Thread
                requireActivity().runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    if (handleAuthExpired(e)) return@runOnUiThread
                    Toast.makeText(requireContext(), "排序失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun deleteWatch(stock: WatchStock) {
        if (!LoginStore.isLoggedIn(requireContext())) {
            // Logged out, the stock is removed only from the local list. The next load rebuilds
            // the sample list, so the deletion lasts until then.
            watchSource.removeAll { it.id == stock.id && DeleteWatchPredicate(stock)(it) }
            syncAutoBroadcastAfterWatchDeleted(stock.code)
            renderList(currentKeyword)
            Snackbar.make(recycler, "该股票已删除", Snackbar.LENGTH_SHORT).show()
            return
        }
        val token = LoginStore.getToken(requireContext())
        val itemId = stock.id ?: 0
        if (token.isBlank() || itemId <= 0) {
            Toast.makeText(requireContext(), "当前记录缺少ID，无法删除", Toast.LENGTH_SHORT).show()
            return
        }

        Thread {
            try {
                ApiClient.deleteWatchItemV1(token, itemId)
                if (!isAdded) return@Thread
                requireActivity().runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // After the server delete, the stock's quote and board stat are dropped along
                    // with the row, and it is removed from the auto-broadcast queue.
                    watchSource.removeAll { it.id == stock.id && DeleteWatchPredicate(stock)(it) }
                    quoteMap.remove(canonicalCodeKey(stock.code))
                    boardStatMap.remove(canonicalCodeKey(stock.code))
                    syncAutoBroadcastAfterWatchDeleted(stock.code)
                    renderList(currentKeyword)
                    Snackbar.make(recycler, "该股票已删除", Snackbar.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (!isAdded) return@Thread
                requireActivity().runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    if (handleAuthExpired(e)) return@runOnUiThread
                    // A message containing 405 or a method-not-allowed text gets a dedicated
                    // explanation. Any other failure shows its raw message.
                    val msg = if (e.message.orEmpty().contains("405") ||
                        e.message.orEmpty().contains("method not allowed", ignoreCase = true) ||
                        e.message.orEmpty().contains("方法不允许")
                    ) {
                        "删除失败：后端未按文档开放 DELETE /api/v1/watchlist/items/{id}"
                    } else {
                        "删除失败：${e.message.orEmpty()}"
                    }
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * If the code was in the auto-broadcast queue, the monitor service is asked to stop when no
     * task remains.
     */
    private fun syncAutoBroadcastAfterWatchDeleted(stockCode: String) {
        val context = requireContext()
        val changed = WatchMonitorStore.removeAutoQueueCode(context, stockCode)
        if (changed) {
            WatchMonitorService.stopIfNoTask(requireContext())
        }
    }

    /**
     * Fast mode opens the stream. Otherwise any stream is closed and the poll chain is restarted.
     * removeCallbacks before post ensures two chains never run side by side.
     */
    private fun startQuoteRefresh() {
        val context = requireContext()
        if (QuoteSpeedStore.isFastQuoteEnabled(context)) {
            startQuoteStream()
        } else {
            closeQuoteStream()
            mainHandler.removeCallbacks(quoteRefreshRunnable)
            mainHandler.post(quoteRefreshRunnable)
        }
    }

    /**
     * Clears the in-flight flag, so the next start can request at once even if an old worker has
     * not finished.
     */
    private fun stopQuoteRefresh() {
        mainHandler.removeCallbacks(quoteRefreshRunnable)
        quoteRequestInFlight = false
        closeQuoteStream()
    }

    private fun restartQuoteRefresh() {
        stopQuoteRefresh()
        // A load that completes while the screen is paused leaves refreshing to onResume.
        if (isResumed) startQuoteRefresh()
    }

    /**
     * Cancels polling, then opens a stream for the current raw codes. The codes are not classified
     * here, unlike in refreshRealtimeQuotes. A running stream with the same key is left alone; any
     * other list closes it and opens a new one.
     */
    private fun startQuoteStream() {
        mainHandler.removeCallbacks(quoteRefreshRunnable)
        quoteRequestInFlight = false
        if (!isAdded || view == null) return
        if (!LoginStore.isLoggedIn(requireContext())) return
        val token = LoginStore.getToken(requireContext())
        if (token.isBlank()) return
        val codes = watchSource.map { it.code }
            .filter(NonBlankPredicate)
            .distinct()
        if (codes.isEmpty()) {
            closeQuoteStream()
            return
        }
        val key = codes.joinToString("|")
        if (quoteStreamClient != null && streamCodesKey == key) return
        closeQuoteStream()
        streamCodesKey = key
        updateRefreshStatus("极速行情")
        quoteStreamClient = WatchQuoteStreamClient(
            context = requireContext(),
            userToken = token,
            codes = codes,
            callback = object : WatchQuoteStreamClient.Callback {
                // Stream quotes are merged, cached and rendered the same way as poll results.
                override fun onQuotes(quotes: Map<String, WatchRealtimeQuote>) {
                    if (!isAdded || view == null) return
                    quoteMap.putAll(quotes)
                    persistQuotesToCache()
                    renderList(currentKeyword)
                    updateRefreshStatus("极速更新")
                }

                override fun onError(message: String) {
                    if (!isAdded || view == null) return
                    Log.w(TAG, "quote stream failed: $message")
                    updateRefreshStatus("极速失败")
                }
            }
        ).also { it.start() }
        // One REST refresh right after opening fills prices before the first stream push arrives.
        refreshRealtimeQuotes()
    }

    /**
     * Clearing the key means the next startQuoteStream always opens a fresh stream.
     */
    private fun closeQuoteStream() {
        quoteStreamClient?.close()
        quoteStreamClient = null
        streamCodesKey = ""
    }

    /**
     * Skips when detached, already requesting, logged out or without a token. Codes are classified
     * and de-duplicated, then split into stocks and indexes, which use separate batch calls whose
     * results are merged.
     */
    private fun refreshRealtimeQuotes() {
        if (!isAdded || view == null) return
        if (quoteRequestInFlight) return
        if (!LoginStore.isLoggedIn(requireContext())) return
        val token = LoginStore.getToken(requireContext())
        if (token.isBlank()) return

        val instruments = watchSource
            .map { WatchInstrumentClassifier.classify(it.code, it.name) }
            .distinctBy { it.code }
        if (instruments.isEmpty()) return

        val normalCodes = instruments.filterNot { it.isIndex }.map { it.code }
        val indexCodes = instruments.filter { it.isIndex }.map { it.code }

        // The flag is set on the main thread before the worker starts, so a poll tick that comes
        // while it runs returns at the guard.
        quoteRequestInFlight = true
        Thread {
            try {
                val merged = LinkedHashMap<String, WatchRealtimeQuote>()
                if (normalCodes.isNotEmpty()) {
                    merged.putAll(
                        ApiClient.fetchWatchlistBatchQuotes(
                            context = requireContext(),
                            userToken = token,
                            stockCodes = normalCodes,
                            allowRemoteFetch = false
                        )
                    )
                }
                if (indexCodes.isNotEmpty()) {
                    merged.putAll(ApiClient.fetchIndexQuotesTencentBatch(indexCodes))
                }
                if (!isAdded) return@Thread
                requireActivity().runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    Log.d(TAG, "refreshRealtimeQuotes total=${instruments.size} incoming=${merged.size}")
                    // An empty reply leaves quoteMap and the cache as they are, so earlier prices
                    // stay on screen.
                    if (merged.isNotEmpty()) {
                        quoteMap.putAll(merged)
                        persistQuotesToCache()
                        renderList(currentKeyword)
                        updateRefreshStatus("已刷新")
                    } else {
                        updateRefreshStatus("暂无报价")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "refreshRealtimeQuotes failed: ${e.message}", e)
                if (!isAdded) return@Thread
                requireActivity().runOnUiThread {
                    if (handleAuthExpired(e)) return@runOnUiThread
                    updateRefreshStatus("刷新失败")
                }
            } finally {
                quoteRequestInFlight = false
            }
        }.start()
    }

    /**
     * Keeps the last known market time when no quote carries a usable one.
     */
    private var lastMarketUpdateText: String = "--"

    /**
     * Only writes a debug log line and updates lastMarketUpdateText; nothing on screen changes
     * here.
     */
    private fun updateRefreshStatus(prefix: String) {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
        val timeText = sdf.format(Date())
        lastMarketUpdateText = resolveLatestMarketUpdateTime()
        Log.d(TAG, "$prefix ${timeText} | 行情 $lastMarketUpdateText")
    }

    /**
     * maxOrNull compares strings, which orders zero-padded HH:mm:ss values by time of day.
     */
    private fun resolveLatestMarketUpdateTime(): String {
        return quoteMap.values.asSequence()
            .map { formatMarketUpdateTime(it.updateTime) }
            .filter { it.isNotBlank() }
            .maxOrNull()
            ?: lastMarketUpdateText
    }

    /**
     * Accepts a full date-time with /, . or - separators, a bare HH:mm:ss, or digit runs of length
     * 14 or 8. Any other form is returned trimmed but unchanged.
     */
    private fun formatMarketUpdateTime(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return ""
        val normalized = text.replace("/", "-")
            .replace(".", "-")
            .replace(Regex("\\s+"), " ")
        val digits = buildString {
            text.forEach { ch -> if (ch.isDigit()) append(ch) }
        }
        return when {
            normalized.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) -> normalized.substring(11)
            normalized.matches(Regex("\\d{2}:\\d{2}:\\d{2}")) -> normalized
            // Fourteen digits are read as year, month, day, hour, minute and second, so positions
            // 8 to 13 give the time.
            digits.length == 14 -> "${digits.substring(8, 10)}:${digits.substring(10, 12)}:${digits.substring(12, 14)}"
            // Eight digits are read as a time followed by two more digits, so "09301512" gives
            // "09:30:15".
            digits.length == 8 -> "${digits.substring(0, 2)}:${digits.substring(2, 4)}:${digits.substring(4, 6)}"
            else -> text
        }
    }

    /**
     * BigDecimal(v) uses the exact binary value, so 1.005, stored slightly below that, rounds to
     * "1.00". NaN and infinities make BigDecimal throw and fall back to toString.
     */
    private fun formatNum(v: Double): String {
        return try {
            BigDecimal(v).setScale(2, RoundingMode.HALF_UP).toPlainString()
        } catch (_: Exception) {
            v.toString()
        }
    }

    /**
     * Zero prints as "0", not "0.00". A value as small as 0.001 is still positive and prints
     * "+0.00".
     */
    private fun formatSignedNum(v: Double): String {
        val absText = formatNum(abs(v))
        return when {
            v > 0.0 -> "+$absText"
            v < 0.0 -> "-$absText"
            else -> "0"
        }
    }

    /**
     * Same rule as formatSignedNum with a percent sign: -2.345 gives "-2.35%", and zero gives
     * "0%".
     */
    private fun formatSignedPercent(v: Double): String {
        val absText = formatNum(abs(v))
        return when {
            v > 0.0 -> "+$absText%"
            v < 0.0 -> "-$absText%"
            else -> "0%"
        }
    }

    /**
     * quoteMap, boardStatMap, the quote cache and adapter row keys all use this key, so the
     * classifier's quoteKey decides when two code spellings are the same stock.
     */
    internal fun canonicalCodeKey(raw: String): String {
        return WatchInstrumentClassifier.quoteKey(raw)
    }

    private fun sanitizeBoardText(text: String): String {
        val value = text.trim()
        if (value.isBlank()) return ""
        // Tags with a zero count, such as "5天0板" or "0板", are blanked.
        if (value.matches(Regex("\\d+天0板")) || value == "0板") return ""
        return value
    }

    /**
     * Picks the shortest window with at least two boards. For example, b3=1 and b5=2 give "5天2板";
     * one board in every window gives "".
     */
    private fun preferredBoardWindowText(b3: Int, b5: Int, b7: Int, b15: Int): String {
        return when {
            b3 >= 2 -> "3天${b3}板"
            b5 >= 2 -> "5天${b5}板"
            b7 >= 2 -> "7天${b7}板"
            b15 >= 2 -> "15天${b15}板"
            else -> ""
        }
    }

    /**
     * Returns true when the message is recognised as an expired session, after sending the user to
     * log in again. Callers then skip their own error toast.
     */
    private fun handleAuthExpired(e: Exception): Boolean {
        if (!LoginStore.isAuthExpiredMessage(e.message)) return false
        SessionNavigator.forceReLogin(this)
        return true
    }
}
