/*
 * Screen that changes the account password with two server calls on a background thread. It first
 * logs in with the stored phone and the old password that was entered, then uses the token from
 * that login to submit the change, and finally replaces the stored session. The button text
 * follows each stage and is reset, with the button enabled again, on success or on failure.
 */
package com.talnotec.quotes.ui.profile

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore

class ChangePasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val oldPassword = findViewById<TextInputEditText>(R.id.old_password)
        val newPassword = findViewById<TextInputEditText>(R.id.new_password)
        val submit = findViewById<MaterialButton>(R.id.submit)

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        submit.setOnClickListener {
            val old = oldPassword.text?.toString()?.trim().orEmpty()
            val newPwd = newPassword.text?.toString()?.trim().orEmpty()
            val phone = LoginStore.getPhone(this)
            val userId = LoginStore.getUserId(this)

            // Both fields were trimmed above, so spaces around a password are dropped before
            // anything is sent.
            if (old.isBlank() || newPwd.isBlank()) {
                Toast.makeText(this, "请输入原密码和新密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Here the phone is required rather than the token, because the check logs in again by
            // phone.
            if (userId <= 0 || phone.isBlank()) {
                Toast.makeText(this, "请先登录后再修改密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button stays disabled until one of the runOnUiThread blocks below restores it,
            // which blocks duplicate submissions.
            submit.isEnabled = false
            submit.text = "校验中..."
            Thread {
                try {
                    // Re-login with the old password to verify it and obtain a fresh token
                    val deviceInfo = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.RELEASE}"
                    // If this call throws, the change request is skipped and the catch block
                    // reports the error.
                    val session = ApiClient.loginV1(phone, old, deviceInfo)
                    runOnUiThread { submit.text = "修改中..." }
                    // The old password is sent again along with the fresh token from the login
                    // above.
                    ApiClient.changePasswordV1(session.token, old, newPwd)
                    runOnUiThread {
                        submit.isEnabled = true
                        submit.text = "提交修改"
                        // The session from the re-login replaces the stored one, so later requests
                        // use the new token; its expiry is stored empty.
                        LoginStore.saveSession(
                            context = this,
                            userId = session.userId,
                            phone = session.phone,
                            token = session.token,
                            tokenExpiresAt = ""
                        )
                        Toast.makeText(this, "密码已修改", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        submit.isEnabled = true
                        submit.text = "提交修改"
                        Toast.makeText(
                            this,
                            AuthErrorFormatter.format(e, "密码修改失败，请重试"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.start()
        }
    }
}
