/*
 * Lists the user's own watchlist categories and lets each be renamed or deleted on the server.
 * loadCategories fetches on a worker thread, then on the UI thread stores the result in categories
 * and rebuilds the rows via renderList. Each row's buttons open a dialog that leads to
 * renameCategory or deleteCategory, which call the server on a new thread and, on success, set
 * RESULT_OK and reload the list. Each failure forces re-login when the error message reads as an
 * expired session, and otherwise shows a toast.
 */
package com.talnotec.quotes.ui.watchlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.WatchCategory
import com.talnotec.quotes.ui.profile.SessionNavigator

class WatchCategoryManageActivity : AppCompatActivity() {
    private lateinit var emptyText: TextView
    private lateinit var container: LinearLayout
    /**
     * Empty until the first fetch returns. It is assigned only on the UI thread, so renderList
     * never reads it mid-update.
     */
    private var categories: List<WatchCategory> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_category_manage)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        emptyText = findViewById(R.id.empty_text)
        container = findViewById(R.id.container)
        loadCategories()
    }

    private fun loadCategories() {
        val token = LoginStore.getToken(this)
        // With no token the method returns before any fetch, so renderList never runs and the
        // screen keeps its initial layout.
        if (token.isBlank()) {
            Toast.makeText(this, "登录状态异常，请重新登录", Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            try {
                // Only user-created categories can be managed here
                val items = ApiClient.fetchWatchCategoriesV1(token)
                    .filter { it.id > 0 && !it.isDefault }
                // Views may only be changed on the UI thread, so both the field update and the
                // redraw are posted here.
                runOnUiThread {
                    categories = items
                    renderList()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // An expired session is recognised only from the exception's message text.
                    if (LoginStore.isAuthExpiredMessage(e.message)) {
                        SessionNavigator.forceReLogin(this)
                    } else {
                        Toast.makeText(this, "拉取分类失败：${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    private fun renderList() {
        // Old rows are cleared first so a reload after a rename or delete replaces the list
        // instead of appending duplicates.
        container.removeAllViews()
        // The empty text shows only when the filtered list has no user categories.
        emptyText.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        categories.forEach { category ->
            val row = inflater.inflate(R.layout.item_watch_category_manage, container, false)
            row.findViewById<TextView>(R.id.name_text).text = category.name
            // Each listener captures the category from this render, so a rename or delete targets
            // that row's id.
            row.findViewById<MaterialButton>(R.id.edit_btn).setOnClickListener {
                showRenameDialog(category)
            }
            row.findViewById<MaterialButton>(R.id.delete_btn).setOnClickListener {
                confirmDelete(category)
            }
            container.addView(row)
        }
    }

    private fun showRenameDialog(category: WatchCategory) {
        val input = EditText(this).apply {
            setText(category.name)
            // Places the cursor after the prefilled name so typing continues from the end.
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle("修改分类名称")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val newName = input.text?.toString()?.trim() ?: ""
                // The name is trimmed first, so "  " becomes "" and is rejected here without a
                // server call.
                if (newName.isBlank()) {
                    Toast.makeText(this, "分类名称不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                renameCategory(category.id, newName)
            }
            .show()
    }

    private fun renameCategory(categoryId: Int, name: String) {
        val token = LoginStore.getToken(this)
        // Unlike loadCategories, a blank token here returns silently with no toast.
        if (token.isBlank()) return
        Thread {
            try {
                ApiClient.updateWatchCategoryV1(token, categoryId, name)
                runOnUiThread {
                    Toast.makeText(this, "分类已修改", Toast.LENGTH_SHORT).show()
                    // RESULT_OK is set before the reload, so the caller is told of the change even
                    // if the following fetch fails.
                    setResult(RESULT_OK)
                    loadCategories()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (LoginStore.isAuthExpiredMessage(e.message)) {
                        SessionNavigator.forceReLogin(this)
                    } else {
                        Toast.makeText(this, "修改失败：${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Deletion runs only from the positive button, and cancelling leaves the category untouched.
     */
    private fun confirmDelete(category: WatchCategory) {
        AlertDialog.Builder(this)
            .setTitle("删除分类")
            .setMessage("确认删除分类：${category.name}？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteCategory(category.id)
            }
            .show()
    }

    private fun deleteCategory(categoryId: Int) {
        val token = LoginStore.getToken(this)
        if (token.isBlank()) return
        Thread {
            try {
                ApiClient.deleteWatchCategoryV1(token, categoryId)
                runOnUiThread {
                    Toast.makeText(this, "分类已删除", Toast.LENGTH_SHORT).show()
                    // As with rename, the result is marked changed and the list is fetched again
                    // so the removed row disappears.
                    setResult(RESULT_OK)
                    loadCategories()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (LoginStore.isAuthExpiredMessage(e.message)) {
                        SessionNavigator.forceReLogin(this)
                    } else {
                        Toast.makeText(this, "删除失败：${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }
}
