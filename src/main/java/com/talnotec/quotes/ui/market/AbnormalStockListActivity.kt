/*
 * Loads one stock pool, chosen by the key in the launching intent, on a background thread and
 * lists one multi-line row per stock. Tapping a row opens CommonTextActivity with that stock's
 * details. The stocks list holds the loaded items in the same order as the adapter rows, so a row
 * index maps straight back to its StockItem. Both are replaced together on the UI thread. Row text
 * and detail text share the same price and percent formatting.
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
import com.talnotec.quotes.data.StockItem
import com.talnotec.quotes.ui.common.AccessibleLineAdapter
import com.talnotec.quotes.ui.common.CommonTextActivity
import com.talnotec.quotes.ui.profile.VipAccess
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AbnormalStockListActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_POOL_KEY = "extra_pool_key"
        const val EXTRA_POOL_TITLE = "extra_pool_title"
    }

    /**
     * Stays empty on failure and on an empty result, so the single placeholder row shown in those
     * cases maps to no stock and its tap is ignored.
     */
    private val stocks = mutableListOf<StockItem>()
    private lateinit var adapter: AccessibleLineAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!VipAccess.ensureVip(this, "异动股票")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)

        val poolKey = intent.getStringExtra(EXTRA_POOL_KEY).orEmpty()
        // A missing or blank title falls back to the generic screen title.
        val poolTitle = intent.getStringExtra(EXTRA_POOL_TITLE).orEmpty().ifBlank { "异动股票" }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)

        toolbar.title = poolTitle
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        recycler.contentDescription = null
        adapter = AccessibleLineAdapter(mutableListOf()) { index, _ ->
            val item = stocks.getOrNull(index) ?: return@AccessibleLineAdapter
            val message = buildString {
                append("分类：").append(poolTitle)
                append("\n代码：").append(item.code)
                append("\n名称：").append(item.name)
                append("\n最新价：").append(formatPriceText(item.price))
                append("\n涨跌幅：").append(formatPercentText(item.changePercent))
                if (item.fieldsText.isNotBlank()) {
                    // In the detail text, full-width commas in fieldsText become line breaks,
                    // while full-width colons are kept.
                    append("\n\n").append(item.fieldsText.replace("，", "\n"))
                }
            }
            startActivity(
                Intent(this, CommonTextActivity::class.java)
                    .putExtra("title", "${item.name} ${item.code}")
                    .putExtra("content", message)
            )
        }
        recycler.adapter = adapter

        // The network call runs off the main thread. Every change to stocks and the adapter is
        // posted back through runOnUiThread, so the two never diverge.
        Thread {
            try {
                // A blank key goes through the same catch, so the list shows "加载失败 异动分类参数缺失".
                if (poolKey.isBlank()) {
                    throw IllegalArgumentException("异动分类参数缺失")
                }
                // The request date is today's date in the device's default time zone, as
                // yyyy-MM-dd.
                val requestDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
                val items = ApiClient.fetchStockPool(poolKey, requestDate)
                runOnUiThread {
                    stocks.clear()
                    stocks.addAll(items)
                    if (items.isEmpty()) {
                        adapter.update(listOf("暂无数据 当前日期无数据，请稍后重试"))
                    } else {
                        adapter.update(items.map { formatStockLine(it) })
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    adapter.update(listOf("加载失败 ${e.message ?: "未知错误"}"))
                    Toast.makeText(this, "异动列表加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun formatStockLine(item: StockItem): String {
        val priceText = formatPriceText(item.price)
        val changeText = formatPercentText(item.changePercent)
        // Colons are dropped and commas become line breaks, e.g. "量比：2.1，换手：3%" becomes "量比2.1"
        // and "换手3%" on separate lines.
        val extraText = item.fieldsText
            .replace("：", "")
            .replace("，", "\n")
            .trim()

        return buildString {
            append(item.name).append(" ").append(item.code)
            append("\n现价 ").append(priceText)
            append("  涨跌幅 ").append(changeText)
            if (extraText.isNotBlank()) {
                append("\n").append(extraText)
            }
        }
    }

    private fun formatPriceText(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "--"
        return try {
            // Rounds half-up to two places, e.g. "12.345" gives "12.35". Text that is not a number
            // is returned trimmed but otherwise as it came.
            BigDecimal(text).setScale(2, RoundingMode.HALF_UP).toPlainString()
        } catch (_: Exception) {
            text
        }
    }

    private fun formatPercentText(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) return "--"
        return try {
            val value = BigDecimal(text).setScale(2, RoundingMode.HALF_UP)
            // Only positive values get "+". Negatives keep their own sign, e.g. "1.005" gives
            // "+1.01%", "-0.5" gives "-0.50%" and "0" gives "0.00%".
            val prefix = if (value > BigDecimal.ZERO) "+" else ""
            "$prefix${value.toPlainString()}%"
        } catch (_: Exception) {
            // Non-numeric text gets "%" only if it lacks one, e.g. "3.2%" stays as is and "abc"
            // becomes "abc%".
            if (text.endsWith("%")) text else "$text%"
        }
    }
}
