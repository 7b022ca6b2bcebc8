/*
 * Lets the user look up stocks by code or name. While the query box is empty it shows stored
 * search history, and once typing pauses it shows server results. A picked stock either opens a
 * detail screen or is added to the watch list and returned to the caller. Typing is debounced
 * through a main-thread Handler, and each search runs on a background thread that posts back to
 * the UI thread. A shared sequence counter is bumped by every search and every history display, so
 * late results can tell they are stale and drop themselves.
 */
package com.talnotec.quotes.ui.watchlist

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.SearchHistoryStore
import com.talnotec.quotes.data.SearchStock
import com.talnotec.quotes.data.WatchInstrumentClassifier
import com.talnotec.quotes.ui.market.StockDetailActivity
import com.talnotec.quotes.ui.profile.SessionNavigator
import java.util.Locale

class WatchSearchActivity : AppCompatActivity() {
    private lateinit var adapter: WatchSearchAdapter
    private lateinit var search: SearchView
    private lateinit var recycler: RecyclerView
    /**
     * Bound to the main looper so debounced searches start on the UI thread, where doSearch
     * touches views.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last scheduled debounced search so a new keystroke or onDestroy can cancel it.
     */
    private var pendingQuery: Runnable? = null
    /**
     * Incremented on the UI thread and read by the posted callbacks. A result is shown only if the
     * counter still equals the value captured when its request began.
     */
    @Volatile
    private var requestSeq: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_search)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        search = findViewById(R.id.search_view)
        recycler = findViewById<RecyclerView>(R.id.recycler)

        toolbar.setNavigationContentDescription("返回")
        toolbar.setNavigationOnClickListener { finish() }

        recycler.layoutManager = LinearLayoutManager(this)
        adapter = WatchSearchAdapter(
            rows = mutableListOf(),
            onAdd = { item -> addToWatch(item) },
            onOpen = { item -> openStockDetail(item) }
        )
        recycler.adapter = adapter

        // Expands the SearchView so the text box is shown at once rather than as an icon.
        search.isIconified = false
        search.imeOptions = EditorInfo.IME_ACTION_SEARCH
        search.queryHint = "输入股票代码或名称"
        // Looks up the inner text view's id by name at runtime and falls back to the AppCompat id
        // when the lookup yields 0. Either way the view may be null, hence the safe calls below.
        val queryTextViewId = resources.getIdentifier("search_src_text", "id", packageName)
        val queryTextView = if (queryTextViewId != 0) {
            search.findViewById<AutoCompleteTextView>(queryTextViewId)
        } else {
            @Suppress("DEPRECATION")
            search.findViewById<AutoCompleteTextView>(androidx.appcompat.R.id.search_src_text)
        }
        // Caps input at 32 characters entered on a single line.
        queryTextView?.filters = arrayOf(InputFilter.LengthFilter(32))
        queryTextView?.inputType = InputType.TYPE_CLASS_TEXT
        queryTextView?.isSingleLine = true

        // Shows history before any typing; this also bumps requestSeq.
        showHistory()

        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submit searches immediately. A pending debounced search is not cancelled here,
                // so whichever request started last is the one whose results are shown.
                doSearch(query ?: "")
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                val keyword = (newText ?: "").trim()
                // Every change cancels the earlier pending search, so only text that rests for 350
                // ms triggers a request. For example, typing "60" then "600" within 350 ms sends
                // one search, for "600".
                pendingQuery?.let { searchHandler.removeCallbacks(it) }
                if (keyword.isEmpty()) {
                    // showHistory also bumps requestSeq, so a search already in flight will not
                    // overwrite the history list when it returns.
                    showHistory()
                    return true
                }
                pendingQuery = Runnable { doSearch(keyword) }
                searchHandler.postDelayed(pendingQuery!!, 350L)
                return true
            }
        })
    }

    private fun doSearch(keyword: String) {
        val q = keyword.trim()
        if (q.isBlank()) {
            Toast.makeText(this, "请输入股票代码或名称", Toast.LENGTH_SHORT).show()
            return
        }
        // Captures this request's number. Any later search or history display increments the
        // counter and makes this request stale.
        val localSeq = ++requestSeq
        Thread {
            try {
                // The network call runs off the main thread; any exception lands in the catch
                // below.
                val list = ApiClient.searchStocks(q)
                runOnUiThread {
                    // Drops the result if a newer search or history display started meanwhile,
                    // e.g. localSeq is 3 while requestSeq is now 4.
                    if (localSeq != requestSeq) return@runOnUiThread
                    recycler.contentDescription = "搜索结果列表"
                    adapter.update(list)
                    // Saves a history entry only when pickHistoryCandidate finds one; an empty
                    // result list saves nothing.
                    rememberSearchHistory(q, list)
                    if (list.isEmpty()) Toast.makeText(this, "无匹配结果", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (localSeq != requestSeq) return@runOnUiThread
                    Toast.makeText(this, "搜索服务异常：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun showHistory() {
        // Invalidates in-flight searches so their replies are ignored.
        requestSeq++
        recycler.contentDescription = "搜索历史列表"
        adapter.update(SearchHistoryStore.load(this))
    }

    private fun rememberSearchHistory(keyword: String, list: List<SearchStock>) {
        val picked = pickHistoryCandidate(keyword, list) ?: return
        SearchHistoryStore.save(this, picked)
    }

    /**
     * Picks the result worth keeping in history. It first looks for an item whose name, full code,
     * or code before the first dot equals the normalized keyword. Failing that, it takes the sole
     * result if the keyword has at least two characters, and otherwise returns null. For example,
     * keyword "600519" matches code "600519.SH" by its prefix.
     */
    private fun pickHistoryCandidate(keyword: String, list: List<SearchStock>): SearchStock? {
        if (list.isEmpty()) return null
        val key = normalizeSearchKey(keyword)
        if (key.isBlank()) return null

        val exact = list.firstOrNull { item ->
            normalizeSearchKey(item.name) == key ||
                normalizeSearchKey(item.code) == key ||
                normalizeSearchKey(item.code.substringBefore(".")) == key
        }
        if (exact != null) return exact

        if (list.size == 1 && key.length >= 2) {
            return list.first()
        }
        return null
    }

    private fun normalizeSearchKey(value: String): String {
        // Removes every space, not just the ends, and lowercases with ROOT so matching does not
        // depend on the device locale: " Ab C" becomes "abc".
        return value.trim().replace(" ", "").lowercase(Locale.ROOT)
    }

    private fun addToWatch(item: SearchStock) {
        // Requires a login, a positive user id and a non-blank token before any network call.
        if (!LoginStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录后再添加自选", Toast.LENGTH_SHORT).show()
            return
        }
        val userId = LoginStore.getUserId(this)
        val token = LoginStore.getToken(this)
        if (userId <= 0 || token.isBlank()) {
            Toast.makeText(this, "登录状态异常，请重新登录", Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            try {
                // Classifies the code before sending, so the server, the history and the result
                // intent all receive the same classified code.
                val classified = WatchInstrumentClassifier.classify(item.code, item.name)
                ApiClient.addWatchItemV1(token, classified.code, item.name)
                runOnUiThread {
                    SearchHistoryStore.save(this, item.copy(code = classified.code))
                    // Clearing the query fires onQueryTextChange with empty text, which cancels
                    // any pending search and shows history; the activity then finishes.
                    adapter.update(emptyList())
                    search.setQuery("", false)
                    val data = Intent().apply {
                        putExtra(EXTRA_ADDED_CODE, classified.code)
                        putExtra(EXTRA_ADDED_NAME, item.name)
                    }
                    // The caller receives the added code and name under EXTRA_ADDED_CODE and
                    // EXTRA_ADDED_NAME.
                    setResult(RESULT_OK, data)
                    Toast.makeText(this, "已添加 ${item.name}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // An auth-expired message sends the user to log in again instead of showing
                    // the error.
                    if (LoginStore.isAuthExpiredMessage(e.message)) {
                        SessionNavigator.forceReLogin(this)
                        return@runOnUiThread
                    }
                    Toast.makeText(this, "添加失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Saves the item to history with its classified code, then opens the detail screen with that
     * code and a subject type of index or stock taken from the classifier.
     */
    private fun openStockDetail(item: SearchStock) {
        val classified = WatchInstrumentClassifier.classify(item.code, item.name)
        SearchHistoryStore.save(this, item.copy(code = classified.code))
        startActivity(
            Intent(this, StockDetailActivity::class.java)
                .putExtra("name", item.name)
                .putExtra("code", classified.code)
                .putExtra(
                    "subject_type",
                    if (classified.isIndex) "index" else "stock"
                )
        )
    }

    override fun onDestroy() {
        // Stops a pending debounced search from running after the activity is gone; background
        // threads already started keep running.
        pendingQuery?.let { searchHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    companion object {
        /**
         * Keys of the result intent extras set after a successful add.
         */
        const val EXTRA_ADDED_CODE = "extra_added_code"
        const val EXTRA_ADDED_NAME = "extra_added_name"
    }
}
