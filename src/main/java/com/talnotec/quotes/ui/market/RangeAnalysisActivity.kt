/*
 * Lists price-range analysis rows for the stock code passed in the launching intent. Because the
 * extra keys are private, the companion's intent builder is the way to start it. onCreate shows a
 * placeholder row, loads rows from NativeMarketRepository on a background thread, and swaps them
 * into the adapter on the UI thread.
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
import com.talnotec.quotes.data.NativeMarketRepository
import com.talnotec.quotes.ui.common.SimpleRowAdapter

class RangeAnalysisActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CODE = "extra_code"
        private const val EXTRA_NAME = "extra_name"

        fun intent(context: Context, code: String, name: String): Intent {
            return Intent(context, RangeAnalysisActivity::class.java)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_NAME, name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)

        // A missing code becomes an empty string and is passed to the repository as it is.
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "区间价位分析"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        recycler.contentDescription = null

        val adapter = SimpleRowAdapter(mutableListOf(ListRow("正在计算区间价位", "")))
        recycler.adapter = adapter

        Thread {
            // Any exception becomes a single error row with its message, or a fixed unknown-error
            // text when the message is null, so the UI update below still runs.
            val rows = try {
                NativeMarketRepository.loadRangeAnalysisRows(code)
            } catch (e: Exception) {
                listOf(ListRow("区间价位加载失败：${e.message ?: "未知错误"}", ""))
            }
            runOnUiThread {
                // An empty successful result shows a single no-data row instead of a blank list.
                adapter.update(rows.ifEmpty { listOf(ListRow("暂无区间价位分析", "")) })
            }
        }.start()
    }
}
