/*
 * Shows a list of locally stored strategy push records for one pool, which the EXTRA_POOL_TYPE
 * intent extra selects and which defaults to the candidate pool. onCreate checks VIP access before
 * it inflates the layout. load then asks PushNotificationStore for the pool's items and keeps them
 * in items in the same order as the adapter rows, so a row index finds its item. A tap opens a
 * text detail screen, and a long press offers to delete that stock's records or clear the whole
 * pool; both ask for confirmation and then reload. onResume also reloads, so records stored while
 * the screen was hidden appear.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.PrivatePushClient
import com.talnotec.quotes.data.PushNotificationStore
import com.talnotec.quotes.data.StrategyPoolPushItem
import com.talnotec.quotes.ui.common.CommonTextActivity
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess

class StrategyPushPoolActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_POOL_TYPE = "extra_pool_type"
        const val POOL_CANDIDATE = "candidate"
        const val POOL_QUANT = "quant"
    }

    private lateinit var adapter: SimpleRowAdapter
    private val items = mutableListOf<StrategyPoolPushItem>()
    private var poolType = POOL_CANDIDATE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank extra falls back to the candidate pool. Any other value is kept as it
        // is, and only POOL_QUANT changes the title.
        poolType = intent.getStringExtra(EXTRA_POOL_TYPE).orEmpty().ifBlank { POOL_CANDIDATE }
        val title = if (poolType == POOL_QUANT) "量化古驰" else "备选池选股"
        // If access is refused, the activity finishes before setContentView and adapter is never
        // initialized, which is why onResume checks it.
        if (!VipAccess.ensureVip(this, title)) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        // Click handlers look up items with getOrNull, so taps on the placeholder row or the
        // empty-pool hint row, which have no item behind them, do nothing.
        adapter = SimpleRowAdapter(
            mutableListOf(ListRow("加载中")),
            onItemClick = { idx, _ -> items.getOrNull(idx)?.let { openDetail(it) } },
            onItemLongClick = { idx, _ -> items.getOrNull(idx)?.let { showItemActions(it) } }
        )
        recycler.adapter = adapter

        PrivatePushClient.ensureStarted(this)
        load(title)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the first open loads twice. The check skips
        // the reload when onCreate stopped early for lack of access.
        if (::adapter.isInitialized) {
            load(if (poolType == POOL_QUANT) "量化古驰" else "备选池选股")
        }
    }

    private fun load(title: String) {
        val loaded = PushNotificationStore.buildStrategyPool(this, poolType)
        // items is cleared and refilled in the same order as the rows built below, which keeps row
        // index and item index aligned.
        items.clear()
        items.addAll(loaded)
        adapter.update(
            if (items.isEmpty()) {
                // An empty pool shows one hint row that no item backs.
                listOf(ListRow("暂无$title", "等待服务器策略推送"))
            } else {
                items.map { item ->
                    val primary = "${item.stockName} ${item.standardCode}"
                    // Each label is dropped when its field is blank. For example, with focusRange
                    // blank and the other two set, secondary is the position label and the reason
                    // label joined by one space.
                    val positionLabel = item.positionAdvice.takeIf { it.isNotBlank() }?.let { "仓位:$it" }.orEmpty()
                    val focusLabel = item.focusRange.takeIf { it.isNotBlank() }?.let { "关注:$it" }.orEmpty()
                    val reasonLabel = item.reason.takeIf { it.isNotBlank() }?.let { "原因:$it" }.orEmpty()
                    val secondary = listOf(positionLabel, focusLabel, reasonLabel)
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                    ListRow(primary, secondary)
                }
            }
        )
    }

    private fun showItemActions(item: StrategyPoolPushItem) {
        AlertDialog.Builder(this)
            .setTitle("${item.stockName} ${item.standardCode}")
            .setItems(arrayOf("删除当前记录", "清空当前池")) { _, which ->
                when (which) {
                    0 -> confirmDeleteItem(item)
                    1 -> confirmClearPool()
                }
            }
            .show()
    }

    private fun confirmDeleteItem(item: StrategyPoolPushItem) {
        AlertDialog.Builder(this)
            .setTitle("删除记录")
            .setMessage("是否删除 ${item.stockName} ${item.standardCode} 的本地策略记录？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                // Remove notices of this pool whose stock code matches, ignoring case
                val removed = PushNotificationStore.deleteWhere(this) { notice ->
                    runCatching { PushNotificationStore.parseStrategyItem(notice) }
                        .getOrNull()
                        ?.let { it.poolType == poolType && it.standardCode.equals(item.standardCode, ignoreCase = true) }
                        ?: false
                }
                Toast.makeText(this, "已删除 $removed 条", Toast.LENGTH_SHORT).show()
                load(poolTitle())
            }
            .show()
    }

    private fun confirmClearPool() {
        val title = poolTitle()
        // This check uses items from the last load, so no dialog appears when the list shows
        // nothing.
        if (items.isEmpty()) {
            Toast.makeText(this, "当前没有可清空的记录", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("清空$title")
            .setMessage("是否删除当前池的全部本地策略记录？")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ ->
                val removed = PushNotificationStore.deleteWhere(this) { notice ->
                    runCatching { PushNotificationStore.strategyPoolType(notice) == poolType }.getOrDefault(false)
                }
                Toast.makeText(this, "已清空 $removed 条", Toast.LENGTH_SHORT).show()
                load(title)
            }
            .show()
    }

    private fun poolTitle(): String = if (poolType == POOL_QUANT) "量化古驰" else "备选池选股"

    private fun openDetail(item: StrategyPoolPushItem) {
        // Only non-blank fields add a line, and each line starts with a newline, so the name and
        // code header always comes first and there is no trailing newline.
        val content = buildString {
            append("${item.stockName} ${item.standardCode}")
            if (item.marketText.isNotBlank()) append("\n市场：${item.marketText}")
            if (item.positionAdvice.isNotBlank()) append("\n仓位建议：${item.positionAdvice}")
            if (item.focusRange.isNotBlank()) append("\n关注区间：${item.focusRange}")
            if (item.takeProfit.isNotBlank()) append("\n止盈位：${item.takeProfit}")
            if (item.stopLoss.isNotBlank()) append("\n止损位：${item.stopLoss}")
            if (item.conceptSector.isNotBlank()) append("\n概念板块：${item.conceptSector}")
            if (item.reason.isNotBlank()) append("\n调入理由：${item.reason}")
            if (item.recommender.isNotBlank()) append("\n推荐人：${item.recommender}")
            if (item.riskPrompt.isNotBlank()) append("\n风险提示：${item.riskPrompt}")
            if (item.pushTime.isNotBlank()) append("\n推送时间：${item.pushTime}")
            if (item.status.isNotBlank()) append("\n状态：${item.status}")
        }
        // The name and code header is passed as the title extra and the assembled text as content.
        startActivity(
            Intent(this, CommonTextActivity::class.java)
                .putExtra("title", "${item.stockName} ${item.standardCode}")
                .putExtra("content", content)
        )
    }
}
