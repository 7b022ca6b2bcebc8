/*
 * Lists the latest dragon-tiger records behind a VIP gate and opens DragonTigerDetailActivity for
 * a tapped row. loadData calls ApiClient on a background thread and builds one display line per
 * record from name, code, date, change, net amount and explanation. It then posts back to the main
 * thread, where it refills the parallel codes and names lists and the adapter together. The click
 * handler maps a row position back to a code through those lists.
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

/**
 * 龙虎榜列表页：展示龙虎榜上榜记录，并支持进入详情页。
 */
class DragonTigerListActivity : AppCompatActivity() {
    private lateinit var adapter: AccessibleLineAdapter
    /**
     * codes and names stay index-aligned with the adapter rows and are only changed on the main
     * thread, the same thread the click handler reads them on.
     */
    private val codes = mutableListOf<String>()
    private val names = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!VipAccess.ensureVip(this, "龙虎榜")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "龙虎榜"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        recycler.contentDescription = null
        // Placeholder and error rows have no matching code because both lists are empty then, so
        // tapping them does nothing.
        adapter = AccessibleLineAdapter(mutableListOf()) { i, _ ->
            val code = codes.getOrNull(i).orEmpty()
            if (code.isNotBlank()) {
                startActivity(
                    Intent(this, DragonTigerDetailActivity::class.java)
                        .putExtra("extra_stock_code", code)
                        .putExtra("extra_stock_name", names.getOrNull(i).orEmpty())
                )
            }
        }
        recycler.adapter = adapter
        loadData()
    }
    private fun loadData() {
        // The network call runs off the main thread; every view and list change goes through
        // runOnUiThread.
        Thread {
            try {
                val list = ApiClient.fetchEastmoneyLhbLatest(1, 50)
                val rows = mutableListOf<String>()
                list.forEach {
                    val sb = StringBuilder()
                    // A blank name shows "--" but the code is appended as-is.
                    sb.append(it.name.ifBlank { "--" })
                        .append(" ").append(it.code)
                    sb.append(" ").append(DateDisplayFormatter.formatDate(it.tradeDate))
                    sb.append("  涨跌").append(formatSignedPercent(it.changeRate))
                    sb.append("  净额").append(formatMoneyText(it.billboardNetAmt))
                    // explanation takes priority; explain is used only when explanation is blank.
                    val explanation = it.explanation.ifBlank { it.explain }
                    if (explanation.isNotBlank()) sb.append("  ").append(explanation)
                    rows.add(sb.toString())
                }
                runOnUiThread {
                    // The lists are replaced in the same main-thread block as the adapter update,
                    // so positions keep matching codes.
                    codes.clear()
                    codes.addAll(list.map { it.code })
                    names.clear()
                    names.addAll(list.map { it.name })
                    if (rows.isEmpty()) {
                        adapter.update(listOf("暂无数据 当前没有可展示的龙虎榜记录"))
                    } else {
                        adapter.update(rows)
                    }
                }
            } catch (e: Exception) {
                // On failure the lists are cleared so the single error row cannot open a detail
                // page.
                runOnUiThread {
                    adapter.update(listOf("加载失败 ${e.message ?: "未知错误"}"))
                    codes.clear()
                    names.clear()
                }
            }
        }.start()
    }

    /**
     * The raw text is not parsed: "3.5" becomes "+3.5%", "-2.1" stays "-2.1%", "0" becomes "+0%",
     * and blank gives "--".
     */
    private fun formatSignedPercent(raw: String): String {
        val v = raw.trim()
        if (v.isBlank()) return "--"
        return if (v.startsWith("-")) "$v%" else "+$v%"
    }

    private fun formatMoneyText(raw: String): String = UiFormatters.formatMoney(raw)
}
