/*
 * Lets the user choose which watch-list stocks go into an automatic spoken broadcast queue, pick
 * interval or price-change mode and a seconds value, and then start or stop the monitoring
 * service. On create it restores the selection, mode and interval from WatchMonitorStore and
 * builds the queue from the stored configs plus an optional preselected stock from the intent.
 * Only after that, if the user is logged in with a non-blank token, it fetches the server watch
 * list on a background thread and swaps the queue on the UI thread. watchStocks and selectedCodes
 * are the shared state: the checkboxes are rebuilt from both, and confirmStart hands both to
 * WatchMonitorStore. Codes are normalised everywhere by trimming, upper-casing and cutting at the
 * first dot, so " 600519.sh" becomes "600519".
 */
package com.talnotec.quotes.ui.watchlist

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.TtsVoiceConfigStore
import com.talnotec.quotes.data.WatchMonitorStore
import com.talnotec.quotes.service.WatchMonitorService
import com.talnotec.quotes.util.BackgroundKeepAliveHelper

class AutoBroadcastActivity : AppCompatActivity() {

    /**
     * Intent extra keys a caller can set to preselect one stock, which is added to both the queue
     * and the selection.
     */
    companion object {
        const val EXTRA_STOCK_CODE = "extra_stock_code"
        const val EXTRA_STOCK_NAME = "extra_stock_name"
    }

    private lateinit var heroTitle: TextView
    private lateinit var heroSubtitle: TextView
    private lateinit var queueCount: TextView
    private lateinit var queueContainer: LinearLayout
    private lateinit var intervalInput: EditText
    private lateinit var modeBtn: MaterialButton
    private lateinit var minusBtn: MaterialButton
    private lateinit var plusBtn: MaterialButton
    private lateinit var ttsBtn: MaterialButton
    private lateinit var confirmBtn: MaterialButton
    private lateinit var stopBtn: MaterialButton

