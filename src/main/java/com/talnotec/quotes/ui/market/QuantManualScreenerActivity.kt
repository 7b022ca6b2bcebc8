/*
 * Builds a form-driven stock screener that the user can only reach with VIP access. It sends the
 * form's filters to the server and lists the returned stocks, and tapping a stock opens its detail
 * screen. Filter sets can be saved, loaded, applied and deleted as named server-side templates.
 * The form's views are the single source of state: buildRequest reads them both for screening and
 * for saving, and applyTemplate writes them back. Network calls run on plain background threads
 * and post results to the UI thread, where an expired-login error forces re-login instead of
 * showing the usual message.
 */
package com.talnotec.quotes.ui.market

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.QuantManualScreenItem
import com.talnotec.quotes.data.QuantManualScreenRequest
import com.talnotec.quotes.data.QuantManualTemplate
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.SessionNavigator
import com.talnotec.quotes.ui.profile.VipAccess

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Screen that runs a manual screener against the server using filters collected from form views.
 * Each spinner label must match the strings used in buildRequest and the label helpers, because
 * values are matched as exact text in both directions.
 */
class QuantManualScreenerActivity : AppCompatActivity() {
    private lateinit var poolSpinner: Spinner
    private lateinit var sortSpinner: Spinner
    private lateinit var sortOrderSpinner: Spinner
    private lateinit var limitInput: EditText
    private lateinit var priceMinInput: EditText
    private lateinit var priceMaxInput: EditText
    private lateinit var changePctMinInput: EditText
    private lateinit var changePctMaxInput: EditText
    private lateinit var turnoverRateMinInput: EditText
    private lateinit var turnoverRateMaxInput: EditText
    private lateinit var amountMinInput: EditText
    private lateinit var amountMaxInput: EditText
    private lateinit var floatMarketValueMinInput: EditText
    private lateinit var floatMarketValueMaxInput: EditText
    private lateinit var totalMarketValueMinInput: EditText
    private lateinit var totalMarketValueMaxInput: EditText
    private lateinit var boardCountMinInput: EditText
    private lateinit var boardCountMaxInput: EditText
    private lateinit var excludeStSwitch: SwitchCompat
    private lateinit var excludeRiskSwitch: SwitchCompat
    private lateinit var excludeGemSwitch: SwitchCompat
    private lateinit var priceAboveMa5Switch: SwitchCompat
    private lateinit var priceAboveMa10Switch: SwitchCompat
    private lateinit var priceAboveMa20Switch: SwitchCompat
    private lateinit var ma5AboveMa10Switch: SwitchCompat
    private lateinit var ma10AboveMa20Switch: SwitchCompat
    private lateinit var macdPositiveSwitch: SwitchCompat
    private lateinit var macdNonNegativeSwitch: SwitchCompat
    private lateinit var kdjJMaxInput: EditText

    private lateinit var templateContainer: LinearLayout
    private lateinit var templateStatusText: TextView
    private lateinit var resultSummary: TextView
    private lateinit var adapter: SimpleRowAdapter

