/*
 * Creates a watchlist category from a typed name by calling ApiClient on a background thread, and
 * requires a stored user id and token first. On success it returns RESULT_OK and closes. If the
 * error message is recognised as an expired login, it forces a re-login; any other failure shows
 * the error message and leaves the screen open for another try.
 */
package com.talnotec.quotes.ui.watchlist

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.ui.profile.SessionNavigator

class WatchCategoryCreateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_category_create)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val nameInput = findViewById<TextInputEditText>(R.id.category_name)
        val confirmBtn = findViewById<MaterialButton>(R.id.confirm_btn)
        val cancelBtn = findViewById<MaterialButton>(R.id.cancel_btn)

        toolbar.setNavigationOnClickListener { finish() }
        cancelBtn.setOnClickListener { finish() }

        confirmBtn.setOnClickListener {
            // Null text becomes "", so an empty or whitespace-only name is rejected.
            val name = nameInput.text?.toString()?.trim().orEmpty()
            if (name.isBlank()) {
                Toast.makeText(this, "请输入分类名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val userId = LoginStore.getUserId(this)
            val token = LoginStore.getToken(this)
            // Both values must look valid, but only the token is sent with the request.
            if (userId <= 0 || token.isBlank()) {
                Toast.makeText(this, "登录状态异常，请重新登录", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The button is disabled while the request runs so repeated taps cannot send
            // duplicates. Both outcomes re-enable it.
            confirmBtn.isEnabled = false
            // The API call runs off the main thread. Each outcome then goes back through
            // runOnUiThread because views and toasts must be touched on the UI thread.
            Thread {
                try {
                    ApiClient.createWatchCategoryV1(token, name)
                    runOnUiThread {
                        confirmBtn.isEnabled = true
                        Toast.makeText(this, "分类创建成功", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        confirmBtn.isEnabled = true
                        // An expired-login message sends the user to re-login instead of showing
                        // the generic failure toast.
                        if (LoginStore.isAuthExpiredMessage(e.message)) {
                            SessionNavigator.forceReLogin(this)
                            return@runOnUiThread
                        }
                        Toast.makeText(this, "创建失败：${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }
}
