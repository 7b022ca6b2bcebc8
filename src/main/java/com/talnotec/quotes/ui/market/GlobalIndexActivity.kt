/*
 * Shows a screen of market indices grouped into four sections, picked through a row of tab views,
 * and only after VipAccess.ensureVip allows it. onCreate sets up the toolbar, list and
 * pull-to-refresh, builds the tabs and loads the first section. Each load fetches rows for the
 * current section's key on a background thread and applies them on the UI thread, dropping results
 * for a section that is no longer selected. The adapter formats the figures and colours, and only
 * rows whose code ends in .SH, .SZ or .BJ open StockDetailActivity.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.GlobalIndexItem
import com.talnotec.quotes.ui.profile.VipAccess
import java.util.ArrayList
import java.util.Locale

class GlobalIndexActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var sectionContainer: LinearLayout
    private lateinit var adapter: GlobalIndexAdapter

    /**
     * The key is what is sent to ApiClient; the title labels the tab and is used in the empty and
     * failure toasts.
     */
    private data class Section(
        val key: String,
        val title: String
    )

    /**
     * The order here must match the tab order, because updateSectionSelection pairs the tab at
     * child index i with sections[i].
     */
    private val sections = listOf(
        Section(key = "common", title = "常用指数"),
        Section(key = "mainland", title = "沪深指数"),
        Section(key = "hk", title = "港股指数"),
        Section(key = "us", title = "美股指数")
    )

    /**
     * Read by the loader callbacks to detect stale results; compared with data class equality, so
     * two Sections with the same key and title count as the same.
     */
    private var currentSection = sections.first()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Returning before setContentView means no lateinit view field is assigned, so nothing
         * after this point may run once the activity is finishing.
         */
        if (!VipAccess.ensureVip(this, "全球指数")) {
            finish()
            return
        }

        setContentView(R.layout.activity_global_index)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        recycler = findViewById(R.id.recycler)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        sectionContainer = findViewById(R.id.section_container)

        toolbar.title = "全球指数"
        toolbar.navigationContentDescription = "返回"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        adapter = GlobalIndexAdapter { item ->
            openIndexDetail(item)
        }
        recycler.adapter = adapter

        setupSections()
        swipeRefresh.setOnRefreshListener { loadCurrentSection(showSwipeRefresh = true) }
        /**
         * The first load passes false so the spinner is switched on by hand; a swipe gesture
         * already shows it, which is why the refresh listener passes true.
         */
        loadCurrentSection(showSwipeRefresh = false)
    }

    private fun setupSections() {
        // Clearing first keeps repeated calls from adding a second set of tabs.
        sectionContainer.removeAllViews()
        sections.forEach { section ->
            val tab = LayoutInflater.from(this)
                .inflate(R.layout.item_global_index_section, sectionContainer, false) as TextView
            tab.text = section.title
            tab.setOnClickListener {
                // Tapping the tab that is already selected does nothing, so no extra request is
                // started.
                if (currentSection == section) return@setOnClickListener
                currentSection = section
                updateSectionSelection()
                loadCurrentSection(showSwipeRefresh = false)
            }
            sectionContainer.addView(tab)
        }
        updateSectionSelection()
    }

    private fun updateSectionSelection() {
        for (i in 0 until sectionContainer.childCount) {
            val tab = sectionContainer.getChildAt(i) as? TextView ?: continue
            // getOrNull yields null for any child beyond the four sections, so such a child is
            // drawn as inactive instead of throwing.
            val active = sections.getOrNull(i) == currentSection
            tab.isSelected = active
            tab.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (active) R.color.colorOnPrimary else R.color.colorOnSurface
                )
            )
        }
    }

    private fun loadCurrentSection(showSwipeRefresh: Boolean) {
        // The section is captured before the thread starts so each callback compares the section
        // it actually requested with whatever is selected when it returns.
        val section = currentSection
        if (!showSwipeRefresh) {
            swipeRefresh.isRefreshing = true
        }
        Thread {
            try {
                val rows = ApiClient.fetchGlobalIndicesBySection(section.key)
                runOnUiThread {
                    // Drop results for a section that is no longer selected
                    if (section != currentSection) return@runOnUiThread
                    swipeRefresh.isRefreshing = false
                    adapter.update(rows)
                    if (rows.isEmpty()) {
                        Toast.makeText(this, "暂无${section.title}行情数据", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (section != currentSection) return@runOnUiThread
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this, "加载${section.title}失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun openIndexDetail(item: GlobalIndexItem) {
        val code = item.code
        // Codes from other markets return silently; the adapter also makes those rows unclickable,
        // so this repeats that check.
        if (!(code.endsWith(".SH", ignoreCase = true) ||
                code.endsWith(".SZ", ignoreCase = true) ||
                code.endsWith(".BJ", ignoreCase = true))
        ) return
        val intent = Intent(this, StockDetailActivity::class.java).apply {
            putExtra("name", item.name)
            putExtra("code", code)
            putExtra("subject_type", "index")
            putExtra("fallback_price", item.latest)
            // The percent is passed through formatPercent, not the adapter's formatter, so "1.2"
            // goes out as "1.2%" without a sign or fixed decimals.
            putExtra("fallback_change_percent", formatPercent(item.changePercent))
        }
        startActivity(intent)
    }

    private fun formatPercent(raw: String): String {
        val text = raw.trim()
        // A blank value gives "-", while the list itself shows "--" for the same case.
        if (text.isBlank()) return "-"
        return if (text.endsWith("%")) text else "$text%"
    }

    private class GlobalIndexAdapter(
        private val onClick: (GlobalIndexItem) -> Unit
    ) : RecyclerView.Adapter<GlobalIndexAdapter.VH>() {

        /**
         * Owned by the adapter and replaced as a whole on every update, so callers may keep or
         * change their own list afterwards.
         */
        private val rows = ArrayList<GlobalIndexItem>()

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.index_name)
            val code: TextView = itemView.findViewById(R.id.index_code)
            val latest: TextView = itemView.findViewById(R.id.index_latest)
            val change: TextView = itemView.findViewById(R.id.index_change)
            val changePercent: TextView = itemView.findViewById(R.id.index_change_percent)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_global_index_row, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = rows[position]
            holder.name.text = item.name
            holder.code.text = "${item.marketName}  ${item.code}"
            holder.latest.text = item.latest.ifBlank { "--" }
            holder.change.text = formatChangeAmount(item.change)
            holder.changePercent.text = formatChangePercent(item.changePercent)

            // Both change fields share one colour so the amount and the percent never disagree in
            // sign colour.
            val color = changeColor(holder.itemView, item.changePercent, item.change)
            holder.change.setTextColor(color)
            holder.changePercent.setTextColor(color)

            // The description reads back the already formatted texts, so a screen reader hears the
            // same "--" or signed values that are shown.
            holder.itemView.contentDescription = buildString {
                append(item.name).append("，")
                append(item.code).append("，最新点位")
                append(holder.latest.text).append("，涨跌额")
                append(holder.change.text).append("，涨跌幅")
                append(holder.changePercent.text)
            }

            val shouldOpen = item.code.endsWith(".SH", ignoreCase = true) ||
                item.code.endsWith(".SZ", ignoreCase = true) ||
                item.code.endsWith(".BJ", ignoreCase = true)
            holder.itemView.isClickable = shouldOpen
            holder.itemView.isFocusable = shouldOpen
            // Clearing the listener on non-openable rows stops a recycled holder from keeping a
            // previous row's click callback.
            holder.itemView.setOnClickListener(if (shouldOpen) View.OnClickListener { onClick(item) } else null)
        }

        override fun getItemCount(): Int = rows.size

        fun update(newRows: List<GlobalIndexItem>) {
            rows.clear()
            rows.addAll(newRows)
            // Every update rebinds all rows; there is no diffing between the old and new lists.
            notifyDataSetChanged()
        }

        /**
         * Examples: "1.234%" gives "+1.23%", "-0.5" gives "-0.50%", "0" gives "0.00%" with no
         * sign, and a non-numeric "abc" gives "abc%".
         */
        private fun formatChangePercent(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return "--"
            val clean = trimmed.removeSuffix("%")
            // Locale.US in the formats below keeps the decimal point a dot whatever the device
            // locale.
            val value = clean.toDoubleOrNull() ?: return if (trimmed.endsWith("%")) trimmed else "$trimmed%"
            return when {
                value > 0.0 -> "+%.2f%%".format(Locale.US, value)
                else -> "%.2f%%".format(Locale.US, value)
            }
        }

        /**
         * Examples: "12.3" gives "+12.30", "-3" gives "-3.00", and a non-numeric "N/A" is shown
         * unchanged.
         */
        private fun formatChangeAmount(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return "--"
            val value = trimmed.toDoubleOrNull() ?: return trimmed
            return when {
                value > 0.0 -> "+%.2f".format(Locale.US, value)
                else -> "%.2f".format(Locale.US, value)
            }
        }

        private fun changeColor(view: View, percentRaw: String, changeRaw: String): Int {
            // The percent decides the colour; the change amount is used only when the percent is
            // not numeric, and 0.0 when neither parses, which gives the neutral colour.
            val value = percentRaw.removeSuffix("%").toDoubleOrNull()
                ?: changeRaw.toDoubleOrNull()
                ?: 0.0
            
            val colorRes = when {
                value > 0.0 -> R.color.colorUp
                value < 0.0 -> R.color.colorDown
                else -> R.color.colorTextSecondary
            }
            return ContextCompat.getColor(view.context, colorRes)
        }
    }
}
