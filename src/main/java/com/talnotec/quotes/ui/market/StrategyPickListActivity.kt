/*
 * Shows the stocks picked by one strategy, chosen through intent extras, and opens a text detail
 * screen when a stock row is tapped. After VipAccess.ensureVip passes, onCreate sets up the
 * toolbar and a list that starts with a loading row. It then either filters the shared
 * StrategyPickCategoryActivity.cachedAllPicks or, when that cache is empty, fetches every pick on
 * a background thread, stores the result in the cache and filters it. The picks list is kept in
 * the same order as the adapter rows, so a row position leads back to its item. The private
 * helpers turn raw numeric strings into two-decimal display text.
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
import com.talnotec.quotes.ui.common.CommonTextActivity
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess
import java.math.BigDecimal
import java.math.RoundingMode

class StrategyPickListActivity : AppCompatActivity() {
    /**
     * Holds the items in row order once loaded; it stays empty while the loading, empty or failure
     * row is shown, so taps on those rows find no item.
     */
    private val picks = mutableListOf<StrategyPickItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails, the activity finishes before any layout is set, so no view lookups
        // run.
        if (!VipAccess.ensureVip(this, "策略选股")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)
        // A missing extra becomes an empty string; a blank code makes filtering match by strategy
        // name instead of by code.
        val strategyCode = intent.getStringExtra("extra_strategy_code").orEmpty()
        val strategyName = intent.getStringExtra("extra_strategy_name").orEmpty().ifBlank { "策略明细" }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = strategyName
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.contentDescription = "$strategyName 股票列表"
        val adapter = SimpleRowAdapter(
            rows = mutableListOf(ListRow("加载中...", "正在请求策略股票明细")),
            onItemClick = { position, _ ->
                val item = picks.getOrNull(position) ?: return@SimpleRowAdapter
                val content = buildString {
                    append("策略：${item.strategyName}（${item.strategyCode}）")
                    append("\n\n股票：${item.stockName}（${item.stockCode}）")
                    append("\n最新价：${formatPriceText(item.latestPrice)}")
                    append("\n涨跌幅：${formatPercentText(item.changePct)}")
                    append("\n涨跌额：${formatMoneyText(item.changeAmount)}")
                    append("\n今开：${formatPriceText(item.openPrice)}")
                    append("\n昨收：${formatPriceText(item.prevClose)}")
                    append("\n数据日期：${DateDisplayFormatter.formatDateTime(item.dataDate)}")
                    // Optional fields are added only when non-blank, so missing values are left
                    // out of the detail text instead of showing "--".
                    if (item.preHigh.isNotBlank()) append("\n前高：${formatPriceText(item.preHigh)}")
                    if (item.preDate.isNotBlank()) append("\n前高日期：${DateDisplayFormatter.formatDate(item.preDate)}")
                    if (item.continuousDays.isNotBlank()) append("\n连涨天数：${item.continuousDays}")
                    if (item.continuousChangePct.isNotBlank()) append("\n连续涨跌幅：${formatPercentText(item.continuousChangePct)}")
                }
                startActivity(
                    Intent(this, CommonTextActivity::class.java)
                        .putExtra("title", "${item.stockName} ${item.stockCode}")
                        .putExtra("content", content)
                )
            }
        )
        recycler.adapter = adapter

        // A non-empty cache skips the network entirely; an empty cache, whether never loaded or
        // filled with an empty result, leads to a fetch.
        val cached = StrategyPickCategoryActivity.cachedAllPicks
        if (cached.isNotEmpty()) {
            // With code "A1" only items whose strategyCode is "A1" match; with a blank code, items
            // match on strategyName equal to the title, which is "策略明细" when the name extra is
            // blank too.
            val filtered = cached.filter {
                if (strategyCode.isBlank()) it.strategyName == strategyName else it.strategyCode == strategyCode
            }
            picks.clear()
            picks.addAll(filtered)
            if (filtered.isEmpty()) {
                adapter.update(listOf(ListRow("暂无数据", "请稍后重试")))
            } else {
                adapter.update(filtered.map {
                    val pct = formatPercentText(it.changePct)
                    val price = formatPriceText(it.latestPrice)
                    ListRow("${it.stockName} ${it.stockCode}", "最新价 $price，涨跌幅 $pct")
                })
            }
            return
        }

        // The full list is cached before filtering so that other strategies can reuse it; picks
        // and the adapter are changed only inside runOnUiThread.
        Thread {
            try {
                val all = ApiClient.fetchStrategyPicks()
                StrategyPickCategoryActivity.cachedAllPicks = all
                val data = all.filter {
                    if (strategyCode.isBlank()) it.strategyName == strategyName else it.strategyCode == strategyCode
                }
                runOnUiThread {
                    picks.clear()
                    picks.addAll(data)
                    if (data.isEmpty()) {
                        adapter.update(listOf(ListRow("暂无数据", "请稍后重试")))
                    } else {
                        adapter.update(data.map {
                            val pct = formatPercentText(it.changePct)
                            val price = formatPriceText(it.latestPrice)
                            ListRow("${it.stockName} ${it.stockCode}", "最新价 $price，涨跌幅 $pct")
                        })
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    adapter.update(listOf(ListRow("加载失败", e.message ?: "未知错误")))
                    Toast.makeText(this, "策略明细加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Rounds half-up to two decimals, e.g. "12.345" becomes "12.35"; blank input gives "--" and
     * non-numeric text is returned trimmed.
     */
    private fun formatPriceText(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "--"
        return try {
            BigDecimal(text).setScale(2, RoundingMode.HALF_UP).toPlainString()
        } catch (_: Exception) {
            text
        }
    }

    private fun formatPercentText(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "--"
        return try {
            val v = BigDecimal(text).setScale(2, RoundingMode.HALF_UP)
            // Only values above zero after rounding get "+": "1.5" becomes "+1.50%", while
            // "-0.004" rounds to 0.00 and becomes "0.00%".
            val prefix = if (v > BigDecimal.ZERO) "+" else ""
            "$prefix${v.toPlainString()}%"
        } catch (_: Exception) {
            // Unparseable text keeps its own "%" or gains one, e.g. "N/A" becomes "N/A%".
            if (text.endsWith("%")) text else "$text%"
        }
    }

    private fun formatMoneyText(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "--"
        return try {
            val v = BigDecimal(text)
            val absV = v.abs()
            // The unit is the largest one whose threshold the absolute value reaches, and the sign
            // is kept: "-123456" is divided by 10000 to give "-12.35万", and "250000000" gives
            // "2.50亿".
            val yi = BigDecimal("100000000")
            val wan = BigDecimal("10000")
            val wanYi = BigDecimal("1000000000000")
            when {
                absV >= wanYi -> v.divide(wanYi, 2, RoundingMode.HALF_UP).toPlainString() + "万亿"
                absV >= yi -> v.divide(yi, 2, RoundingMode.HALF_UP).toPlainString() + "亿"
                absV >= wan -> v.divide(wan, 2, RoundingMode.HALF_UP).toPlainString() + "万"
                else -> v.setScale(2, RoundingMode.HALF_UP).toPlainString() + "元"
            }
        } catch (_: Exception) {
            text
        }
    }
}
