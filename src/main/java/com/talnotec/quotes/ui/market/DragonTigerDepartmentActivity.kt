/*
 * Shows one brokerage department's profile and its history of list appearances, behind a VIP
 * check, using the department code passed in the launching intent. onCreate checks access, sets
 * the toolbar title and wires the list adapter, then loadData fetches the department detail on a
 * worker thread. The worker pairs each visible line with a RowAction, then splits the pairs into
 * the adapter lines and the index-aligned actions list on the UI thread. Tapping a row opens
 * DragonTigerItemDetailActivity only when that row's action has non-blank detail text.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.ui.common.AccessibleLineAdapter
import com.talnotec.quotes.ui.profile.VipAccess

class DragonTigerDepartmentActivity : AppCompatActivity() {

    /**
     * Tap target for one displayed line; the default empty values mark header and info rows, which
     * the click handler ignores because their detail is blank.
     */
    private data class RowAction(
        val title: String = "",
        val detail: String = ""
    )

    companion object {
        const val EXTRA_DEPT_CODE = "extra_dept_code"
        const val EXTRA_DEPT_NAME = "extra_dept_name"
    }

    private lateinit var adapter: AccessibleLineAdapter
    /**
     * Must stay index-aligned with the adapter's lines; it is changed only inside runOnUiThread
     * blocks and read by the click handler.
     */
    private val actions = mutableListOf<RowAction>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed access check the activity finishes and returns before setContentView, so no
        // layout is built and no load starts.
        if (!VipAccess.ensureVip(this, "龙虎榜")) {
            finish()
            return
        }

        setContentView(R.layout.activity_stock_list)
        val deptCode = intent.getStringExtra(EXTRA_DEPT_CODE).orEmpty()
        val deptName = intent.getStringExtra(EXTRA_DEPT_NAME).orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        // Falls back from name to code to fixed text; for example, a blank name with code "X"
        // gives the title "X".
        toolbar.title = deptName.ifBlank { deptCode.ifBlank { "营业部详情" } }
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        recycler.contentDescription = null
        adapter = AccessibleLineAdapter(mutableListOf()) { index, row ->
            val action = actions.getOrNull(index) ?: return@AccessibleLineAdapter
            if (action.detail.isBlank()) return@AccessibleLineAdapter
            startActivity(
                Intent(this, DragonTigerItemDetailActivity::class.java)
                    .putExtra("extra_title", action.title.ifBlank { row })
                    .putExtra("extra_detail_text", action.detail)
            )
        }
        recycler.adapter = adapter
        // Without a code, one message line is shown and no request is made; actions stays empty,
        // so tapping that line does nothing.
        if (deptCode.isBlank()) {
            adapter.update(listOf("缺少营业部代码 无法打开营业部详情"))
            return
        }
        loadData(deptCode)
    }

    private fun loadData(code: String) {
        Thread {
            try {
                // The fetch runs on this worker Thread, so any exception it throws goes to the
                // catch below.
                val result = ApiClient.fetchEastmoneyLhbDepartmentDetail(code, 1, 20)
                // Keeping text and action in one Pair keeps them in step until they are split on
                // the UI thread.
                val rows = mutableListOf<Pair<String, RowAction>>()
                rows.add("营业部资料" to RowAction())
                result.profile?.let { profile ->
                    rows.add("营业部名称 ${profile.operateDeptName.ifBlank { "--" }}" to RowAction())
                    rows.add("营业部代码 ${profile.operateDeptCode.ifBlank { "--" }}" to RowAction())
                    if (profile.province.isNotBlank() || profile.city.isNotBlank()) {
                        // Joins only the non-blank parts; province "A" with a blank city gives "地区
                        // A".
                        rows.add("地区 ${listOf(profile.province, profile.city).filter { it.isNotBlank() }.joinToString(" ")}" to RowAction())
                    }
                    if (profile.address.isNotBlank()) {
                        rows.add("地址 ${profile.address}" to RowAction())
                    }
                    if (profile.profile.isNotBlank()) {
                        rows.add("简介 ${profile.profile}" to RowAction())
                    }
                }
                rows.add("历史总条数 ${result.total}" to RowAction())
                if (result.items.isNotEmpty()) {
                    rows.add("历史上榜明细" to RowAction())
                    result.items.forEach { item ->
                        rows.add(
                            "${DateDisplayFormatter.formatDate(item.tradeDate)} ${item.name.ifBlank { "--" }} ${item.code} 涨跌${formatSignedPercent(item.changeRate)} ${item.explanation.ifBlank { "--" }}" to RowAction(
                                title = "营业部上榜明细",
                                detail = """
                                            营业部代码：${result.code.ifBlank { "--" }}
                                            股票代码：${item.code.ifBlank { "--" }}
                                            股票名称：${item.name.ifBlank { "--" }}
                                            交易日期：${DateDisplayFormatter.formatDate(item.tradeDate)}
                                            上榜原因：${item.explanation.ifBlank { "--" }}
                                            涨跌幅：${formatSignedPercent(item.changeRate)}
                                        """.trimIndent()
                            )
                        )
                    }
                }

                // Both lists are replaced in the same UI-thread block, so no tap can see lines and
                // actions that disagree.
                runOnUiThread {
                    actions.clear()
                    actions.addAll(rows.map { it.second })
                    adapter.update(rows.map { it.first })
                }
            } catch (e: Exception) {
                // Shows one error line and clears actions in the same UI-thread block, so no
                // earlier action stays attached to index 0.
                runOnUiThread {
                    adapter.update(listOf("加载失败 ${e.message ?: "未知错误"}"))
                    actions.clear()
                }
            }
        }.start()
    }

    /**
     * Trims the input, returns "--" when it is blank, keeps an existing minus sign and otherwise
     * adds "+": "1.5" becomes "+1.5%", "-2" stays "-2%", and "0" becomes "+0%".
     */
    private fun formatSignedPercent(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return "--"
        return if (value.startsWith("-")) "$value%" else "+$value%"
    }
}