    /**
     * Name of the template last applied or saved; empty means no template is loaded, which makes
     * saveTemplate open the create dialog instead of overwriting.
     */
    private var currentTemplateName: String = ""
    private var currentTemplateDescription: String = ""
    /**
     * Results of the last successful run, kept index-aligned with the adapter rows so a row click
     * can find its stock.
     */
    private var currentItems: List<QuantManualScreenItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The VIP check runs before setContentView; on failure the activity finishes and returns
        // before any lateinit view field is assigned, so no later method may run.
        if (!VipAccess.ensureVip(this, "量化选股")) {
            finish()
            return
        }
        setContentView(R.layout.activity_quant_manual_screener)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        templateContainer = findViewById(R.id.template_container)
        templateStatusText = findViewById(R.id.template_status_text)
        resultSummary = findViewById(R.id.result_summary)
        poolSpinner = findViewById(R.id.pool_spinner)
        sortSpinner = findViewById(R.id.sort_spinner)
        sortOrderSpinner = findViewById(R.id.sort_order_spinner)
        limitInput = findViewById(R.id.limit_input)
        priceMinInput = findViewById(R.id.price_min_input)
        priceMaxInput = findViewById(R.id.price_max_input)
        changePctMinInput = findViewById(R.id.change_pct_min_input)
        changePctMaxInput = findViewById(R.id.change_pct_max_input)
        turnoverRateMinInput = findViewById(R.id.turnover_rate_min_input)
        turnoverRateMaxInput = findViewById(R.id.turnover_rate_max_input)
        amountMinInput = findViewById(R.id.amount_min_input)
        amountMaxInput = findViewById(R.id.amount_max_input)
        floatMarketValueMinInput = findViewById(R.id.float_market_value_min_input)
        floatMarketValueMaxInput = findViewById(R.id.float_market_value_max_input)
        totalMarketValueMinInput = findViewById(R.id.total_market_value_min_input)
        totalMarketValueMaxInput = findViewById(R.id.total_market_value_max_input)
        boardCountMinInput = findViewById(R.id.board_count_min_input)
        boardCountMaxInput = findViewById(R.id.board_count_max_input)
        kdjJMaxInput = findViewById(R.id.kdj_j_max_input)
        excludeStSwitch = findViewById(R.id.exclude_st_switch)
        excludeRiskSwitch = findViewById(R.id.exclude_risk_switch)
        excludeGemSwitch = findViewById(R.id.exclude_gem_switch)
        priceAboveMa5Switch = findViewById(R.id.price_above_ma5_switch)
        priceAboveMa10Switch = findViewById(R.id.price_above_ma10_switch)
        priceAboveMa20Switch = findViewById(R.id.price_above_ma20_switch)
        ma5AboveMa10Switch = findViewById(R.id.ma5_above_ma10_switch)
        ma10AboveMa20Switch = findViewById(R.id.ma10_above_ma20_switch)
        macdPositiveSwitch = findViewById(R.id.macd_positive_switch)
        macdNonNegativeSwitch = findViewById(R.id.macd_non_negative_switch)

