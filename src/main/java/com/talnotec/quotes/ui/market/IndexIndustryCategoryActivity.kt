/*
 * Shows a members-only screen that lists market categories in one of three modes chosen by an
 * intent extra: home entries, the main Shanghai/Shenzhen and Beijing indices with quotes, or the
 * child nodes of one category tree level. Each mode first shows a placeholder adapter, fetches
 * through ApiClient on a plain background thread, then swaps in the final adapter on the UI
 * thread, or shows a toast and keeps the placeholder on failure. Index rows are matched to batch
 * quotes through a normalized code key. Tree node names are stripped of category prefixes before
 * display and filtered by keywords. Row clicks go to separate action objects that receive this
 * activity and the loaded data.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.HsIndustryConceptNode
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.StockItem
import com.talnotec.quotes.data.WatchRealtimeQuote
import com.talnotec.quotes.ui.common.AccessibleLineAdapter
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess
import java.util.Locale

class IndexIndustryCategoryActivity : AppCompatActivity() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Set once in onCreate from the extras and read by loadByMode; it stays home when the extra is
     * missing or blank.
     */
    private var mode: String = MODE_HOME

    companion object {
        private const val EXTRA_MODE = "extra_mode"
        private const val EXTRA_SCREEN_TITLE = "extra_screen_title"
        private const val EXTRA_PARENT_CODE = "extra_parent_code"
        private const val EXTRA_TYPE1 = "extra_type1"

        private const val MODE_HOME = "home"
        private const val MODE_INDEX = "index"
        private const val MODE_TREE = "tree"

        /**
         * linkedMapOf keeps insertion order. Home entries look up their label here and fall back
         * to "分类" plus the number when a key is absent.
         */
        internal val TYPE1_LABELS = linkedMapOf(
            0 to "A股",
            1 to "行业",
            2 to "概念",
            3 to "基金",
            4 to "港股",
            5 to "债券",
            6 to "美股",
            7 to "外汇",
            8 to "期货",
            9 to "黄金",
            10 to "英国股指"
        )

        /**
         * Type codes dropped when the home screen works out which types the tree contains.
         */
        private val HIDDEN_TYPE1 = setOf(2, 4, 5, 6, 7, 8, 9)
        /**
         * A tree node whose trimmed raw name contains any of these is hidden, whatever its display
         * name is.
         */
        private val HIDDEN_NODE_KEYWORDS = setOf("指数成分", "风险警示")

        fun homeIntent(context: Context): Intent {
            return Intent(context, IndexIndustryCategoryActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_HOME)
        }

        fun indexIntent(context: Context): Intent {
            return Intent(context, IndexIndustryCategoryActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_INDEX)
        }

        /**
         * loadTreeNodes reads type1 back with a default of 1. A blank parentCode lists the root
         * nodes of that type.
         */
        fun treeIntent(context: Context, title: String, parentCode: String, type1: Int): Intent {
            return Intent(context, IndexIndustryCategoryActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_TREE)
                .putExtra(EXTRA_SCREEN_TITLE, title)
                .putExtra(EXTRA_PARENT_CODE, parentCode)
                .putExtra(EXTRA_TYPE1, type1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before setContentView. When it fails, the activity finishes and returns
        // before any view is inflated, so no lateinit field is touched and no load starts.
        if (!VipAccess.ensureVip(this, "指数行业概念")) {
            finish()
            return
        }
        setContentView(R.layout.activity_index_industry_category)

        // A missing extra gives "" through orEmpty, which ifBlank then turns into home mode.
        mode = intent.getStringExtra(EXTRA_MODE).orEmpty().ifBlank { MODE_HOME }

        toolbar = findViewById(R.id.toolbar)
        recycler = findViewById(R.id.recycler)
        swipeRefresh = findViewById(R.id.swipe_refresh)

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        recycler.contentDescription = null
        recycler.isNestedScrollingEnabled = false
        // Reports the list to accessibility services with the ListView class name and no role
        // description.
        ViewCompat.setAccessibilityDelegate(
            recycler,
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = "android.widget.ListView"
                    info.roleDescription = null
                }
            }
        )
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // Pull-to-refresh is off and nothing here sets isRefreshing to true, so each load shows
        // its placeholder first.
        swipeRefresh.isEnabled = false

        loadByMode(forceRefresh = false)
    }

    private fun loadByMode(forceRefresh: Boolean) {
        // Any mode string other than index or tree falls through to the home branch.
        when (mode) {
            MODE_INDEX -> {
                toolbar.title = "沪深主要指数"
                loadMainIndexList(forceRefresh)
            }
            MODE_TREE -> {
                toolbar.title = intent.getStringExtra(EXTRA_SCREEN_TITLE).orEmpty().ifBlank { "分类节点" }
                loadTreeNodes(forceRefresh)
            }
            else -> {
                toolbar.title = "指数行业概念分类"
                loadHomeEntries(forceRefresh)
            }
        }
    }

    private fun loadHomeEntries(forceRefresh: Boolean) {
        if (!swipeRefresh.isRefreshing) {
            recycler.adapter = AccessibleLineAdapter(mutableListOf("加载中，正在请求分类总览"))
        }
        Thread {
            try {
                val allNodes = ApiClient.fetchHsIndustryConceptTree(forceRefresh)
                // Example: tree types [1, 0, 2, 1, -1, 3] become [0, 1, 3] after dropping
                // negatives and hidden types, removing duplicates and sorting.
                val availableTypes = allNodes.map { it.type1 }
                    .filter { it >= 0 }
                    .filter { it !in HIDDEN_TYPE1 }
                    .distinct()
                    .sorted()

                val rootByType = linkedMapOf<Int, List<HsIndustryConceptNode>>()
                availableTypes.forEach { type1 ->
                    val roots = allNodes.filter { it.type1 == type1 && (it.parentCode.isBlank() || it.level <= 0) }
                        .sortedBy { it.order }
                    rootByType[type1] = roots
                }

                // Fixed rather than taken from availableTypes. A type missing from the tree still
                // gets a row, but it has no key in rootByType.
                val entryTypes = listOf(0, 1, 3) // A股、行业、基金

                val entries = mutableListOf<ListRow>()
                // Row 0 is always the index entry, so entryTypes appear at rows 1 to 3 in list
                // order. Only the titles are shown.
                entries.add(ListRow("沪深主要指数", "主流指数列表，可直接查看指数行情"))
                for (type1 in entryTypes) {
                    val label = TYPE1_LABELS[type1] ?: "分类$type1"
                    entries.add(ListRow(label, ""))
                }

                // The adapter swap must happen on the main thread, and the action gets the same
                // entryTypes and rootByType used to build the rows.
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    recycler.adapter = AccessibleLineAdapter(
                        entries.map { it.title }.toMutableList(),
                        IndexIndustryCategoryActivityHomeEntryAction(
                            activity = this,
                            entryTypes = entryTypes,
                            rootByType = rootByType
                        )
                    )
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun loadMainIndexList(forceRefresh: Boolean) {
        if (!swipeRefresh.isRefreshing) {
            recycler.adapter = SimpleRowAdapter(
                mutableListOf(ListRow("加载中...", "正在请求沪深主要指数"))
            )
        }
        Thread {
            try {
                // The two fetches run one after the other, and an exception from either one fails
                // the whole load. distinctBy keeps the first row per code, so a Shanghai/Shenzhen
                // row wins over a Beijing duplicate.
                val sh = ApiClient.fetchHsMainIndices(forceRefresh)
                val bj = ApiClient.fetchBjMainIndices(forceRefresh)
                val merged = (sh + bj).distinctBy { it.code }
                // With false, rows keep their fetched order.
                val enriched = enrichStocksWithQuotes(merged, sortByChangeDesc = false)
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    if (enriched.isEmpty()) {
                        recycler.adapter = SimpleRowAdapter(
                            mutableListOf(ListRow("暂无数据", "接口未返回指数列表"))
                        )
                    } else {
                        recycler.adapter = StockAdapter(enriched, IndexIndustryCategoryActivityMainIndexClick(this))
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Runs on the caller's background thread. A failed quote fetch counts as no quotes, so every
     * row shows "-" instead of the load failing.
     */
    private fun enrichStocksWithQuotes(base: List<StockItem>, sortByChangeDesc: Boolean): List<StockItem> {
        if (base.isEmpty()) return base
        val codes = base.map { it.code }.distinct()
        val quoteMap = mutableMapOf<String, WatchRealtimeQuote>()
        val tencentMap = try {
            ApiClient.fetchIndexQuotesTencentBatch(codes)
        } catch (e: Exception) {
            emptyMap()
        }
        // Quote keys and item codes go through the same normalization so they can meet. For
        // example, "sh000001" and "000001" both become "000001". When two keys normalize alike,
        // the later quote overwrites the earlier one.
        tencentMap.forEach { (rawCode, quote) ->
            val normalized = normalizeCodeKey(rawCode)
            if (normalized.isNotBlank()) {
                quoteMap[normalized] = quote.copy(code = normalized)
            }
        }
        val enriched = base.map { item ->
            val quote = quoteMap[normalizeCodeKey(item.code)]
            // A zero or negative price counts as no quote.
            if (quote == null || quote.price <= 0.0) {
                item.copy(price = "-", changePercent = "-", fieldsText = "最新价:-，涨跌幅:-")
            } else {
                // Locale.US keeps a dot decimal. For example, price 3021.456 and change 1.2 become
                // "3021.46" and "+1.20%".
                val priceText = String.format(Locale.US, "%.2f", quote.price)
                val pctText = String.format(Locale.US, "%+.2f%%", quote.changePercent)
                item.copy(price = priceText, changePercent = pctText, fieldsText = "最新价:$priceText，涨跌幅:$pctText")
            }
        }
        return if (sortByChangeDesc) {
            enriched.sortedByDescending {
                // "+1.20%" parses to 1.2. "-" fails to parse and maps to negative infinity, so
                // rows without quotes sink to the end.
                it.changePercent.replace("%", "").trim().toDoubleOrNull() ?: Double.NEGATIVE_INFINITY
            }
        } else {
            enriched
        }
    }

    /**
     * Examples: "000300.sh" stays "000300.SH", "SZ399001" becomes "399001", "hk700" and "700" both
     * become "HK00700", and "600000.XX" becomes "600000". A blank input returns "".
     */
    private fun normalizeCodeKey(raw: String): String {
        val upper = raw.trim().uppercase()
        if (isExplicitIndexCode(upper)) return upper
        val noSuffix = upper.substringBefore(".")
        if (noSuffix.isBlank()) return ""
        if (noSuffix.startsWith("SH") || noSuffix.startsWith("SZ") || noSuffix.startsWith("BJ")) {
            val digits = noSuffix.substring(2)
            if (digits.length == 6 && digits.all { it.isDigit() }) return digits
        }
        if (noSuffix.startsWith("HK")) {
            val digits = noSuffix.removePrefix("HK")
            // An HK code with no digits, non-digits or more than five digits is returned without
            // padding.
            if (digits.isBlank() || digits.length > 5 || !digits.all { it.isDigit() }) return noSuffix
            return "HK" + digits.padStart(5, '0')
        }
        if (noSuffix.length == 6 && noSuffix.all { it.isDigit() }) return noSuffix
        // A bare number of up to five digits is treated as a Hong Kong code.
        if (noSuffix.length <= 5 && noSuffix.all { it.isDigit() }) return "HK" + noSuffix.padStart(5, '0')
        return noSuffix
    }

    /**
     * True only for six digits, then the first dot, then exactly SH, SZ or BJ. "000001.SH.X" fails
     * because its suffix is "SH.X".
     */
    private fun isExplicitIndexCode(raw: String): Boolean {
        val upper = raw.trim().uppercase()
        if (!upper.contains(".")) return false
        val code = upper.substringBefore(".")
        val suffix = upper.substringAfter(".", "")
        if (code.length != 6 || !code.all { it.isDigit() }) return false
        return (suffix == "SH" || suffix == "SZ" || suffix == "BJ")
    }

    private fun loadTreeNodes(forceRefresh: Boolean) {
        // A blank parent code asks buildChildNodes for the root nodes of this type.
        val parentCode = intent.getStringExtra(EXTRA_PARENT_CODE).orEmpty().trim()
        val type1 = intent.getIntExtra(EXTRA_TYPE1, 1)

        if (!swipeRefresh.isRefreshing) {
            recycler.adapter = AccessibleLineAdapter(mutableListOf("加载中，正在请求分类树"))
        }
        Thread {
            try {
                val allNodes = ApiClient.fetchHsIndustryConceptTree(forceRefresh)
                val nodes = buildChildNodes(allNodes, parentCode, type1)
                    .filterNot { shouldHideNode(type1, it.name) }
                    .sortedBy { it.order }

                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    if (nodes.isEmpty()) {
                        recycler.adapter = AccessibleLineAdapter(mutableListOf("暂无数据，未找到下级分类"))
                    } else {
                        // The names stay index-aligned with nodes, and the click action gets the
                        // same list, so row i stands for nodes[i].
                        val names = nodes.map { formatNodeDisplayName(type1, it.name) }
                        recycler.adapter = AccessibleLineAdapter(
                            names.toMutableList(),
                            IndexIndustryCategoryActivityTreeNodeClick(nodes, this, type1)
                        )
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Only nodes of the given type are considered. Parent codes match ignoring case, and a blank
     * parent selects the roots.
     */
    private fun buildChildNodes(
        all: List<HsIndustryConceptNode>,
        parentCode: String,
        type1: Int
    ): List<HsIndustryConceptNode> {
        val sameType = all.filter { it.type1 == type1 }
        if (parentCode.isBlank()) {
            return sameType.filter { it.parentCode.isBlank() || it.level <= 0 }
                .sortedBy { it.order }
        }
        return sameType.filter { it.parentCode.equals(parentCode, ignoreCase = true) }
            .sortedBy { it.order }
    }

    /**
     * Example: "A股-行业板块：银行" loses "A股-" through the regex. The separators are then tried in order,
     * and '：' at index 4 splits off "行业板块", which contains 板块, leaving "银行". Only the first
     * occurrence of each separator is checked, and a separator at index 0 is ignored.
     */
    internal fun formatNodeDisplayName(type1: Int, rawName: String): String {
        val name = rawName.trim()
        if (name.isBlank()) return name

        var display = name
        display = display.replace(Regex("^A股[\\-—－_\\s]*"), "").trim()
        val separators = charArrayOf('-', '—', '－', ':', '：')
        for (sep in separators) {
            val idx = display.indexOf(sep)
            if (idx > 0) {
                val prefix = display.substring(0, idx).trim()
                val suffix = display.substring(idx + 1).trim()
                val prefixLooksCategory = prefix.contains("板块") || prefix.contains("分类") || prefix.contains("行业") || prefix.contains("概念") ||
                    prefix.contains("题材") || prefix.contains("地域") || prefix.contains("A股") || prefix.contains("沪深")
                if (prefixLooksCategory && suffix.isNotBlank()) {
                    display = suffix
                    break
                }
            }
        }

        // Falls back to the trimmed original when stripping leaves nothing. For example, "A股"
        // alone is returned as is.
        return display.ifBlank { name }
    }

    /**
     * Blank names are kept. A node is hidden when its display name, with spaces and punctuation
     * removed, is exactly 分类, as with "A股-分类", or when its raw name contains a hidden keyword.
     */
    private fun shouldHideNode(type1: Int, nameRaw: String): Boolean {
        val raw = nameRaw.trim()
        if (raw.isBlank()) return false

        val formatted = formatNodeDisplayName(type1, raw).trim()
        val compact = formatted.replace(Regex("[\\s\\-—－:：_/]"), "")
        if (compact == "分类") return true

        return HIDDEN_NODE_KEYWORDS.any { keyword -> raw.contains(keyword) }
    }
}
