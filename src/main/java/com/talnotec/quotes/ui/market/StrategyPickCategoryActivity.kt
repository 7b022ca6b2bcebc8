/*
 * Lists the strategies in today's picks, each with its stock count, and opens
 * StrategyPickListActivity for the strategy tapped. After the VIP check, the screen shows a
 * placeholder row and loads every pick on a background thread. It stores the picks in
 * cachedAllPicks, then groups them by strategy and, on the UI thread, fills both [strategies] and
 * the adapter rows in the same order. That shared order lets a row's position select its (code,
 * name).
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.StrategyPickItem
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess

/**
 * 策略选股: the strategies in today's picks with their stock counts; picking one opens
 * StrategyPickListActivity for it. The loaded picks are kept in [cachedAllPicks] for that screen.
 */
class StrategyPickCategoryActivity : AppCompatActivity() {
    companion object {
        /** All picks of the last load, shared with StrategyPickListActivity. */
        var cachedAllPicks: List<StrategyPickItem> = emptyList()
    }

    /** The strategies shown, as (code, name), in the order of the rows. */
    private val strategies = mutableListOf<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When ensureVip returns false, the activity finishes before any layout is set or request
        // started.
        if (!VipAccess.ensureVip(this, "策略选股")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "策略选股"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        // The placeholder, empty and error rows have no matching entry in [strategies], so
        // getOrNull yields null and tapping them opens nothing.
        val adapter = SimpleRowAdapter(
            rows = mutableListOf(ListRow("加载中...", "正在请求策略列表")),
            onItemClick = { position, _ ->
                val (code, name) = strategies.getOrNull(position) ?: return@SimpleRowAdapter
                startActivity(
                    Intent(this, StrategyPickListActivity::class.java)
                        .putExtra("extra_strategy_code", code)
                        .putExtra("extra_strategy_name", name)
                )
            }
        )
        recycler.adapter = adapter

        Thread {
            try {
                val all = ApiClient.fetchStrategyPicks()
                // The cache is filled before any strategy row is shown, so a row tapped later
                // opens the list screen with these picks already present.
                cachedAllPicks = all
                // groupBy keeps keys in first-appearance order, so the keys and the rows line up.
                // For example, picks A, B, A give keys [A, B] and rows "A 2只股票" and "B 1只股票".
                // Because the key is the (code, name) pair, one code with two names gives two
                // rows.
                val groups = all.groupBy { it.strategyCode to it.strategyName }
                runOnUiThread {
                    // [strategies] is changed only here on the UI thread, where the click handler
                    // also reads it.
                    strategies.clear()
                    strategies.addAll(groups.keys)
                    adapter.update(
                        if (groups.isEmpty()) listOf(ListRow("暂无数据", "今日没有策略选出股票"))
                        else groups.map { (strategy, picks) -> ListRow(strategy.second, "${picks.size}只股票") }
                    )
                }
            } catch (e: Exception) {
                // On failure [strategies] stays empty, so the error row cannot be tapped; a null
                // message shows "未知错误".
                runOnUiThread {
                    adapter.update(listOf(ListRow("加载失败", e.message ?: "未知错误")))
                    Toast.makeText(this, "策略列表加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
