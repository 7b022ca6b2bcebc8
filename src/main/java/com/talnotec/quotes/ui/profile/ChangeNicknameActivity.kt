/*
 * Screen that edits the user's nickname. It fills the input from LoginStore, checks the entry and
 * the login state, and sends the change to the server on a background thread. On success it writes
 * the nickname back to LoginStore and closes; the submit button is disabled while a request runs
 * and is enabled again whichever way the request ends.
 */
package com.talnotec.quotes.ui.profile

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore

class ChangeNicknameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_input)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val input = findViewById<TextInputEditText>(R.id.input)
        val submit = findViewById<MaterialButton>(R.id.submit)

        toolbar.title = "修改昵称"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        input.hint = "请输入新昵称"
        input.setText(LoginStore.getNickname(this))

        submit.setOnClickListener {
            // Trimmed first, so input made only of spaces counts as empty.
            val nickname = input.text?.toString()?.trim().orEmpty()
            if (nickname.isEmpty()) {
                Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val userId = LoginStore.getUserId(this)
            val token = LoginStore.getToken(this)
            // A positive user id and a non-blank token must both be stored, although the request
            // itself sends only the token.
            if (userId <= 0 || token.isBlank()) {
                Toast.makeText(this, "请先登录后再修改昵称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabled before the thread starts so that a second tap cannot send the request
            // twice.
            submit.isEnabled = false
            Thread {
                try {
                    ApiClient.updateNicknameV1(token, nickname)
                    // UI and LoginStore updates are posted back to the main thread; the local
                    // nickname is saved only after the server call returns without throwing.
                    runOnUiThread {
                        submit.isEnabled = true
                        LoginStore.setNickname(this, nickname)
                        Toast.makeText(this, "昵称已更新", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) {
                    // Any exception, network failures included, becomes a user message, with the
                    // fallback used when the exception has no text.
                    runOnUiThread {
                        submit.isEnabled = true
                        Toast.makeText(
                            this,
                            AuthErrorFormatter.format(e, "昵称修改失败，请重试"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.start()
        }
    }
}