        // These label lists must keep the exact texts that poolLabel, sortByLabel and
        // sortOrderLabel return, or applyTemplate cannot select them.
        poolSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("全部", "涨停池", "炸板池", "跌停池", "次新池"),
        )
        sortSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("按涨幅", "按换手", "按成交额", "按连板", "按价格"),
        )
        sortOrderSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("从高到低", "从低到高"),
        )

        // Default form values used until a template is applied; blank fields parse to null in
        // buildRequest, so no bound is sent for them.
        limitInput.setText("20")
        priceMinInput.setText("5")
        priceMaxInput.setText("120")
        changePctMinInput.setText("6")
        changePctMaxInput.setText("20")
        turnoverRateMinInput.setText("3")
        turnoverRateMaxInput.setText("20")
        amountMinInput.setText("200000000")
        amountMaxInput.setText("")
        floatMarketValueMinInput.setText("")
        floatMarketValueMaxInput.setText("5000000000")
        totalMarketValueMinInput.setText("")
        totalMarketValueMaxInput.setText("")
        boardCountMinInput.setText("")
        boardCountMaxInput.setText("")
        kdjJMaxInput.setText("")
        excludeStSwitch.isChecked = true
        excludeRiskSwitch.isChecked = true
        excludeGemSwitch.isChecked = false
        priceAboveMa5Switch.isChecked = false
        priceAboveMa10Switch.isChecked = false
        priceAboveMa20Switch.isChecked = true
        ma5AboveMa10Switch.isChecked = false
        ma10AboveMa20Switch.isChecked = false
        macdPositiveSwitch.isChecked = false
        macdNonNegativeSwitch.isChecked = false

        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.isNestedScrollingEnabled = false
        // Starts with a placeholder row while currentItems is empty; clicking it finds no item
        // through getOrNull and does nothing.
        adapter = SimpleRowAdapter(
            mutableListOf(ListRow("等待运行", "设置条件后点击运行选股")),
            onItemClick = { index, _ ->
                val item = currentItems.getOrNull(index) ?: return@SimpleRowAdapter
                openStockDetail(item.symbol, item.name)
            },
        )
        recycler.adapter = adapter

        findViewById<MaterialButton>(R.id.run_button).setOnClickListener { runScreener() }
        findViewById<MaterialButton>(R.id.save_template_button).setOnClickListener { saveTemplate() }
        // Templates load asynchronously after the form is set up, so the defaults stay in place
        // until the user taps a template.
        loadTemplates()
    }

    /**
     * Fetches the user's templates in the background and renders them as buttons. Without a login
     * token it returns silently, leaving the container as laid out. It is also called after save
     * and delete to refresh the list.
     */
    private fun loadTemplates() {
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            return
        }
        Thread {
            try {
                val templates = ApiClient.fetchQuantScreenerTemplates(this, token)
                runOnUiThread { renderTemplates(templates) }
            } catch (e: Exception) {
                runOnUiThread {
                    // handleAuthExpired has already sent the user to re-login when it returns
                    // true, so the failure toast is skipped.
                    if (handleAuthExpired(e)) return@runOnUiThread
                    Toast.makeText(this, "模板加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Rebuilds the template buttons from scratch; removeAllViews keeps repeated loads from
     * stacking duplicates. An empty list shows one hint text instead.
     */
    private fun renderTemplates(templates: List<QuantManualTemplate>) {
        templateContainer.removeAllViews()
        if (templates.isEmpty()) {
            val empty = TextView(this).apply {
                text = "暂无模板，当前使用页面默认条件"
                setTextColor(getColor(R.color.colorTextSecondary))
                textSize = 12f
            }
            templateContainer.addView(empty)
            return
        }
        templates.forEach { template ->
            val button = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = displayTemplateName(template)
                isAllCaps = false
                // A tap fills the form from the template; a long press asks to delete it, and
                // returning true marks the long press as consumed.
                setOnClickListener { applyTemplate(template) }
                setOnLongClickListener {
                    confirmDeleteTemplate(template)
                    true
                }
            }
            templateContainer.addView(button)
        }
    }

    /**
     * Writes a template's filters back into every form control. A null number clears its field, a
     * null limit becomes 20, and a null switch falls back to true for the ST and risk-warning
     * exclusions and to false for all others. This means a null MA20 requirement unchecks that
     * switch even though the form starts with it checked. Spinners change only when the mapped
     * label exists in their adapter.
     */
    private fun applyTemplate(template: QuantManualTemplate) {
        val filters = template.filters
        selectSpinnerValue(poolSpinner, poolLabel(filters.poolType))
        selectSpinnerValue(sortSpinner, sortByLabel(filters.sortBy))
        selectSpinnerValue(sortOrderSpinner, sortOrderLabel(filters.sortOrder))
        limitInput.setText((filters.limit ?: 20).toString())
        // stripNumber drops trailing zeros so stored doubles read like typed input, e.g. 5.0 shows
        // as "5".
        priceMinInput.setText(filters.priceMin?.let(::stripNumber).orEmpty())
        priceMaxInput.setText(filters.priceMax?.let(::stripNumber).orEmpty())
        changePctMinInput.setText(filters.changePctMin?.let(::stripNumber).orEmpty())
        changePctMaxInput.setText(filters.changePctMax?.let(::stripNumber).orEmpty())
        turnoverRateMinInput.setText(filters.turnoverRateMin?.let(::stripNumber).orEmpty())
        turnoverRateMaxInput.setText(filters.turnoverRateMax?.let(::stripNumber).orEmpty())
        amountMinInput.setText(filters.amountMin?.let(::stripNumber).orEmpty())
        amountMaxInput.setText(filters.amountMax?.let(::stripNumber).orEmpty())
        floatMarketValueMinInput.setText(filters.floatMarketValueMin?.let(::stripNumber).orEmpty())
        floatMarketValueMaxInput.setText(filters.floatMarketValueMax?.let(::stripNumber).orEmpty())
        totalMarketValueMinInput.setText(filters.totalMarketValueMin?.let(::stripNumber).orEmpty())
        totalMarketValueMaxInput.setText(filters.totalMarketValueMax?.let(::stripNumber).orEmpty())
        boardCountMinInput.setText(filters.boardCountMin?.toString().orEmpty())
        boardCountMaxInput.setText(filters.boardCountMax?.toString().orEmpty())
        kdjJMaxInput.setText(filters.kdjJMax?.let(::stripNumber).orEmpty())
        excludeStSwitch.isChecked = filters.excludeSt ?: true
        excludeRiskSwitch.isChecked = filters.excludeRiskWarning ?: true
        excludeGemSwitch.isChecked = filters.excludeGem ?: false
        priceAboveMa5Switch.isChecked = filters.requirePriceAboveMa5 ?: false
        priceAboveMa10Switch.isChecked = filters.requirePriceAboveMa10 ?: false
        priceAboveMa20Switch.isChecked = filters.requirePriceAboveMa20 ?: false
        ma5AboveMa10Switch.isChecked = filters.requireMa5AboveMa10 ?: false
        ma10AboveMa20Switch.isChecked = filters.requireMa10AboveMa20 ?: false
        macdPositiveSwitch.isChecked = filters.requireMacdPositive ?: false
        macdNonNegativeSwitch.isChecked = filters.requireMacdNonNegative ?: false
        // Remembering the template makes a later save overwrite it under the same name and
        // description.
        currentTemplateName = template.name
        currentTemplateDescription = template.description
        templateStatusText.text = "当前模板：${displayTemplateName(template)}"
        Toast.makeText(this, "已套用模板 ${template.name}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Without a token the screen closes, because screening requires a login. Otherwise it shows a
     * running message, sends the request on a background thread and renders the result or an error
     * on the UI thread.
     */
    private fun runScreener() {
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "请先登录后再使用量化选股", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        resultSummary.text = "正在运行选股..."
        // The request reads the form's views, so it is built here on the UI thread.
        val request = buildRequest()
        Thread {
            try {
                val items = ApiClient.runQuantScreener(this, token, request)
                runOnUiThread { renderResult(items) }
            } catch (e: Exception) {
                runOnUiThread {
                    if (handleAuthExpired(e)) return@runOnUiThread
                    resultSummary.text = "运行失败"
                    Toast.makeText(this, "手动选股失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Turns the current form state into a request. Spinner labels map to server codes, and an
     * unmatched label means no pool, sort by change percent, or descending order. Each text field
     * is trimmed and parsed; blank or unparsable text becomes null, which sends no bound. The
     * limit falls back to 20, so both "" and "abc" give 20. Parsed values pass through without
     * range checks, and offset is always 0.
     */
    private fun buildRequest(): QuantManualScreenRequest {
        val poolType = when (poolSpinner.selectedItem?.toString().orEmpty()) {
            "涨停池" -> "zt"
            "炸板池" -> "zb"
            "跌停池" -> "dt"
            "次新池" -> "cx"
            else -> null
        }
        val sortBy = when (sortSpinner.selectedItem?.toString().orEmpty()) {
            "按换手" -> "turnover_rate"
            "按成交额" -> "amount"
            "按连板" -> "board_count"
            "按价格" -> "price"
            else -> "change_pct"
        }
        val sortOrder = if (sortOrderSpinner.selectedItem?.toString().orEmpty() == "从低到高") "asc" else "desc"
        val limit = limitInput.text.toString().trim().toIntOrNull() ?: 20
        return QuantManualScreenRequest(
            poolType = poolType,
            excludeSt = excludeStSwitch.isChecked,
            excludeRiskWarning = excludeRiskSwitch.isChecked,
            excludeGem = excludeGemSwitch.isChecked,
            priceMin = priceMinInput.text.toString().trim().toDoubleOrNull(),
            priceMax = priceMaxInput.text.toString().trim().toDoubleOrNull(),
            changePctMin = changePctMinInput.text.toString().trim().toDoubleOrNull(),
            changePctMax = changePctMaxInput.text.toString().trim().toDoubleOrNull(),
            turnoverRateMin = turnoverRateMinInput.text.toString().trim().toDoubleOrNull(),
            turnoverRateMax = turnoverRateMaxInput.text.toString().trim().toDoubleOrNull(),
            amountMin = amountMinInput.text.toString().trim().toDoubleOrNull(),
            amountMax = amountMaxInput.text.toString().trim().toDoubleOrNull(),
            floatMarketValueMin = floatMarketValueMinInput.text.toString().trim().toDoubleOrNull(),
            floatMarketValueMax = floatMarketValueMaxInput.text.toString().trim().toDoubleOrNull(),
            totalMarketValueMin = totalMarketValueMinInput.text.toString().trim().toDoubleOrNull(),
            totalMarketValueMax = totalMarketValueMaxInput.text.toString().trim().toDoubleOrNull(),
            boardCountMin = boardCountMinInput.text.toString().trim().toIntOrNull(),
            boardCountMax = boardCountMaxInput.text.toString().trim().toIntOrNull(),
            kdjJMax = kdjJMaxInput.text.toString().trim().toDoubleOrNull(),
            requirePriceAboveMa5 = priceAboveMa5Switch.isChecked,
            requirePriceAboveMa10 = priceAboveMa10Switch.isChecked,
            requirePriceAboveMa20 = priceAboveMa20Switch.isChecked,
            requireMa5AboveMa10 = ma5AboveMa10Switch.isChecked,
            requireMa10AboveMa20 = ma10AboveMa20Switch.isChecked,
            requireMacdPositive = macdPositiveSwitch.isChecked,
            requireMacdNonNegative = macdNonNegativeSwitch.isChecked,
            sortBy = sortBy,
            sortOrder = sortOrder,
            limit = limit,
            offset = 0,
        )
    }

    /**
     * Saving overwrites the currently loaded template when there is one; only with no loaded
     * template does the user get asked for a new name.
     */
    private fun saveTemplate() {
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "请先登录后再保存模板", Toast.LENGTH_LONG).show()
            return
        }
        if (currentTemplateName.isNotBlank()) {
            saveTemplateInternal(token, currentTemplateName, currentTemplateDescription)
            return
        }
        showCreateTemplateDialog(token)
    }

    /**
     * Collects a name and description for a new template in a dialog. A blank name after trimming
     * shows a toast and saves nothing; the dialog still closes because the positive button
     * dismisses it.
     */
    private fun showCreateTemplateDialog(token: String) {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is in pixels, not dp.
            setPadding(48, 24, 48, 0)
        }
        val nameInput = EditText(this).apply {
            hint = "模板名称"
        }
        val descInput = EditText(this).apply {
            hint = "模板说明"
        }
        content.addView(nameInput)
        content.addView(descInput)
        AlertDialog.Builder(this)
            .setTitle("新建模板")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val name = nameInput.text.toString().trim()
                val description = descInput.text.toString().trim()
                if (name.isBlank()) {
                    Toast.makeText(this, "模板名称不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                saveTemplateInternal(token, name, description)
            }
            .show()
    }

    /**
     * Snapshots the form into a request on the UI thread before the background save, so edits made
     * while the save runs are not included. On success it records the name as the loaded template
     * and reloads the list so a new template shows up.
     */
    private fun saveTemplateInternal(token: String, name: String, description: String) {
        val filters = buildRequest()
        Thread {
            try {
                ApiClient.saveQuantScreenerTemplate(this, token, name, description, filters)
                runOnUiThread {
                    currentTemplateName = name
                    currentTemplateDescription = description
                    // The temporary template exists only so displayTemplateName can map a known
                    // name to its label; the empty strings fill fields that the display code never
                    // reads.
                    templateStatusText.text = "当前模板：${displayTemplateName(QuantManualTemplate(name, description, filters, "", ""))}"
                    Toast.makeText(this, "模板已保存", Toast.LENGTH_SHORT).show()
                    loadTemplates()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (handleAuthExpired(e)) return@runOnUiThread
                    Toast.makeText(this, "保存模板失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Asks for confirmation before deleting; the dialog shows the display name, but deleteTemplate
     * sends the raw name.
     */
    private fun confirmDeleteTemplate(template: QuantManualTemplate) {
        AlertDialog.Builder(this)
            .setTitle("删除模板")
            .setMessage("删除“${displayTemplateName(template)}”？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteTemplate(template)
            }
            .show()
    }

    /**
     * Deletes by the template's raw name. If the deleted template was the loaded one, the loaded
     * name and description are cleared, so the next save opens the create dialog instead of
     * recreating it. The list reloads afterwards.
     */
    private fun deleteTemplate(template: QuantManualTemplate) {
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "请先登录后再删除模板", Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            try {
                ApiClient.deleteQuantScreenerTemplate(this, token, template.name)
                runOnUiThread {
                    if (currentTemplateName == template.name) {
                        currentTemplateName = ""
                        currentTemplateDescription = ""
                        templateStatusText.text = "当前未加载模板"
                    }
                    Toast.makeText(this, "模板已删除", Toast.LENGTH_SHORT).show()
                    loadTemplates()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (handleAuthExpired(e)) return@runOnUiThread
                    Toast.makeText(this, "删除失败，默认模板不能删", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Stores the items before updating the adapter so row indices stay aligned with currentItems.
     * An empty result shows one placeholder row, which is safe to click because currentItems is
     * then empty.
     */
    private fun renderResult(items: List<QuantManualScreenItem>) {
        currentItems = items
        resultSummary.text = "命中 ${items.size} 只股票"
        if (items.isEmpty()) {
            adapter.update(listOf(ListRow("暂无结果", "当前条件下没有命中股票")))
            return
        }
        adapter.update(
            items.map {
                ListRow(
                    "${it.name} ${it.symbol}",
                    "涨跌 ${formatNumber(it.changePct)}%  换手 ${formatNumber(it.turnoverRate)}%  成交额 ${formatAmount(it.amount)}",
                )
            }
        )
    }

    /**
     * Selects the first adapter entry whose text equals expected; when none matches, the spinner
     * keeps its current selection.
     */
    private fun selectSpinnerValue(spinner: Spinner, expected: String) {
        val adapterValue = spinner.adapter ?: return
        for (index in 0 until adapterValue.count) {
            if (adapterValue.getItem(index)?.toString() == expected) {
                spinner.setSelection(index)
                return
            }
        }
    }

    /**
     * Inverse of the pool mapping in buildRequest; null or any unknown code maps to the all-pools
     * label, just as that label maps to null.
     */
    private fun poolLabel(value: String?): String {
        return when (value) {
            "zt" -> "涨停池"
            "zb" -> "炸板池"
            "dt" -> "跌停池"
            "cx" -> "次新池"
            else -> "全部"
        }
    }

    /**
     * Inverse of the sort mapping in buildRequest; any unknown value falls back to the
     * change-percent label, which is also buildRequest's default.
     */
    private fun sortByLabel(value: String?): String {
        return when (value) {
            "turnover_rate" -> "按换手"
            "amount" -> "按成交额"
            "board_count" -> "按连板"
            "price" -> "按价格"
            else -> "按涨幅"
        }
    }

    /**
     * Only "asc" maps to ascending, so null or any other value shows descending, matching
     * buildRequest's default.
     */
    private fun sortOrderLabel(value: String?): String {
        return if (value == "asc") "从低到高" else "从高到低"
    }

    /**
     * The extra keys must match what the detail activity reads.
     */
    private fun openStockDetail(symbol: String, name: String) {
        startActivity(
            Intent(this, QuantStockDetailActivity::class.java).apply {
                putExtra("extra_symbol", symbol)
                putExtra("extra_name", name)
            }
        )
    }

    /**
     * Uses BigDecimal.valueOf, which goes through the shortest decimal text of the double. For
     * example, 2.0E8 becomes 2E+8 after stripping and prints plainly as "200000000". NaN or
     * infinity throws here and falls back to Double.toString.
     */
    private fun stripNumber(value: Double): String {
        return try {
            BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        } catch (_: Exception) {
            value.toString()
        }
    }

    /**
     * Rounds to two decimals half-up and drops trailing zeros: 6.456 becomes "6.46", 10.0 becomes
     * "10". The BigDecimal(double) constructor uses the exact binary value, and NaN or infinity
     * throws and falls back to toString. Null shows "--".
     */
    private fun formatNumber(value: Double?): String {
        if (value == null) return "--"
        return try {
            BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        } catch (_: Exception) {
            value.toString()
        }
    }

    /**
     * Values whose absolute size is at least 100,000,000 are shown in that unit with two decimals
     * and trailing zeros dropped: 250,000,000 gives "2.5亿", 300,000,000 gives "3亿" and
     * -150,000,000 gives "-1.5亿". Smaller values are rounded to whole numbers, so 12,345,678.6
     * gives "12345679".
     */
    private fun formatAmount(value: Double?): String {
        if (value == null) return "--"
        return try {
            val amount = BigDecimal(value)
            val hundredMillion = BigDecimal("100000000")
            if (amount.abs() >= hundredMillion) {
                amount.divide(hundredMillion, 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "亿"
            } else {
                amount.setScale(0, RoundingMode.HALF_UP).toPlainString()
            }
        } catch (_: Exception) {
            value.toString()
        }
    }

    /**
     * Known template names map to fixed labels. Any other name is shown trimmed; if it is blank,
     * the trimmed description is used, and if both are blank, a fixed untitled label is shown.
     */
    private fun displayTemplateName(template: QuantManualTemplate): String {
        return when (template.name.trim()) {
            "burst_rebound_core" -> "炸板回封核心"
            "tail_absorb_pm" -> "尾盘承接"
            "new_stock_active" -> "次新活跃"
            "my_fast_scan" -> "快速扫描"
            else -> template.name.trim().ifBlank { template.description.trim().ifBlank { "未命名模板" } }
        }
    }

    /**
     * Returns true only when LoginStore recognises the error message as an expired login, after
     * starting the forced re-login; callers then skip their own error handling.
     */
    private fun handleAuthExpired(error: Throwable): Boolean {
        if (!LoginStore.isAuthExpiredMessage(error.message)) return false
        SessionNavigator.forceReLogin(this)
        return true
    }
}
