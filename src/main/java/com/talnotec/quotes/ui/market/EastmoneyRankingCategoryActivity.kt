/*
 * Shows the ranking categories of one market as a menu. A caller builds the launch intent with
 * intent(), and onCreate reads the market and title back with defaults. It then builds two or
 * three categories and shows each as a SimpleRowAdapter row. A tapped row's position maps back to
 * its category, which starts StockListActivity with that category's extras.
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

/**
 * The ranking categories of one market (`hs`, `bj`, `hk`, `us`, `fund`, `forex`); each opens its
 * ranked list in StockListActivity (`ranking_key` up/down with the `market`, or `page_mode`
 * new_stock for the mainland new listings).
 */
class EastmoneyRankingCategoryActivity : AppCompatActivity() {

    /**
     * In the categories built below, exactly one of rankingKey and pageMode is non-empty, and the
     * other is sent as an empty extra.
     */
    private data class Category(val title: String, val rankingKey: String, val pageMode: String)

    companion object {
        private const val EXTRA_MARKET = "extra_market"
        private const val EXTRA_TITLE = "extra_title"

        fun intent(context: Context, market: String, title: String): Intent =
            Intent(context, EastmoneyRankingCategoryActivity::class.java)
                .putExtra(EXTRA_MARKET, market)
                .putExtra(EXTRA_TITLE, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)
        // A missing or blank market falls back to "hs", so the new-stock row shows by default.
        val market = intent.getStringExtra(EXTRA_MARKET).orEmpty().ifBlank { "hs" }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "榜单" }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val categories = mutableListOf(Category("涨幅榜", "up", ""), Category("跌幅榜", "down", ""))
        if (market == "hs") categories.add(Category("新股榜", "", "new_stock"))
        // For example, the default title "榜单" leaves an empty prefix, so the list is titled just
        // "涨幅榜". A title without that suffix is kept whole as the prefix.
        val listTitlePrefix = title.removeSuffix("榜单")
        recycler.layoutManager = LinearLayoutManager(this)
        // Rows are mapped from categories in the same order, so a clicked position indexes its own
        // category. getOrNull skips a position beyond the list.
        recycler.adapter = SimpleRowAdapter(
            rows = categories.map { ListRow(it.title, "点击查看") }.toMutableList(),
            onItemClick = { position, _ ->
                categories.getOrNull(position)?.let { category ->
                    startActivity(
                        Intent(this, StockListActivity::class.java)
                            .putExtra("title", listTitlePrefix + category.title)
                            .putExtra("ranking_key", category.rankingKey)
                            .putExtra("page_mode", category.pageMode)
                            .putExtra("market", market)
                    )
                }
            }
        )
    }
}
