/*
 * Shows a fund's detail rows from NativeMarketRepository. Callers build the launch Intent through
 * the companion's intent(), and onCreate first shows a loading row. A background thread then loads
 * the rows, and the adapter is replaced on the main thread with the rows, an error row or an
 * empty-data row.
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

class FundDetailActivity : AppCompatActivity() {
    companion object {

        private const val EXTRA_CODE = "extra_code"
        private const val EXTRA_NAME = "extra_name"

        /**
         * The extra keys are private, so this builder is the only way to set them; missing extras
         * later read as empty strings.
         */
        fun intent(context: Context, code: String, name: String): Intent {
            return Intent(context, FundDetailActivity::class.java)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_NAME, name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        // A blank name falls back to the default fund-detail title.
        toolbar.title = name.ifBlank { "基金详情" }
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)

        // This loading row stays visible until the background load posts its result.
        val adapter = SimpleRowAdapter(
            mutableListOf(ListRow("加载中", "正在获取基金详情"))
        )
        recycler.adapter = adapter

        Thread {
            // Any exception becomes a single error row, so the main-thread update below runs on
            // both success and failure.
            val rows = try {
                NativeMarketRepository.loadFundDetail(code)
            } catch (e: Exception) {
                listOf(ListRow("加载失败", e.message ?: "未知错误"))
            }
            runOnUiThread {
                adapter.update(
                    when {
                        // An empty result from the repository shows the unsupported-quote
                        // placeholder instead of an empty list.
                        rows.isNotEmpty() -> rows
                        else -> listOf(ListRow("暂无数据", "该基金暂不支持实时行情"))
                    }
                )
            }
        }.start()
    }
}
