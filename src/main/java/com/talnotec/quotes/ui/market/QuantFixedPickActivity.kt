/*
 * Shows a VIP-only screen of fixed-strategy stock picks: four strategy cards with hit counts, a
 * market emotion line and a list of picks for the selected strategy. On start it checks VIP access
 * and login, then one background thread fetches the counts, the emotion data and the first 20
 * picks. Tapping a card reloads only the picks. All rendering goes back to the UI thread, and
 * currentStrategy and currentItems are the shared state that ties card taps, late network answers
 * and row clicks together.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.QuantFixedSignalItem
import com.talnotec.quotes.data.QuantMarketEmotion
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.SessionNavigator
import com.talnotec.quotes.ui.profile.VipAccess

import java.math.BigDecimal
import java.math.RoundingMode

class QuantFixedPickActivity : AppCompatActivity() {
    private lateinit var emotionText: TextView
    private lateinit var summaryText: TextView
    private lateinit var statusText: TextView

    /**
     * Both maps use the same four strategy keys; chips only display per-strategy counts, while
     * cards take the taps and carry the selected state.
     */
    private lateinit var chips: Map<String, TextView>
    private lateinit var strategyCards: Map<String, View>
    private lateinit var adapter: SimpleRowAdapter

    /**
     * Strategy shown first; it is also the key sent with list requests and compared against late
     * answers in loadSignals.
     */
    private var currentStrategy: String = "burst_rebound"
    /**
     * Mirrors the rows last rendered by renderList so a row position can be turned back into a
     * symbol; it stays empty until the first list arrives, so taps on the loading row do nothing.
     */
    private var currentItems: List<QuantFixedSignalItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The gate runs before setContentView, so on refusal the activity ends without ever
        // assigning the lateinit views.
        if (!VipAccess.ensureVip(this, "量化选股")) {
            finish()
            return
        }
        setContentView(R.layout.activity_quant_fixed_pick)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        emotionText = findViewById(R.id.emotion_text)
        summaryText = findViewById(R.id.summary_text)
        statusText = findViewById(R.id.status_text)

        chips = mapOf(
            "limit_leader" to findViewById(R.id.chip_limit_leader),
            "burst_rebound" to findViewById(R.id.chip_burst_rebound),
            "new_stock" to findViewById(R.id.chip_new_stock),
            "tail_absorb" to findViewById(R.id.chip_tail_absorb)
        )
        strategyCards = mapOf(
            "limit_leader" to findViewById(R.id.card_limit_leader),
            "burst_rebound" to findViewById(R.id.card_burst_rebound),
            "new_stock" to findViewById(R.id.card_new_stock),
            "tail_absorb" to findViewById(R.id.card_tail_absorb)
        )
        // A tap sets the strategy first so that updateChipState and the request in loadSignals
        // both see the new key.
        strategyCards.forEach { (key, card) ->
            card.setOnClickListener {
                currentStrategy = key
                updateChipState()
                loadSignals()
            }
        }
        // Marks the default card as selected before any data loads.
        updateChipState()

        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        // Starts with a single placeholder row; while currentItems is empty the click handler
        // finds no item for it.
        adapter = SimpleRowAdapter(
            mutableListOf(ListRow("加载中", "正在请求固定选股数据")),
            onItemClick = { pos, _ -> currentItems.getOrNull(pos)?.let { openStockDetail(it.symbol, it.name) } }
        )
        recycler.adapter = adapter

        loadOverviewAndSignals()
    }

    private fun loadOverviewAndSignals() {
        val token = LoginStore.getToken(this)
        // Without a token nothing can be fetched, so the screen tells the user and closes.
        if (token.isBlank()) {
            Toast.makeText(this, "请先登录后再使用量化选股", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        statusText.text = "正在加载固定选股..."
        Thread {
            // Counts and emotion share one runCatching, so if either call throws both count as
            // failed and neither is rendered; these two requests and the list request run one
            // after another on the same thread.
            val summaryResult = runCatching {
                ApiClient.fetchQuantSignalsSummary(this, token) to
                    ApiClient.fetchQuantMarketEmotion(this, token)
            }
            val listResult = runCatching {
                // Reads currentStrategy from the worker thread, requesting page 0 with 20 rows.
                ApiClient.fetchQuantSignals(this, token, currentStrategy, pageSize = 20, page = 0)
            }

            runOnUiThread {
                summaryResult.getOrNull()?.let { (summary, emotion) ->
                    renderSummary(summary, emotion)
                }
                if (summaryResult.isFailure) {
                    emotionText.text = "情绪数据加载失败"
                    summaryText.text = "请稍后重试"
                }

                listResult.getOrNull()?.let { items ->
                    renderList(items)
                }
                // Only the list error is checked for an expired session; returning here skips the
                // rest of the UI block.
                listResult.onFailure { error ->
                    if (handleAuthExpired(error)) return@runOnUiThread
                    val msg = errorText(error)
                    statusText.text = "固定选股加载失败：$msg"
                    adapter.update(listOf(ListRow("加载失败", msg)))
                    Toast.makeText(this, "固定选股加载失败：$msg", Toast.LENGTH_LONG).show()
                }

                // Runs after renderList, so this message replaces the list's status line when only
                // the overview failed.
                if (summaryResult.isFailure && listResult.isSuccess) {
                    statusText.text = "概览加载失败，列表已显示"
                    Toast.makeText(this, "概览加载失败，已显示固定选股列表", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun loadSignals() {
        val token = LoginStore.getToken(this)
        // Unlike the first load, a missing token here is ignored silently.
        if (token.isBlank()) return
        statusText.text = "正在切换策略..."
        // Overlapping switches each start a thread; an answer for a strategy that is no longer
        // selected is dropped.
        val strategy = currentStrategy
        Thread {
            try {
                val items = ApiClient.fetchQuantSignals(this, token, strategy, pageSize = 20, page = 0)
                runOnUiThread { if (strategy == currentStrategy) renderList(items) }
            } catch (e: Exception) {
                runOnUiThread {
                    // The staleness check comes before the auth check, so an error for an
                    // abandoned strategy neither shows a message nor forces a new login.
                    if (strategy != currentStrategy) return@runOnUiThread
                    if (handleAuthExpired(e)) return@runOnUiThread
                    val msg = errorText(e)
                    statusText.text = "策略切换失败：$msg"
                    Toast.makeText(this, "策略切换失败：$msg", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun renderSummary(summary: Map<String, Int>, emotion: QuantMarketEmotion) {
        // Strategies missing from the summary map show 0.
        chips["limit_leader"]?.text = "${summary["limit_leader"] ?: 0}"
        chips["burst_rebound"]?.text = "${summary["burst_rebound"] ?: 0}"
        chips["new_stock"]?.text = "${summary["new_stock"] ?: 0}"
        chips["tail_absorb"]?.text = "${summary["tail_absorb"] ?: 0}"

        emotionText.text = buildString {
            append("情绪分 ")
            append(formatNumber(emotion.emotionScore))
            append("  涨停 ")
            append(emotion.limitUpCount)
            append("  炸板率 ")
            // burstRate is scaled by 100 before formatting, e.g. 0.235 becomes 23.5 and is shown
            // as 23.5%.
            append(formatPercent(emotion.burstRate * 100.0))
            append("  风险 ")
            append(riskLabel(emotion.riskLevel))
        }
        summaryText.text = buildString {
            append("交易日 ")
            append(emotion.tradeDate.ifBlank { "--" })
            append(" · 最高连板 ")
            append(emotion.maxBoardCount)
            append(" · 跌停 ")
            append(emotion.limitDownCount)
        }
    }

    private fun renderList(items: List<QuantFixedSignalItem>) {
        // Stored before the rows are built so row positions and currentItems stay aligned for the
        // click handler.
        currentItems = items
        statusText.text = "当前策略 ${strategyLabel(currentStrategy)} · 命中 ${items.size}"
        // An empty result still clears currentItems, so the placeholder row is not clickable.
        if (items.isEmpty()) {
            adapter.update(listOf(ListRow("暂无结果", "当前策略未返回命中股票")))
            return
        }
        adapter.update(
            items.map {
                ListRow(
                    title = "${it.rankNo}. ${it.name} ${it.symbol}",
                    subtitle = "评分 ${formatNumber(it.score)}  风险 ${it.riskLevel.ifBlank { "--" }}  快照 ${it.snapshotTs.ifBlank { "--" }}"
                )
            }
        )
    }

    /**
     * Only the cards get the selected state; the chips keep showing counts.
     */
    private fun updateChipState() {
        strategyCards.forEach { (key, card) ->
            card.isSelected = (key == currentStrategy)
        }
    }

    /**
     * Opens on top of this screen, which stays on the back stack.
     */
    private fun openStockDetail(symbol: String, name: String) {
        startActivity(
            Intent(this, QuantStockDetailActivity::class.java)
                .putExtra("extra_symbol", symbol)
                .putExtra("extra_name", name)
        )
    }

    /**
     * Unknown keys fall back to the raw key.
     */
    private fun strategyLabel(strategy: String): String = when (strategy) {
        "limit_leader" -> "涨停龙头"
        "burst_rebound" -> "炸板回封"
        "new_stock" -> "次新活跃"
        "tail_absorb" -> "尾盘承接"
        else -> strategy
    }

    /**
     * Rounds to one decimal half up and drops trailing zeros: 12.25 gives 12.3, 8.0 gives 8, and
     * 10.0 gives 10 because toPlainString avoids 1E+1. NaN and infinity make BigDecimal throw, so
     * they fall back to Double.toString.
     */
    private fun formatNumber(value: Double): String {
        return try {
            BigDecimal(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        } catch (_: Exception) {
            value.toString()
        }
    }

    /**
     * Same rounding as formatNumber with a percent sign appended; the input is already in percent
     * units.
     */
    private fun formatPercent(value: Double): String {
        return try {
            "${BigDecimal(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()}%"
        } catch (_: Exception) {
            "${value}%"
        }
    }

    /**
     * Matching ignores case and surrounding spaces; any other value, including blank, maps to the
     * unknown label.
     */
    private fun riskLabel(value: String): String = when (value.trim().lowercase()) {
        "normal" -> "正常"
        "light" -> "注意"
        "stop" -> "高风险"
        else -> "未知"
    }

    private fun errorText(error: Throwable): String {
        // Prefers the trimmed message, then the class name, then a generic text when even the
        // simple name is blank, as for anonymous classes.
        return error.message?.trim().orEmpty().ifBlank { error.javaClass.simpleName.ifBlank { "未知错误" } }
    }

    /**
     * Returns true when the message marks an expired session and a re-login has been started,
     * telling callers to stop their own error handling.
     */
    private fun handleAuthExpired(error: Throwable): Boolean {
        if (!LoginStore.isAuthExpiredMessage(error.message)) return false
        SessionNavigator.forceReLogin(this)
        return true
    }
}