    /**
     * Ordered code-to-name pairs shown as checkboxes; codes stay unique because addOrUpdateStock
     * replaces a matching entry instead of appending.
     */
    private val watchStocks = mutableListOf<Pair<String, String>>()
    /**
     * Insertion-ordered and duplicate-free; it can hold codes missing from watchStocks until a
     * successful remote load prunes it.
     */
    private val selectedCodes = linkedSetOf<String>()
    private var preselectCode: String = ""
    private var preselectName: String = ""
    /**
     * Holds only "interval" or "price_change"; it is saved only by confirmStart.
     */
    private var currentMode: String = "interval"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_broadcast)

        preselectCode = intent.getStringExtra(EXTRA_STOCK_CODE).orEmpty().trim().uppercase().substringBefore(".")
        preselectName = intent.getStringExtra(EXTRA_STOCK_NAME).orEmpty().trim().ifBlank { preselectCode }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        heroTitle = findViewById(R.id.hero_title)
        heroSubtitle = findViewById(R.id.hero_subtitle)
        queueCount = findViewById(R.id.queue_count)
        queueContainer = findViewById(R.id.queue_container)
        intervalInput = findViewById(R.id.interval_input)
        modeBtn = findViewById(R.id.mode_btn)
        minusBtn = findViewById(R.id.minus_btn)
        plusBtn = findViewById(R.id.plus_btn)
        ttsBtn = findViewById(R.id.tts_btn)
        confirmBtn = findViewById(R.id.confirm_btn)
        stopBtn = findViewById(R.id.stop_btn)

        toolbar.setNavigationOnClickListener { finish() }
        heroTitle.text = "循环播报自选股"

        // Order matters: initSettingsFromStore sets currentMode before updateStatusSummary reads
        // it, and fills selectedCodes before seedQueueFromLocal renders the checked state.
        initSettingsFromStore()
        updateStatusSummary()
        seedQueueFromLocal()

        modeBtn.setOnClickListener { showModeDialog() }
        minusBtn.setOnClickListener { adjust(-1) }
        plusBtn.setOnClickListener { adjust(1) }
        ttsBtn.setOnClickListener { openTtsVoiceSettings() }
        confirmBtn.setOnClickListener { confirmStart() }
        stopBtn.setOnClickListener { stopBroadcast() }

        loadWatchStocksAndRender()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the subtitle so a voice chosen in TtsVoiceSettingsActivity shows on return.
        updateStatusSummary()
    }

    /**
     * Only configs flagged selected feed the selection. Interval and mode come from the first
     * selected config, else from the first config of any kind, else default to 10 and "interval";
     * any mode other than "price_change" (case-insensitive) becomes "interval".
     */
    private fun initSettingsFromStore() {
        val selectedConfigs = WatchMonitorStore.loadAutoConfigs(this)
            .filter { it.selected }
        val activeCodes = selectedConfigs
            .map { it.stockCode.trim().uppercase().substringBefore(".") }
        selectedCodes.clear()
        selectedCodes.addAll(activeCodes)
        if (preselectCode.isNotBlank()) selectedCodes.add(preselectCode)
        val seed = selectedConfigs.firstOrNull()
            ?: WatchMonitorStore.loadAutoConfigs(this).firstOrNull()
        if (seed != null) {
            intervalInput.setText(seed.intervalSec.toString())
            currentMode = if (seed.mode.equals("price_change", true)) "price_change" else "interval"
        } else {
            intervalInput.setText("10")
            currentMode = "interval"
        }
        updateQueueCount()
    }

    /**
     * Builds the offline queue from every stored config, selected or not, so it is shown before or
     * without the network load.
     */
    private fun seedQueueFromLocal() {
        watchStocks.clear()
        val autoConfigs = WatchMonitorStore.loadAutoConfigs(this)
        autoConfigs.forEach { cfg -> addOrUpdateStock(cfg.stockCode, cfg.stockName) }
        if (preselectCode.isNotBlank()) {
            addOrUpdateStock(preselectCode, preselectName)
        }
        renderQueueCheckboxes()
    }

    private fun loadWatchStocksAndRender() {
        // Both early returns keep the locally seeded queue that is already rendered.
        if (!LoginStore.isLoggedIn(this)) {
            Toast.makeText(this, "当前未登录，已显示本地播报队列", Toast.LENGTH_SHORT).show()
            return
        }
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "登录状态异常，已显示本地播报队列", Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            try {
                // Asks first for all items with no category; only if that is empty does it fetch
                // each category's items and concatenate them.
                val loaded = ApiClient.fetchWatchItemsV1(token = token, categoryId = null).ifEmpty {
                    val categories = ApiClient.fetchWatchCategoriesV1(token)
                    val all = mutableListOf<ApiClient.WatchItemResult>()
                    categories.forEach { cat ->
                        all.addAll(ApiClient.fetchWatchItemsV1(token = token, categoryId = cat.id))
                    }
                    all
                }
                val mapped = loaded.mapNotNull { item ->
                    val code = item.stockCode.trim().uppercase().substringBefore(".")
                    if (code.isBlank()) null else code to (item.stockName.ifBlank { code })
                }
                // distinctBy keeps the first occurrence of each code, so the earliest name wins.
                val deduped = mapped.distinctBy { it.first }
                runOnUiThread {
                    watchStocks.clear()
                    deduped.forEach { addOrUpdateStock(it.first, it.second) }
                    val codeSet = watchStocks.map { it.first }.toSet()
                    // Drops selections absent from the server list, stored ones included. For
                    // example, stored selection {A, B} with a server list of A and C leaves {A}.
                    // The preselected code is re-added only if the server returns it.
                    selectedCodes.retainAll(codeSet)
                    if (preselectCode.isNotBlank() && codeSet.contains(preselectCode)) {
                        selectedCodes.add(preselectCode)
                    }
                    renderQueueCheckboxes()
                }
            } catch (e: Exception) {
                // On any failure the local queue stays and is redrawn, with the exception message
                // in the toast.
                runOnUiThread {
                    Toast.makeText(this, "拉取自选失败，已使用本地队列：${e.message}", Toast.LENGTH_LONG).show()
                    renderQueueCheckboxes()
                }
            }
        }.start()
    }

    private fun addOrUpdateStock(codeRaw: String, nameRaw: String) {
        val code = codeRaw.trim().uppercase().substringBefore(".")
        if (code.isBlank()) return
        val name = nameRaw.trim().ifBlank { code }
        // Replacing in place keeps the stock's position in the list while updating its name.
        val idx = watchStocks.indexOfFirst { it.first == code }
        if (idx >= 0) {
            watchStocks[idx] = code to name
        } else {
            watchStocks.add(code to name)
        }
    }

    private fun renderQueueCheckboxes() {
        queueContainer.removeAllViews()
        // With no stocks, a hint replaces the checkboxes; the count still updates because
        // selectedCodes may be non-empty.
        if (watchStocks.isEmpty()) {
            val emptyView = TextView(this).apply {
                text = "暂无可选自选股，请先在自选股页面添加"
                setPadding(dp(4), dp(12), dp(4), dp(12))
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@AutoBroadcastActivity, R.color.colorTextSecondary))
            }
            queueContainer.addView(emptyView)
            updateQueueCount()
            return
        }

        watchStocks.forEach { (code, name) ->
            val checkBox = CheckBox(this).apply {
                text = "$name ($code)"
                isChecked = selectedCodes.contains(code)
                buttonTintList = ContextCompat.getColorStateList(this@AutoBroadcastActivity, R.color.watch_category_text_color)
                setTextColor(ContextCompat.getColor(this@AutoBroadcastActivity, R.color.colorOnBackground))
                textSize = 15f
                minHeight = dp(52)
                setPadding(dp(4), dp(10), dp(4), dp(10))
                // Toggling changes selectedCodes directly and only refreshes the count, not the
                // list.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedCodes.add(code) else selectedCodes.remove(code)
                    updateQueueCount()
                }
            }
            queueContainer.addView(checkBox)
        }
        updateQueueCount()
    }

    private fun updateQueueCount() {
        queueCount.text = "已选择 ${selectedCodes.size} 只"
    }

    private fun adjust(delta: Int) {
        // Unparsable text counts as 10, and the result never drops below 1: "abc" plus 1 gives 11,
        // and "1" minus 1 gives 0, which is raised to 1.
        val now = intervalInput.text.toString().trim().toIntOrNull() ?: 10
        intervalInput.setText((now + delta).coerceAtLeast(1).toString())
    }

    private fun confirmStart() {
        val interval = intervalInput.text.toString().trim().toIntOrNull()
        // Rejects blank, non-numeric, zero or negative seconds before anything is saved.
        if (interval == null || interval <= 0) {
            Toast.makeText(this, "请输入正确的秒数", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedCodes.isEmpty()) {
            Toast.makeText(this, "请先勾选至少一只自选股", Toast.LENGTH_SHORT).show()
            return
        }
        // Steps run in order: save the queue with mode and interval, set the running flag, start
        // or refresh the service, show the keep-alive prompt if needed, then close.
        WatchMonitorStore.replaceAutoQueue(
            context = this,
            availableStocks = watchStocks,
            selectedCodes = selectedCodes,
            mode = currentMode,
            intervalSec = interval
        )
        WatchMonitorStore.setAutoBroadcastRunning(this, true)
        WatchMonitorService.startOrRefresh(this)
        BackgroundKeepAliveHelper.maybePrompt(this)
        Toast.makeText(this, "已按勾选队列开启自动播报", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun stopBroadcast() {
        // Only clears the running flag and calls stopIfNoTask; the stored queue and settings are
        // left as they are.
        WatchMonitorStore.setAutoBroadcastRunning(this, false)
        WatchMonitorService.stopIfNoTask(this)
        Toast.makeText(this, "自动播报已停止", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun openTtsVoiceSettings() {
        startActivity(Intent(this, TtsVoiceSettingsActivity::class.java))
    }

    private fun showModeDialog() {
        val options = arrayOf("时间间隔播报", "价格变化播报")
        // Index 0 maps to "interval" and 1 to "price_change"; choosing an item updates the
        // subtitle and closes the dialog.
        val checked = if (currentMode == "price_change") 1 else 0
        AlertDialog.Builder(this)
            .setTitle("播报模式")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                currentMode = if (which == 1) "price_change" else "interval"
                updateStatusSummary()
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateStatusSummary() {
        heroSubtitle.text = "${displayModeText()}  ${TtsVoiceConfigStore.buildSelectedSummary(this)}"
    }

    private fun displayModeText(): String = if (currentMode == "price_change") "价格变化播报" else "时间间隔播报"

    /**
     * Converts dp to pixels and truncates, for example 52 dp at density 2.75 gives 143 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
