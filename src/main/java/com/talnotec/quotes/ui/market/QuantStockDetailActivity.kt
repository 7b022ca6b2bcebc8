/*
 * Shows the details of one quant-picked stock to a VIP user, using a symbol and name from the
 * launching intent and the stored login token. onCreate checks these, fetches the detail on a
 * background thread and posts it to the UI thread, where render fills four text views. On failure
 * the UI thread first checks for an expired session and forces re-login. Otherwise it shows a
 * mapped error message and closes the screen.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.QuantStockDetail
import com.talnotec.quotes.ui.profile.SessionNavigator
import com.talnotec.quotes.ui.profile.VipAccess

class QuantStockDetailActivity : AppCompatActivity() {

    /**
     * The extra keys are public so that callers can build the launching intent themselves.
     */
    companion object {
        const val EXTRA_SYMBOL = "extra_symbol"
        const val EXTRA_NAME = "extra_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before setContentView, so a non-VIP caller never inflates the layout, and
        // finish plus return stops the rest of onCreate.
        if (!VipAccess.ensureVip(this, "量化选股")) {
            finish()
            return
        }
        setContentView(R.layout.activity_quant_stock_detail)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // A missing extra becomes an empty string and is trimmed, so a symbol of only spaces
        // counts as blank below.
        val symbol = intent.getStringExtra(EXTRA_SYMBOL).orEmpty().trim()
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty().trim()
        toolbar.title = if (name.isBlank()) "量化详情" else name

        val token = LoginStore.getToken(this)
        // Without both values the request cannot be made, so the screen shows a long toast and
        // closes instead of loading.
        if (token.isBlank() || symbol.isBlank()) {
            Toast.makeText(this, "参数缺失，无法打开量化详情", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        Thread {
            try {
                val data = ApiClient.fetchQuantStockDetail(this, token, symbol)
                runOnUiThread { render(data) }
            } catch (e: Exception) {
                runOnUiThread {
                    // For an expired session this skips the toast and finish, and the re-login
                    // navigation takes over.
                    if (handleAuthExpired(e)) return@runOnUiThread
                    Toast.makeText(this, friendlyErrorMessage(e), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.start()
    }

    private fun render(detail: QuantStockDetail) {
        // Trimming drops the leading space when the name is empty: a name of "" and a symbol of
        // "600000" give "600000".
        findViewById<TextView>(R.id.title).text = "${detail.name} ${detail.symbol}".trim()
        // Each blank text field shows "--", and the two flags show as yes/no text.
        findViewById<TextView>(R.id.meta).text = buildString {
            append("板块类型：${detail.boardType.ifBlank { "--" }}")
            append("\n交易所：${detail.exchange.ifBlank { "--" }}")
            append("\n状态：${detail.status.ifBlank { "--" }}")
            append("\nST：${if (detail.isSt) "是" else "否"}")
            append("\n风险警示：${if (detail.isRiskWarning) "是" else "否"}")
        }
        findViewById<TextView>(R.id.snapshot).text =
            detail.latestSnapshotText.ifBlank { "暂无快照数据" }
        findViewById<TextView>(R.id.indicator).text =
            detail.latestIndicatorText.ifBlank { "暂无指标数据" }
    }

    private fun handleAuthExpired(error: Throwable): Boolean {
        if (!LoginStore.isAuthExpiredMessage(error.message)) return false
        SessionNavigator.forceReLogin(this)
        return true
    }

    /**
     * Null or blank messages get a plain retry prompt. The two known upstream texts, "not found"
     * in any case, and "404" all map to one generic unavailable message. Any other message is
     * appended to the failure text.
     */
    private fun friendlyErrorMessage(error: Throwable): String {
        val raw = error.message.orEmpty().trim()
        if (raw.isBlank()) return "量化详情加载失败，请稍后重试"
        return when {
            raw.contains("量化接口调用失败") -> "量化详情暂不可用，请稍后重试"
            raw.contains("智投行情") -> "量化详情暂不可用，请稍后重试"
            raw.contains("not found", ignoreCase = true) || raw.contains("404") ->
                "量化详情暂不可用，请稍后重试"
            else -> "量化详情加载失败：$raw"
        }
    }
}
