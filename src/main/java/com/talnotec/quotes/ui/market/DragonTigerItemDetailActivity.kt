/*
 * Shows one dragon-tiger record's detail text as a grouped list, and only after the VIP check
 * passes. onCreate reads the title and detail-text extras, and parseDetailToRows splits the text
 * into lines of the form key：value. Each key is classified by substring through groupForKey, and
 * its value may be reformatted by formatDisplayValue. The resulting rows, a header before each
 * non-empty group, are flattened into plain strings for AccessibleLineAdapter.
 */
package com.talnotec.quotes.ui.market

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.ui.common.AccessibleLineAdapter
import com.talnotec.quotes.ui.profile.VipAccess

/**
 * 龙虎榜明细页：将详情文本按字段分组展示。
 */
class DragonTigerItemDetailActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_DETAIL_TEXT = "extra_detail_text"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails the activity finishes before any layout is set, and the return
        // stops the later findViewById calls from running against no content.
        if (!VipAccess.ensureVip(this, "龙虎榜")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)

        // A missing or blank title extra falls back to the default detail title.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "龙虎榜详情" }
        val detailText = intent.getStringExtra(EXTRA_DETAIL_TEXT).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)

        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        recycler.contentDescription = null

        val parsedRows = parseDetailToRows(detailText)
        // Detail text that is empty or only whitespace lines parses to no rows, so one placeholder
        // line is shown instead.
        val rows = if (parsedRows.isEmpty()) {
            mutableListOf("暂无详情")
        } else {
            // Header rows carry an empty subtitle and render as the bare bracketed group name;
            // data rows join key and value with a space, e.g. ("净额", "1.2亿") becomes "净额 1.2亿".
            parsedRows.map { row ->
                if (row.subtitle.isBlank()) row.title else "${row.title} ${row.subtitle}"
            }.toMutableList()
        }
        recycler.adapter = AccessibleLineAdapter(rows)
    }

    private fun parseDetailToRows(detail: String): List<ListRow> {
        val lines = detail.split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()

        // linkedMapOf keeps insertion order, so groups always render in this fixed order no matter
        // how the input lines are ordered.
        val groups = linkedMapOf(
            "基础信息" to mutableListOf<ListRow>(),
            "资金信息" to mutableListOf(),
            "统计信息" to mutableListOf(),
            "其他信息" to mutableListOf()
        )

        for (line in lines) {
            // The full-width colon is tried first, so a line holding both kinds splits at the
            // full-width one even if an ASCII colon comes earlier.
            val split = line.indexOf('：').takeIf { it >= 0 } ?: line.indexOf(':').takeIf { it >= 0 }
            // Lines with no colon, a leading colon (empty key) or a trailing colon (no value) keep
            // the whole line as title with "--" as value; since lines are trimmed, any other split
            // yields a non-blank key and value.
            if (split == null || split <= 0 || split >= line.length - 1) {
                groups["其他信息"]?.add(ListRow(line, "--"))
                continue
            }
            val key = line.substring(0, split).trim()
            val value = line.substring(split + 1).trim()
            val displayValue = formatDisplayValue(key, value)
            // groupForKey only returns one of the four map keys, so this add never silently drops
            // a row.
            groups[groupForKey(key)]?.add(ListRow(key, displayValue))
        }

        val finalRows = ArrayList<ListRow>()
        groups.forEach { (title, rows) ->
            if (rows.isNotEmpty()) {
                finalRows.add(ListRow("【$title】", ""))
                finalRows += rows
            }
        }
        return finalRows
    }

    /**
     * Time and snapshot keys are tested before date keys, so a key containing both "日期" and "时间"
     * gets date-time formatting.
     */
    private fun formatDisplayValue(key: String, value: String): String {
        return when {
            key.lowercase().contains("更新时间")
                    || key.lowercase().contains("时间")
                    || key.lowercase().contains("快照") -> DateDisplayFormatter.formatDateTime(value)

            key.lowercase().contains("日期") -> DateDisplayFormatter.formatDate(value)
            else -> value
        }
    }

    /**
     * Branches are checked top to bottom and the first hit wins, e.g. "买入日期" matches "日期" and
     * lands in the basic group rather than the funds group.
     */
    private fun groupForKey(key: String): String {
        val k = key.lowercase()
        return when {
            k.contains("代码") || k.contains("名称") || k.contains("日期")
                    || k.contains("营业部") || k.contains("类型")
                    || k.contains("周期") || k.contains("原因")
                    || k.contains("标记") -> "基础信息"

            k.contains("买") || k.contains("卖") || k.contains("净")
                    || k.contains("成交") || k.contains("金额")
                    || k.contains("收盘") -> "资金信息"

            k.contains("涨跌") || k.contains("概率") || k.contains("次数")
                    || k.contains("快照") || k.contains("上榜") -> "统计信息"

            else -> "其他信息"
        }
    }
}
