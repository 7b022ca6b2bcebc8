/*
 * Shows a fixed menu of market lists and board rankings; tapping a row opens
 * NativeDataListActivity with that row's mode and list code, so the menu only picks what that
 * screen loads and never fetches data itself.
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

class MarketDataCenterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "市场数据"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        // Each entry pairs a toolbar title with a loading mode and a list code; the warrant entry
        // passes an empty code because its mode calls a loader that takes no argument.
        val entries = listOf(
            Entry("沪深股票列表", NativeDataListActivity.MODE_MARKET_LIST, "stock_list"),
            Entry("科创板列表", NativeDataListActivity.MODE_MARKET_LIST, "stock_kc_list"),
            Entry("港股列表", NativeDataListActivity.MODE_MARKET_LIST, "stock_hk_list"),
            Entry("沪深指数列表", NativeDataListActivity.MODE_MARKET_LIST, "index_hs_list"),
            Entry("北交所指数列表", NativeDataListActivity.MODE_MARKET_LIST, "index_bj_list"),
            Entry("新股列表", NativeDataListActivity.MODE_MARKET_LIST, "new_stock"),
            Entry("行业概念分类", NativeDataListActivity.MODE_MARKET_LIST, "category_list"),
            Entry("行业板块排行", NativeDataListActivity.MODE_BOARD_RANK, "industry"),
            Entry("概念板块排行", NativeDataListActivity.MODE_BOARD_RANK, "concept"),
            Entry("地域板块排行", NativeDataListActivity.MODE_BOARD_RANK, "area"),
            Entry("港股窝轮", NativeDataListActivity.MODE_HK_WARRANT, "")
        )
        // Every row gets the same subtitle, and rows are built from entries in order, so a clicked
        // row's index is also its entry's index.
        recycler.adapter = SimpleRowAdapter(
            rows = entries.map { ListRow(it.title, "点击查看") }.toMutableList(),
            onItemClick = { index, _ ->
                entries.getOrNull(index)?.let {
                    startActivity(NativeDataListActivity.intent(this, it.title, it.mode, it.code))
                }
            }
        )
    }

    /**
     * Carries the title, mode and code forwarded through NativeDataListActivity.intent.
     */
    private data class Entry(val title: String, val mode: String, val code: String)
}
