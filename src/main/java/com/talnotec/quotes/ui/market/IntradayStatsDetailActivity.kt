/*
 * Shows the intraday statistics rows for one entry key, but only after a VIP check passes. The
 * rows are fetched on a background thread and handed to the adapter on the UI thread. The adapter
 * starts with a single loading row. It then receives the fetched rows, a single no-data row or a
 * single failure row, so the list is never blank.
 */
package com.talnotec.quotes.ui.market

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess

class IntradayStatsDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails, the activity finishes before setContentView, so none of the setup
        // below runs.
        if (!VipAccess.ensureVip(this, "市场热点")) {
            finish()
            return
        }

        setContentView(R.layout.activity_stock_list)
        // These literal keys match EXTRA_ENTRY_KEY and EXTRA_ENTRY_TITLE. A blank or missing title
        // falls back to a default heading.
        val entryKey = intent.getStringExtra("extra_entry_key").orEmpty()
        val entryTitle = intent.getStringExtra("extra_entry_title").orEmpty().ifBlank { "日内统计明细" }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)

        toolbar.title = entryTitle
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.contentDescription = "$entryTitle 指标列表"
        val adapter = SimpleRowAdapter(mutableListOf(ListRow("加载中...", "正在请求$entryTitle")))
        recycler.adapter = adapter

        Thread {
            try {
                // A blank key throws here, before any request is made. The catch below then shows
                // it as a failure row and a toast.
                require(entryKey.isNotBlank()) { "接口参数缺失" }
                val rows = ApiClient.fetchIntradayStatsRowsByKey(entryKey)
                runOnUiThread {
                    // An empty result is replaced by one placeholder row rather than leaving the
                    // list empty.
                    val displayRows = rows.ifEmpty {
                        mutableListOf(ListRow("暂无数据", "请稍后重试"))
                    }
                    adapter.update(displayRows)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    adapter.update(listOf(ListRow("加载失败", e.message ?: "未知错误")))
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    companion object {
        const val EXTRA_ENTRY_ENDPOINT = "extra_entry_endpoint"
        const val EXTRA_ENTRY_KEY = "extra_entry_key"
        const val EXTRA_ENTRY_TITLE = "extra_entry_title"
    }
}
