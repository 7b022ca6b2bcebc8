/*
 * Shows either a login form or an account-management panel, depending on whether LoginStore
 * reports a session. The choice is re-made on create and on every resume, so returning from the
 * nickname, password, register or forgot-password screens refreshes it. Logging in reads the
 * trimmed account and password and disables the button. It then calls ApiClient.loginV1 on a
 * background thread and, back on the UI thread, stores the session and member fields in
 * LoginStore, starts PrivatePushClient and re-renders. Logging out clears the session, stops the
 * push client and closes the screen instead of re-rendering.
 */
package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PrivatePushClient

class AccountSecurityActivity : AppCompatActivity() {
    private lateinit var loginPanel: View
    private lateinit var managePanel: View
    private lateinit var loginAccount: TextInputEditText
    private lateinit var loginPassword: TextInputEditText
    private lateinit var loginBtn: MaterialButton

    private lateinit var bindAccountText: TextView
    private lateinit var logoutText: TextView

    private lateinit var menuChangeNickname: View
    private lateinit var menuChangePassword: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_security)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        loginPanel = findViewById(R.id.login_panel)
        managePanel = findViewById(R.id.manage_panel)
        loginAccount = findViewById(R.id.login_account)
        loginPassword = findViewById(R.id.login_password)
        loginBtn = findViewById(R.id.login_btn)

        bindAccountText = findViewById(R.id.bind_account_text)
        logoutText = findViewById(R.id.logout_text)

        menuChangeNickname = findViewById(R.id.menu_change_nickname)
        menuChangePassword = findViewById(R.id.menu_change_password)

        findViewById<TextView>(R.id.forgot_btn).setOnClickListener { startActivity(Intent(this, ForgotPasswordActivity::class.java)) }
        findViewById<TextView>(R.id.register_btn).setOnClickListener {
            // Whatever is typed in the account field is passed as the "prefill_phone" extra, or an
            // empty string when nothing is typed.
            startActivity(Intent(this, RegisterActivity::class.java).putExtra("prefill_phone", loginAccount.text?.toString()?.trim().orEmpty()))
        }

        menuChangeNickname.setOnClickListener { startActivity(Intent(this, ChangeNicknameActivity::class.java)) }
        menuChangePassword.setOnClickListener { startActivity(Intent(this, ChangePasswordActivity::class.java)) }

        loginBtn.setOnClickListener { doLogin() }
        logoutText.setOnClickListener {
            LoginStore.clearSession(this)
            PrivatePushClient.stop()
            Toast.makeText(this, "已退出账号", Toast.LENGTH_SHORT).show()
            finish()
        }

        renderByState()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the first render happens twice; this call is
        // what picks up state changed by other screens.
        renderByState()
    }

    /**
     * The two panels are always set to opposite visibilities, so exactly one of them shows.
     */
    private fun renderByState() {
        val logged = LoginStore.isLoggedIn(this)
        loginPanel.visibility = if (logged) View.GONE else View.VISIBLE
        managePanel.visibility = if (logged) View.VISIBLE else View.GONE

        if (logged) {
            bindAccountText.text = LoginStore.getPhone(this)
        } else {
            // When logged out, the account field is refilled from the stored phone and the
            // password is cleared, so a previously typed password does not linger.
            loginAccount.setText(LoginStore.getPhone(this))
            loginPassword.setText("")
        }
    }

    private fun doLogin() {
        val account = loginAccount.text?.toString()?.trim().orEmpty()
        val pwd = loginPassword.text?.toString()?.trim().orEmpty()
        // The check runs after trimming, so input made only of spaces counts as blank and no
        // request is sent.
        if (account.isBlank() || pwd.isBlank()) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button stops a second tap from starting another login thread while one is
        // running; both the success and failure paths turn it back on.
        loginBtn.isEnabled = false
        loginBtn.text = "登录中..."
        Thread {
            try {
                // Builds a string of the form manufacturer-model-release from the Build fields.
                val deviceInfo = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.RELEASE}"
                val login = ApiClient.loginV1(account, pwd, deviceInfo)
                // Views may only be touched on the main thread, so all results are applied through
                // runOnUiThread.
                runOnUiThread {
                    loginBtn.isEnabled = true
                    loginBtn.text = "登录"
                    LoginStore.saveSession(this, login.userId, login.phone, login.token, "")
                    LoginStore.setMemberLevel(this, login.memberLevel)
                    // The nickname and expiry are written only when non-blank, so a blank server
                    // value leaves any stored value unchanged.
                    if (login.nickname.isNotBlank()) LoginStore.setNickname(this, login.nickname)
                    if (login.membershipExpiresAt.isNotBlank()) LoginStore.setMemberExpiresAt(this, login.membershipExpiresAt)
                    PrivatePushClient.ensureStarted(this)
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    renderByState()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loginBtn.isEnabled = true
                    loginBtn.text = "登录"
                    Toast.makeText(this, AuthErrorFormatter.format(e, "登录失败，请重试"), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
