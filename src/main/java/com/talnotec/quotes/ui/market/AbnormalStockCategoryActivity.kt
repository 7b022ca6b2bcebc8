/*
 * Shows a fixed menu of abnormal stock-movement categories to users who pass the VIP check, and
 * opens the matching stock list when a row is tapped. Each category's title and description are
 * joined into one row. The tapped row's index is looked up in CATEGORIES, and that entry's key and
 * title are sent as extras to AbnormalStockListActivity.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.ui.common.AccessibleLineAdapter
import com.talnotec.quotes.ui.profile.VipAccess

class AbnormalStockCategoryActivity : AppCompatActivity() {
    data class Category(val key: String, val title: String, val desc: String)

    companion object {
        /**
         * Order matters because adapter row positions are used directly as indexes into this list.
         * Reordering entries changes which key a tap sends. Each key is passed on unchanged as the
         * pool key.
         */
        private val CATEGORIES = listOf(
            Category("em_changes:8201", "火箭发射", "盘口异动，快速上冲个股"),
            Category("em_changes:8202", "快速反弹", "盘口异动，低位快速反弹"),
            Category("em_changes:8203", "高台跳水", "盘口异动，高位快速回落"),
            Category("em_changes:8204", "加速下跌", "盘口异动，持续放量下跌"),
            Category("em_changes:64", "大买盘", "盘口异动，大单买盘活跃"),
            Category("em_changes:128", "大卖盘", "盘口异动，大单卖盘活跃"),
            Category("em_changes:4", "封涨停板", "盘口异动，封板个股"),
            Category("em_changes:16", "打开涨停", "盘口异动，涨停打开个股"),
            Category("em_changes:8", "封跌停板", "盘口异动，封跌停个股")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The gate runs before setContentView, so when ensureVip returns false the activity
        // finishes without inflating any layout.
        if (!VipAccess.ensureVip(this, "异动股票")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)

        toolbar.title = "异动股票"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        recycler.contentDescription = null

        // Each row is the title, a space, then the description, e.g. "火箭发射 盘口异动，快速上冲个股".
        val lines = CATEGORIES.map { "${it.title} ${it.desc}" }.toMutableList()
        recycler.adapter = AccessibleLineAdapter(lines) { index, _ ->
            val selected = CATEGORIES.getOrNull(index) ?: return@AccessibleLineAdapter
            startActivity(
                Intent(this, AbnormalStockListActivity::class.java)
                    .putExtra(AbnormalStockListActivity.EXTRA_POOL_KEY, selected.key)
                    .putExtra(AbnormalStockListActivity.EXTRA_POOL_TITLE, selected.title)
            )
        }
    }
}
