/*
 * Lets the user set an upper and/or lower target price for one stock, shows that stock's recent
 * target-hit records, and hands monitoring to WatchMonitorService. onCreate normalizes the stock
 * code from the intent, pre-fills the inputs from any saved config, renders the records and wires
 * the buttons. Only confirm() writes a config and starts or refreshes the service. The add button
 * just validates. Clearing removes the stored config and then lets the service decide whether it
 * still has anything to watch.
 */
package com.talnotec.quotes.ui.watchlist

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.WatchMonitorStore
import com.talnotec.quotes.service.WatchMonitorService
import com.talnotec.quotes.util.BackgroundKeepAliveHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlertMonitorActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_STOCK_CODE = "extra_stock_code"
        const val EXTRA_STOCK_NAME = "extra_stock_name"
    }

    private lateinit var stockTitle: TextView
    private lateinit var upInput: EditText
    private lateinit var downInput: EditText
    private lateinit var addBtn: MaterialButton
    private lateinit var clearBtn: MaterialButton
    private lateinit var clearRecordBtn: MaterialButton
    private lateinit var confirmBtn: MaterialButton
    private lateinit var recordsView: TextView

    private var stockCode: String = ""
    private var stockName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_monitor)
        // Trimmed, uppercased with Locale.ROOT so casing does not depend on the device locale,
        // then cut at the first dot: " 600519.sh " becomes "600519".
        stockCode = intent.getStringExtra(EXTRA_STOCK_CODE).orEmpty().trim().uppercase(Locale.ROOT).substringBefore(".")
        stockName = intent.getStringExtra(EXTRA_STOCK_NAME).orEmpty().trim()
        // The name falls back to the code, so the title always shows some name.
        if (stockName.isBlank()) {
            stockName = stockCode
        }
        // This check runs after normalization, so an extra such as ".SH" also counts as missing.
        // The return skips view binding because the activity is already finishing.
        if (stockCode.isBlank()) {
            Toast.makeText(this, "缺少股票代码", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        stockTitle = findViewById(R.id.stock_title)
        upInput = findViewById(R.id.up_input)
        downInput = findViewById(R.id.down_input)
        addBtn = findViewById(R.id.add_btn)
        clearBtn = findViewById(R.id.clear_btn)
        clearRecordBtn = findViewById(R.id.clear_record_btn)
        confirmBtn = findViewById(R.id.confirm_btn)
        recordsView = findViewById(R.id.records_text)

        toolbar.setNavigationOnClickListener { finish() }
        stockTitle.text = "$stockName（$stockCode）"

        // A null result means nothing is saved and the inputs stay empty. A null target is written
        // as "" rather than the text "null".
        val saved = WatchMonitorStore.loadAlertConfig(this, stockCode)
        if (saved != null) {
            upInput.setText(if (saved.upTarget == null) "" else saved.upTarget.toString())
            downInput.setText(if (saved.downTarget == null) "" else saved.downTarget.toString())
        }
        renderRecords()

        addBtn.setOnClickListener {
            // This only checks the inputs. Nothing is stored until confirm is pressed.
            if (!validateAtLeastOne()) return@setOnClickListener
            Toast.makeText(this, "预警条件已添加，点击确认后生效", Toast.LENGTH_SHORT).show()
        }
        clearBtn.setOnClickListener {
            upInput.setText("")
            downInput.setText("")
            // Removing the config before calling stopIfNoTask means this stock's config is already
            // gone when that call runs.
            WatchMonitorStore.clearAlertConfig(this, stockCode)
            // 清空预警后，如果没有任何待监控任务则自动停止服务
            WatchMonitorService.stopIfNoTask(this)
            Toast.makeText(this, "已清空当前股票预警", Toast.LENGTH_SHORT).show()
        }
        clearRecordBtn.setOnClickListener {
            WatchMonitorStore.clearAlertHitRecords(this, stockCode)
            // Re-rendering after the clear switches the view to the empty-state text.
            renderRecords()
            Toast.makeText(this, "已清除达标记录", Toast.LENGTH_SHORT).show()
        }

        confirmBtn.setOnClickListener { confirm() }
    }

    /**
     * A field counts as filled only if its trimmed text parses as a Double. Empty, "abc" or "1,5"
     * all count as null, while zero and negative values pass.
     */
    private fun validateAtLeastOne(): Boolean {
        val up = upInput.text.toString().trim().toDoubleOrNull()
        val down = downInput.text.toString().trim().toDoubleOrNull()
        if (up == null && down == null) {
            Toast.makeText(this, "请至少填写一个目标价格", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Repeats the at-least-one check and saves each unparsable field as a null target. For
     * example, up "12.5" with down empty saves up=12.5 and down=null. It then starts or refreshes
     * the service, may prompt about background running, and closes the screen.
     */
    private fun confirm() {
        val up = upInput.text.toString().trim().toDoubleOrNull()
        val down = downInput.text.toString().trim().toDoubleOrNull()
        if (up == null && down == null) {
            Toast.makeText(this, "请至少填写一个目标价格", Toast.LENGTH_SHORT).show()
            return
        }
        WatchMonitorStore.saveAlertConfig(
            this,
            WatchMonitorStore.PriceAlertConfig(
                stockCode,
                stockName,
                up,
                down,
                true,
                false,
                false
            )
        )
        // 启动或刷新监控服务
        WatchMonitorService.startOrRefresh(this)
        // 引导开启常驻后台
        BackgroundKeepAliveHelper.maybePrompt(this)
        Toast.makeText(this, "预警监控已开启", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun renderRecords() {
        // Shows at most the first 20 records, in the order the store returns them.
        val records = WatchMonitorStore.loadAlertHitRecords(this, stockCode).take(20)
        if (records.isEmpty()) {
            recordsView.text = "暂无达标记录"
            return
        }
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        recordsView.text = records.joinToString("\n") {
            // Any triggerType other than "up" is labelled as a drop.
            val label = if (it.triggerType == "up") "上涨到" else "下跌到"
            "${fmt.format(Date(it.hitTimeMs))}  $label${it.targetPrice}  触发价${it.hitPrice}"
        }
    }
}
