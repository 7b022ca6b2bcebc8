/*
 * Shows one stock's dragon-tiger (龙虎榜) detail as a flat list of text lines, but only after the VIP
 * check passes. The stock code comes from the launching intent. A background thread fetches the
 * data and builds the rows. Each row pairs its display text with a RowAction, and both lists are
 * published together on the UI thread so that position i in the adapter matches actions[i]. A tap
 * looks up the action by position and opens either the department screen or a plain text detail
 * screen.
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

class DragonTigerDetailActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent keys read in onCreate. The code is required to load anything; the name is only
         * used to build the toolbar title.
         */
        const val EXTRA_STOCK_CODE = "extra_stock_code"
        const val EXTRA_STOCK_NAME = "extra_stock_name"
    }

    /**
     * Per-row click target. The all-default instance has a blank type, which matches no branch in
     * the click handler, so headers and info lines do nothing when tapped. "department" rows use
     * code and title; "detail" rows use title and the multi-line detail text.
     */
    private data class RowAction(
        val type: String = "",
        val code: String = "",
        val title: String = "",
        val detail: String = ""
    )

    /**
     * Kept parallel to the adapter's lines, one entry per line. It is rewritten only inside
     * runOnUiThread, and the click handler also runs on the main thread, so the two never race.
     */
    private val actions = mutableListOf<RowAction>()
    private lateinit var adapter: AccessibleLineAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The gate runs before setContentView. When access is refused the activity finishes and
        // returns, so no layout is inflated and no request is made.
        if (!VipAccess.ensureVip(this, "龙虎榜")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)

        val code = intent.getStringExtra(EXTRA_STOCK_CODE).orEmpty()
        val name = intent.getStringExtra(EXTRA_STOCK_NAME).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)

        // Blank parts are dropped before joining. Name "平安银行" with code "000001" gives "平安银行
        // 000001", a blank name gives just "000001", and both blank falls back to the fixed title.
        val label = listOf(name, code).filter { it.isNotBlank() }.joinToString(" ")
        toolbar.title = if (label.isBlank()) "龙虎榜详情" else label
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recycler.layoutManager = LinearLayoutManager(this)
        // With no item animator, replacing the whole list shows the new lines at once without
        // change animations.
        recycler.itemAnimator = null
        recycler.contentDescription = null
        adapter = AccessibleLineAdapter(mutableListOf()) { position, text ->
            val action = actions.getOrNull(position) ?: return@AccessibleLineAdapter
            when (action.type) {
                "department" -> {
                    // A blank or "0" department code does not open the department screen; the tap
                    // simply does nothing.
                    if (action.code.isNotBlank() && action.code != "0") {
                        startActivity(
                            Intent(this, DragonTigerDepartmentActivity::class.java)
                                .putExtra("extra_dept_code", action.code)
                                .putExtra("extra_dept_name", action.title)
                        )
                    }
                }

                "detail" -> {
                    if (action.detail.isNotBlank()) {
                        startActivity(
                            Intent(this, DragonTigerItemDetailActivity::class.java)
                                .putExtra(
                                    "extra_title",
                                    action.title.ifBlank { text }
                                )
                                .putExtra("extra_detail_text", action.detail)
                        )
                    }
                }
            }
        }
        recycler.adapter = adapter

        // Without a code only a notice line is shown, actions stays empty, and loadData is never
        // called.
        if (code.isBlank()) {
            adapter.update(listOf("缺少股票代码 无法打开龙虎榜详情"))
            return
        }
        loadData(code)
    }

    private fun loadData(code: String) {
        // The network call runs on a raw thread to keep it off the main thread. Every view and
        // actions change is posted back with runOnUiThread.
        Thread {
            try {
                // Any exception from the fetch or from building rows skips the whole success path
                // and lands in the catch below.
                val detail = ApiClient.fetchEastmoneyLhbStockDetail(code, 1, 20)
                val rows = mutableListOf<Pair<String, RowAction>>()

                // The summary header is always added, even when summary is null, in which case the
                // section is a bare heading. The statistics header below behaves the same way.
                addRow(rows, "最新摘要")
                detail.summary?.let { item ->
                    addRow(rows, "最近上榜 ${DateDisplayFormatter.formatDate(item.tradeDate)}")
                    addRow(rows, "上榜原因 ${item.explanation.ifBlank { "--" }}")
                    addRow(rows, "收盘价 ${item.closePrice.ifBlank { "--" }}")
                    addRow(rows, "涨跌幅 ${formatSignedPercent(item.changeRate)}")
                    addRow(rows, "成交额 ${UiFormatters.formatMoney(item.accumAmount)}")
                }

                addRow(rows, "统计概览")
                detail.stats?.let { stats ->
                    addRow(rows, "近1月上榜 ${stats.billboardTimes1m.ifBlank { "--" }}次")
                    addRow(rows, "近3月上榜 ${stats.billboardTimes3m.ifBlank { "--" }}次")
                    addRow(rows, "近6月上榜 ${stats.billboardTimes6m.ifBlank { "--" }}次")
                    addRow(rows, "近1月涨幅 ${formatSignedPercent(stats.rise1m)}")
                    addRow(rows, "近3月涨幅 ${formatSignedPercent(stats.rise3m)}")
                    addRow(rows, "近6月涨幅 ${formatSignedPercent(stats.rise6m)}")
                }

                // The list sections appear only when non-empty. Their caps are 10 dates, 5 buy
                // seats, 5 sell seats, all institution cycles, 10 history records and 10
                // institution trades.
                if (detail.boardDates.isNotEmpty()) {
                    addRow(rows, "上榜日期")
                    detail.boardDates.take(10).forEachIndexed { index, date ->
                        addRow(rows, "日期${index + 1} $date")
                    }
                }

                if (detail.topBuyDepartments.isNotEmpty()) {
                    addRow(rows, "买入前五营业部")
                    detail.topBuyDepartments.take(5).forEach { item ->
                        addDepartmentRow(rows, item, "买入席位")
                    }
                }

                if (detail.topSellDepartments.isNotEmpty()) {
                    addRow(rows, "卖出前五营业部")
                    detail.topSellDepartments.take(5).forEach { item ->
                        addDepartmentRow(rows, item, "卖出席位")
                    }
                }

                if (detail.institutionSummary.isNotEmpty()) {
                    addRow(rows, "机构席位统计")
                    detail.institutionSummary.forEach { item ->
                        addRow(
                            rows,
                            "${cycleLabel(item.statisticsCycle)} 上榜${item.onListTimes.ifBlank { "--" }}次 机构净买${UiFormatters.formatMoney(item.netBuyAmount)}"
                        )
                    }
                }

                if (detail.items.isNotEmpty()) {
                    addRow(rows, "历史上榜记录")
                    detail.items.take(10).forEach { item ->
                        addHistoryRow(rows, item)
                    }
                }

                if (detail.institutionTrades.isNotEmpty()) {
                    addRow(rows, "机构历史成交")
                    detail.institutionTrades.take(10).forEach { item ->
                        addInstitutionTradeRow(rows, item)
                    }
                }

                // Actions are replaced before the adapter gets the new text, and both steps run in
                // one main-thread block, so no tap can see a text list and an action list of
                // different lengths.
                runOnUiThread {
                    actions.clear()
                    actions.addAll(rows.map { it.second })
                    adapter.update(rows.map { it.first })
                }
            } catch (e: Exception) {
                // On failure a single message line replaces the list. Clearing actions stops old
                // targets from being applied to the message line.
                runOnUiThread {
                    adapter.update(listOf("加载失败 ${e.message ?: "未知错误"}"))
                    actions.clear()
                }
            }
        }.start()
    }

    /**
     * The default empty RowAction makes the row an inert header or info line.
     */
    private fun addRow(rows: MutableList<Pair<String, RowAction>>, text: String, action: RowAction = RowAction()) {
        rows.add(text to action)
    }

    private fun addDepartmentRow(
        rows: MutableList<Pair<String, RowAction>>,
        item: com.talnotec.quotes.data.EastmoneyLhbDepartmentSeat,
        prefix: String
    ) {
        // Builds a one-line summary shown in the list, e.g. "买入席位 <name> 净… 买… 卖…". Missing names
        // show as "--".
        val title = buildString {
            append(prefix)
            append(" ")
            append(item.operateDeptName.ifBlank { "--" })
            append(" 净").append(UiFormatters.formatMoney(item.net))
            append(" 买").append(UiFormatters.formatMoney(item.buy))
            append(" 卖").append(UiFormatters.formatMoney(item.sell))
        }
        // Multi-line text stored on the action. Every field falls back to "--" or goes through the
        // shared formatters.
        val detail = buildString {
            append("交易日期：").append(DateDisplayFormatter.formatDate(item.tradeDate))
            append("\n营业部代码：").append(item.operateDeptCode.ifBlank { "--" })
            append("\n营业部名称：").append(item.operateDeptName.ifBlank { "--" })
            append("\n上榜原因：").append(item.explanation.ifBlank { "--" })
            append("\n买入额：").append(UiFormatters.formatMoney(item.buy))
            append("\n卖出额：").append(UiFormatters.formatMoney(item.sell))
            append("\n净额：").append(UiFormatters.formatMoney(item.net))
            append("\n买入占前五比：").append(UiFormatters.formatPercentMaybe(item.totalBuyRatioTop))
            append("\n卖出占前五比：").append(UiFormatters.formatPercentMaybe(item.totalSellRatioTop))
            append("\n3日上涨概率：").append(UiFormatters.formatPercentMaybe(item.riseProbability3d))
            append("\n近3日相关上榜次数：").append(item.totalBuyerSalesTimes3d.ifBlank { "--" })
        }
        // The action title holds the raw department name, which the click handler passes on.
        rows.add(
            title to RowAction(
                type = "department",
                code = item.operateDeptCode,
                title = item.operateDeptName,
                detail = detail
            )
        )
    }

    /**
     * History rows are "detail" actions. Their fixed title becomes the heading of the opened
     * detail screen, and the multi-line text becomes its body.
     */
    private fun addHistoryRow(
        rows: MutableList<Pair<String, RowAction>>,
        item: com.talnotec.quotes.data.EastmoneyLhbStockHistoryItem
    ) {
        val title = buildString {
            append(DateDisplayFormatter.formatDate(item.tradeDate))
            append(" ")
            append(item.explanation.ifBlank { "--" })
            append(" 涨跌").append(formatSignedPercent(item.changeRate))
            append(" 成交额").append(UiFormatters.formatMoney(item.accumAmount))
        }
        val detail = buildString {
            append("交易日期：").append(DateDisplayFormatter.formatDate(item.tradeDate))
            append("\n上榜原因：").append(item.explanation.ifBlank { "--" })
            append("\n收盘价：").append(item.closePrice.ifBlank { "--" })
            append("\n涨跌幅：").append(formatSignedPercent(item.changeRate))
            append("\n成交额：").append(UiFormatters.formatMoney(item.accumAmount))
        }
        rows.add(
            title to RowAction(
                type = "detail",
                title = "历史上榜记录",
                detail = detail
            )
        )
    }

    /**
     * Same pattern as history rows, but with institution buy and sell figures and the fixed title
     * "机构历史成交".
     */
    private fun addInstitutionTradeRow(
        rows: MutableList<Pair<String, RowAction>>,
        item: com.talnotec.quotes.data.EastmoneyLhbInstitutionTradeItem
    ) {
        val title = buildString {
            append(DateDisplayFormatter.formatDate(item.tradeDate))
            append(" ")
            append(item.explanation.ifBlank { "--" })
            append(" 机构净买").append(UiFormatters.formatMoney(item.netBuyAmount))
            append(" 占比").append(UiFormatters.formatPercentMaybe(item.ratio))
        }
        val detail = buildString {
            append("交易日期：").append(DateDisplayFormatter.formatDate(item.tradeDate))
            append("\n上榜原因：").append(item.explanation.ifBlank { "--" })
            append("\n买入席位数：").append(item.buyTimes.ifBlank { "--" })
            append("\n卖出席位数：").append(item.sellTimes.ifBlank { "--" })
            append("\n机构买入额：").append(UiFormatters.formatMoney(item.buyAmount))
            append("\n机构卖出额：").append(UiFormatters.formatMoney(item.sellAmount))
            append("\n机构净买额：").append(UiFormatters.formatMoney(item.netBuyAmount))
            append("\n净买额占比：").append(UiFormatters.formatPercentMaybe(item.ratio))
            append("\n换手率：").append(UiFormatters.formatPercentMaybe(item.turnoverRate))
        }
        rows.add(
            title to RowAction(
                type = "detail",
                title = "机构历史成交",
                detail = detail
            )
        )
    }

    /**
     * Maps the cycle codes to period labels, comparing after trim, so " 02 " gives "近3月". An
     * unrecognised value is returned as given, untrimmed, and a blank value gives "--".
     */
    private fun cycleLabel(raw: String): String {
        return when (raw.trim()) {
            "01" -> "近1月"
            "02" -> "近3月"
            "03" -> "近6月"
            "04" -> "近1年"
            else -> raw.ifBlank { "--" }
        }
    }

    /**
     * Adds a sign only to non-negative values: "3.5" gives "+3.5%", "0" gives "+0%", "-1.2" stays
     * "-1.2%", and blank gives "--". The number is taken to be in percent units already and is not
     * scaled.
     */
    private fun formatSignedPercent(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return "--"
        return if (value.startsWith("-")) "$value%" else "+$value%"
    }
}
