/*
 * Shows the locally stored push notifications, excluding strategy updates, as a two-level list:
 * first one row per category with its count, then the notices of the chosen category. The mode,
 * currentCategory and items fields decide what a row index points to and what back does. Every
 * render reloads PushNotificationStore and sorts items with filterByCategory, so any delete just
 * refreshes the current view. Opening a notice sends a read receipt through PrivatePushClient and
 * shows its text in CommonTextActivity.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.data.PrivatePushClient
import com.talnotec.quotes.data.PushNotificationItem
import com.talnotec.quotes.data.PushNotificationStore
import com.talnotec.quotes.ui.common.CommonTextActivity
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.VipAccess
import java.util.Locale

class MessageCenterActivity : AppCompatActivity() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var adapter: SimpleRowAdapter
    /**
     * The list order is also the row order in category mode, so a clicked row index picks its
     * category directly.
     */
    private val categories = listOf(
        Category("system", "系统公告"),
        Category("member", "会员通知"),
        Category("alert", "预警通知")
    )
    /**
     * Holds exactly the rows shown in list mode, in the same order, so a row index is an item
     * index; only renderList refills it, and it may be stale in category mode, where it is not
     * read.
     */
    private val items = mutableListOf<PushNotificationItem>()
    private var mode = ViewMode.CATEGORIES
    private var currentCategory: Category? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed VIP check the activity ends before the adapter is built, which is why
        // onResume tests isInitialized.
        if (!VipAccess.ensureVip(this, "消息中心")) {
            finish()
            return
        }
        setContentView(R.layout.activity_stock_list)
        toolbar = findViewById(R.id.toolbar)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        toolbar.title = "消息中心"
        toolbar.setNavigationOnClickListener { handleBack() }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.itemAnimator = null
        adapter = SimpleRowAdapter(
            rows = mutableListOf(ListRow("加载中")),
            onItemClick = { index, _ ->
                if (mode == ViewMode.CATEGORIES) {
                    categories.getOrNull(index)?.let {
                        currentCategory = it
                        mode = ViewMode.LIST
                        renderList(it)
                    }
                } else {
                    // An empty category shows one placeholder row while items is empty, so a click
                    // at index 0 gets null here and does nothing.
                    items.getOrNull(index)?.let { openDetail(it) }
                }
            },
            onItemLongClick = { index, _ ->
                if (mode == ViewMode.CATEGORIES) {
                    categories.getOrNull(index)?.let { showCategoryActions(it) }
                } else {
                    items.getOrNull(index)?.let { showMessageActions(it) }
                }
            }
        )
        recycler.adapter = adapter
        PrivatePushClient.ensureStarted(this)
        renderCategories()
    }

    override fun onResume() {
        super.onResume()
        if (::adapter.isInitialized) {
            if (mode == ViewMode.CATEGORIES) {
                renderCategories()
            } else {
                // Re-renders from the store on each resume so the counts and rows show changes
                // made while the activity was away.
                renderList(currentCategory ?: categories.first())
            }
        }
    }

    /**
     * Same steps as handleBack: list mode steps back to the categories, otherwise the system back
     * runs.
     */
    override fun onBackPressed() {
        if (mode == ViewMode.LIST) {
            mode = ViewMode.CATEGORIES
            currentCategory = null
            renderCategories()
        } else {
            super.onBackPressed()
        }
    }

    private fun handleBack() {
        if (mode == ViewMode.LIST) {
            mode = ViewMode.CATEGORIES
            currentCategory = null
            renderCategories()
        } else {
            finish()
        }
    }

    /**
     * Counts per category can overlap: a notice with targetMode "user" and bizType "alert" is
     * counted under both member and alert.
     */
    private fun renderCategories() {
        toolbar.title = "消息中心"
        val source = nonStrategyItems()
        adapter.update(categories.map {
            val count = filterByCategory(source, it.key).size
            ListRow("${it.title} ${count}条")
        })
    }

    private fun renderList(category: Category) {
        toolbar.title = category.title
        val filtered = filterByCategory(nonStrategyItems(), category.key)
        items.clear()
        items.addAll(filtered)
        val rows = if (items.isEmpty()) {
            listOf(ListRow("${category.title} 0条", "暂无消息"))
        } else {
            items.map {
                val title = if (it.title.isBlank()) "未命名通知" else it.title
                // Blank parts are dropped, so a notice with no createdAt or sentAt gets only its
                // state text as the subtitle.
                val subtitle = listOf(stateText(it), timeText(it))
                    .filter { item -> item.isNotBlank() }
                    .joinToString(" ")
                ListRow(title, subtitle)
            }
        }
        adapter.update(rows)
    }

    private fun showCategoryActions(category: Category) {
        // The count is taken when the menu opens and only drives the confirmation text and the
        // empty check.
        val count = filterByCategory(nonStrategyItems(), category.key).size
        AlertDialog.Builder(this)
            .setTitle(category.title)
            .setItems(arrayOf("清空该分类", "清空全部本地通知")) { _, which ->
                when (which) {
                    0 -> confirmClearCategory(category, count)
                    1 -> confirmClearAllLocal()
                }
            }
            .show()
    }

    private fun showMessageActions(item: PushNotificationItem) {
        val category = currentCategory ?: categories.first()
        val title = if (item.title.isBlank()) "通知" else item.title
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(arrayOf("删除当前通知", "清空当前分类", "清空全部本地通知")) { _, which ->
                when (which) {
                    0 -> confirmDeleteMessage(item)
                    // Passes the size of the list as last rendered, not a fresh count from the
                    // store.
                    1 -> confirmClearCategory(category, items.size)
                    2 -> confirmClearAllLocal()
                }
            }
            .show()
    }

    private fun confirmDeleteMessage(item: PushNotificationItem) {
        AlertDialog.Builder(this)
            .setTitle("删除通知")
            .setMessage("是否删除当前本地通知？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                val deleted = PushNotificationStore.delete(this, item.noticeId, item.noticeNo)
                if (deleted) Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
                refreshCurrentView()
            }
            .show()
    }

    private fun confirmClearCategory(category: Category, count: Int) {
        // A zero count shows a toast and opens no dialog.
        if (count <= 0) {
            Toast.makeText(this, "当前没有可清空的通知", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("清空${category.title}")
            .setMessage("是否删除该分类下的 ${count} 条本地通知？")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ ->
                val keySet = filterByCategory(nonStrategyItems(), category.key)
                    .map { notificationKey(it) }
                    .toSet()
                val deleted = PushNotificationStore.deleteWhere(this) { item ->
                    keySet.contains(notificationKey(item))
                }
                // The toast shows the number reported by deleteWhere, which can differ from the
                // count in the dialog.
                Toast.makeText(this, "已清空 ${deleted} 条", Toast.LENGTH_SHORT).show()
                refreshCurrentView()
            }
            .show()
    }

    private fun confirmClearAllLocal() {
        // This count does not drop cancelled notices, so it can be larger than the sum of the
        // category counts.
        val count = nonStrategyItems().size
        if (count <= 0) {
            Toast.makeText(this, "当前没有可清空的通知", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("清空全部本地通知")
            .setMessage("是否删除全部 ${count} 条本地通知？这不会影响服务器通知记录。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ ->
                val deleted = PushNotificationStore.deleteWhere(this) { item -> !PushNotificationStore.isStrategyNotification(item) }
                Toast.makeText(this, "已清空 ${deleted} 条", Toast.LENGTH_SHORT).show()
                refreshCurrentView()
            }
            .show()
    }

    /**
     * Keeps the current mode; in list mode it refills items, so row indices match again after a
     * delete.
     */
    private fun refreshCurrentView() {
        if (mode == ViewMode.CATEGORIES) {
            renderCategories()
        } else {
            renderList(currentCategory ?: categories.first())
        }
    }

    /**
     * The prefixes keep a noticeNo and a noticeId with the same text apart: noticeNo "" and
     * noticeId "42" give "id:42".
     */
    private fun notificationKey(item: PushNotificationItem): String {
        return if (item.noticeNo.isNotBlank()) "no:${item.noticeNo}" else "id:${item.noticeId}"
    }

    private fun nonStrategyItems(): List<PushNotificationItem> {
        // The bizType test ignores case, so "STRATEGY_UPDATE" is excluded as well.
        return PushNotificationStore.load(this).filterNot { it.bizType.lowercase(Locale.ROOT) == "strategy_update" }
    }

    // Cancelled notices are hidden; the "system" bucket holds whatever is neither member nor alert.
    private fun filterByCategory(list: List<PushNotificationItem>, key: String): List<PushNotificationItem> {
        return list.filter {
            val title = it.title.lowercase(Locale.ROOT)
            val content = it.content.lowercase(Locale.ROOT)
            val bizType = it.bizType.lowercase(Locale.ROOT)
            val targetMode = it.targetMode.lowercase(Locale.ROOT)
            // A notice is a member notice if its target mode is "user" or "member_type", or if its
            // title or content contains the member keyword; bizType "news", targetMode "all" and
            // no keywords give neither flag, so it lands in the system bucket.
            val member = targetMode == "user" || targetMode == "member_type" || title.contains("会员") || content.contains("会员")
            val alert = bizType == "alert" || title.contains("预警") || content.contains("预警")
            // Both cancel tests ignore case, so such notices appear in no category.
            !it.type.equals("notice_cancel", ignoreCase = true) &&
                !it.status.equals("cancelled", ignoreCase = true) &&
                when (key) {
                    "member" -> member
                    "alert" -> alert
                    else -> !member && !alert
                }
        }
    }

    private fun openDetail(item: PushNotificationItem) {
        // The read receipt goes out first; the detail text uses a copy marked read, so it shows
        // the read state even though the item itself is not changed here.
        PrivatePushClient.sendRead(this, item.noticeId, item.noticeNo)
        val content = buildString {
            // The body falls back from content to title, and then to a placeholder when both are
            // blank.
            append(if (item.content.isBlank()) item.title.ifBlank { "暂无正文" } else item.content)
            append("\n\n状态：")
            append(stateText(item.copy(isRead = true)))
            append("\n级别：")
            append(levelText(item.level))
            val time = timeText(item)
            if (time.isNotBlank()) append("\n时间：").append(time)
            if (item.expiresAt.isNotBlank()) append("\n到期时间：").append(item.expiresAt)
        }
        startActivity(
            Intent(this, CommonTextActivity::class.java)
                .putExtra("title", item.title.ifBlank { "通知详情" })
                .putExtra("content", content)
        )
    }

    /**
     * Withdrawn takes precedence over expired, and expired over the read flag: status "expired"
     * with isRead true gives the expired text.
     */
    private fun stateText(item: PushNotificationItem): String {
        val type = item.type.lowercase(Locale.ROOT)
        val status = item.status.lowercase(Locale.ROOT)
        return when {
            type == "notice_cancel" || status == "cancelled" -> "已撤回"
            status == "expired" -> "已过期"
            item.isRead -> "已读"
            else -> "未读"
        }
    }

    /**
     * Any other level, blank ones included, maps to the plain notice text.
     */
    private fun levelText(level: String): String {
        return when (level.lowercase(Locale.ROOT)) {
            "success" -> "成功"
            "error" -> "风险"
            "warn" -> "提醒"
            else -> "提示"
        }
    }

    private fun timeText(item: PushNotificationItem): String {
        // createdAt wins over sentAt; if both are blank the result is "" and callers leave the
        // time out.
        return item.createdAt.ifBlank { item.sentAt }
    }

    /**
     * Picks what a row index refers to and whether back leaves the activity.
     */
    private enum class ViewMode { CATEGORIES, LIST }
    /**
     * The key is matched in filterByCategory, and the title is shown in rows and on the toolbar.
     */
    private data class Category(val key: String, val title: String)
}
