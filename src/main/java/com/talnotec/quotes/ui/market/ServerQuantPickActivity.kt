/*
 * Lists server-side quant stock picks for a logged-in VIP user and opens a text detail page for a
 * tapped pick. onCreate checks VIP access, sets up the list with a loading row and calls load.
 * load checks the login and token, then fetches the picks on a background thread. The items field
 * keeps the picks in the same order as the adapter rows, so a click index maps straight back to
 * its pick. buildListRow turns one pick into a two-line row, and openDetail turns it into a full
 * text page.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.ServerQuantPickItem
import com.talnotec.quotes.ui.common.CommonTextActivity
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.SessionNavigator
import com.talnotec.quotes.ui.profile.VipAccess

class ServerQuantPickActivity : AppCompatActivity() {

    /**
     * Filled only on the UI thread after a successful fetch, so its indices match the adapter
     * rows.
     */
    private val items = mutableListOf<ServerQuantPickItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!VipAccess.ensureVip(this, "量化选股")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "量化选股"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null

        // Loading, empty and error rows have no matching item, so getOrNull returns null and the
        // tap does nothing.
        val adapter = SimpleRowAdapter(mutableListOf(ListRow("加载中")), onItemClick = { index, _ ->
            items.getOrNull(index)?.let { openDetail(it) }
        })
        recycler.adapter = adapter
        load(adapter)
    }

    private fun load(adapter: SimpleRowAdapter) {
        // When the user is not logged in, or is logged in with a blank token, no request is made
        // and the user goes to re-login, each case with its own toast.
        if (!LoginStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录后再使用量化选股", Toast.LENGTH_LONG).show()
            SessionNavigator.forceReLogin(this)
            return
        }
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "登录状态异常，请重新登录", Toast.LENGTH_LONG).show()
            SessionNavigator.forceReLogin(this)
            return
        }
        Thread {
            try {
                val payload = ApiClient.fetchServerQuantPicks(this, token)
                runOnUiThread {
                    // Clearing before addAll makes the list hold exactly the latest payload and no
                    // older entries.
                    items.clear()
                    items.addAll(payload.items)
                    adapter.update(
                        if (items.isEmpty()) {
                            listOf(ListRow("暂无量化选股"))
                        } else {
                            items.map { buildListRow(it) }
                        }
                    )
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // An auth-expired error goes to re-login and leaves the loading row as it is.
                    if (LoginStore.isAuthExpiredMessage(e.message)) {
                        SessionNavigator.forceReLogin(this)
                        return@runOnUiThread
                    }
                    adapter.update(listOf(ListRow("加载失败")))
                    Toast.makeText(this, "量化选股加载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Joins the name (or the symbol if the name is blank), the symbol, the tip, and the labelled
     * signal and strength, and drops blank parts. For example, a blank name, symbol "X" and no
     * other fields give "X X".
     */
    private fun buildListRow(item: ServerQuantPickItem): ListRow {
        val primary = listOf(
            item.name.ifBlank { item.symbol },
            item.symbol,
            item.signalTip,
            item.signalText.takeIf { it.isNotBlank() }?.let { "信号:$it" }.orEmpty(),
            item.strength.takeIf { it.isNotBlank() }?.let { "强度:$it" }.orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" ")
        // At most two non-blank reason lines are shown under the price line.
        val secondary = listOf(
            item.priceLine,
            item.reasonLines.map { it.trim() }.filter { it.isNotBlank() }.take(2).joinToString(" ")
        ).filter { it.isNotBlank() }.joinToString("\n")
        return ListRow(primary, secondary)
    }

    /**
     * Unlike the list row, the page lists every reason line untrimmed. Each other field is added
     * as its own labelled line only when it is non-blank.
     */
    private fun openDetail(item: ServerQuantPickItem) {
        val detail = buildString {
            // The fallback is not trimmed, so a blank name leaves a leading space before the
            // symbol.
            append(item.headerLine.ifBlank { "${item.name} ${item.symbol}" })
            if (item.priceLine.isNotBlank()) append("\n").append(item.priceLine)
            if (item.signalTip.isNotBlank()) append("\n信号提示：").append(item.signalTip)
            if (item.signalText.isNotBlank()) append("\n信号：").append(item.signalText)
            if (item.strength.isNotBlank()) append("\n强度：").append(item.strength)
            if (item.market.isNotBlank()) append("\n市场：").append(item.market)
            if (item.updatedAt.isNotBlank()) append("\n更新时间：").append(item.updatedAt)
            if (item.reasonLines.isNotEmpty()) {
                append("\n\n原因：")
                item.reasonLines.forEach { line -> append("\n").append(line) }
            }
        }
        // The title uses the same name-or-symbol fallback as the list row, and the page is handed
        // to CommonTextActivity through its "title" and "content" extras.
        startActivity(
            Intent(this, CommonTextActivity::class.java)
                .putExtra("title", item.name.ifBlank { item.symbol })
                .putExtra("content", detail)
        )
    }
}
