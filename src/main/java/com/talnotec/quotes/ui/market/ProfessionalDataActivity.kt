/*
 * Shows a menu of data views for one security code and opens the one the user picks. The code and
 * name come from intent extras that intent() sets, and buildEntries decides which rows appear.
 * Rows map to entries by position, so the adapter list and entries must stay in the same order. A
 * "range" row opens range analysis with the code and name, and any other row opens the native list
 * with its title, mode and code.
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
import com.talnotec.quotes.ui.common.SimpleRowAdapter

class ProfessionalDataActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)

        // Missing extras become empty strings, and an empty code gives an empty menu.
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "专业数据"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)

        val entries = buildEntries(code)
        recycler.adapter = SimpleRowAdapter(
            entries.map { ListRow(title = it.title, subtitle = "") }.toMutableList(),
            onItemClick = { index, _ ->
                val row = entries.getOrNull(index) ?: return@SimpleRowAdapter
                if (row.mode == "range") {
                    startActivity(RangeAnalysisActivity.intent(this, code, name))
                } else {
                    startActivity(NativeDataListActivity.intent(this, row.title, row.mode, code))
                }
            }
        )
    }

    /**
     * Example: "600000.sh" upper-cases to end in ".SH", so it gets the range row plus six data
     * rows. "AAPL" gets only the range row, and a blank code gets no rows.
     */
    private fun buildEntries(code: String): List<Entry> {
        // 沪、深、北交所代码才提供完整数据项
        val isAStock = code.uppercase().endsWith(".SH") ||
            code.uppercase().endsWith(".SZ") ||
            code.uppercase().endsWith(".BJ")
        val entries = mutableListOf<Entry>()
        if (supportsRangeAnalysis(code)) {
            entries += Entry("区间价位分析", "range")
        }
        if (isAStock) {
            entries += listOf(
                Entry("资金流", "fund_flow"),
                Entry("所属板块", "plate"),
                Entry("融资融券", "margin"),
                Entry("深度盘口", "depth"),
                Entry("历史涨跌停价", "stop_price"),
                Entry("证券基础信息", "instrument")
            )
        }
        return entries
    }

    private fun supportsRangeAnalysis(code: String): Boolean = code.isNotBlank()

    /**
     * mode is the key passed to the next screen, and "range" is handled apart from all other
     * modes.
     */
    private data class Entry(
        val title: String,
        val mode: String
    )

    /**
     * Callers should build the launch intent here so that the extra keys match the ones onCreate
     * reads.
     */
    companion object {
        private const val EXTRA_CODE = "extra_code"
        private const val EXTRA_NAME = "extra_name"

        fun intent(context: Context, code: String, name: String): Intent =
            Intent(context, ProfessionalDataActivity::class.java)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_NAME, name)
    }
}
