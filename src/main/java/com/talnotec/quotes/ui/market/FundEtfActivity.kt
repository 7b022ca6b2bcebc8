/*
 * Shows a fixed menu of fund and ETF views, where each row opens NativeDataListActivity with that
 * entry's title, mode and code. The rows are built from the same entries list that the click
 * handler reads back by position.
 */
package com.talnotec.quotes.ui.market

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.ui.common.SimpleRowAdapter

class FundEtfActivity : AppCompatActivity() {

    /**
     * The four etf_ modes pass an empty code. Only the market_list entries carry a list code.
     */
    private data class Entry(val title: String, val mode: String, val code: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "基金与ETF"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        val entries = listOf(
            Entry("ETF资金概览", "etf_overview", ""),
            Entry("ETF规模排行", "etf_gm", ""),
            Entry("ETF涨跌排行", "etf_zd", ""),
            Entry("ETF溢价排行", "etf_yj", ""),
            Entry("全部基金列表", "market_list", "fund_all_list"),
            Entry("ETF列表", "market_list", "fund_etf_list")
        )
        /**
         * Rows map the entries one to one and in order, so an adapter position indexes entries
         * directly. Every row has the same subtitle.
         */
        val rows = entries.map { ListRow(title = it.title, subtitle = "点击查看") }.toMutableList()
        recycler.adapter = SimpleRowAdapter(
            rows = rows,
            onItemClick = { position, _ ->
                entries.getOrNull(position)?.let { entry ->
                    startActivity(NativeDataListActivity.intent(this, entry.title, entry.mode, entry.code))
                }
            }
        )
    }
}
