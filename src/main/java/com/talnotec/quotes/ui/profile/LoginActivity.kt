/*
 * Signs the user in with phone and password. It then stores the session and member details, starts
 * the push client, and closes or opens the main screen. onCreate fills the form from LoginStore
 * and the `prefill_phone` extra. doLogin checks the input and disables the button, then calls
 * ApiClient.loginV1 on a background thread. All LoginStore writes and UI changes happen back on
 * the UI thread. A failure re-enables the button and shows the error from AuthErrorFormatter.
 */
package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.MainActivity
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PrivatePushClient

/**
 * The login screen opened after registration and by [SessionNavigator.forceReLogin]. The extra
 * `prefill_phone` fills the phone; with `launch_main_on_success` a successful login opens
 * MainActivity itself, because the forced re-login cleared the task.
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var phoneInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var rememberPassword: CheckBox
    private lateinit var autoLogin: CheckBox
    private lateinit var loginBtn: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        phoneInput = findViewById(R.id.login_phone)
        passwordInput = findViewById(R.id.login_password)
        rememberPassword = findViewById(R.id.remember_password)
        autoLogin = findViewById(R.id.auto_login)
        loginBtn = findViewById(R.id.login_btn)

        val storedPhone = LoginStore.getPhone(this)
        // A missing or blank extra becomes "" and falls back to the stored phone; a non-blank
        // extra wins.
        val phone = intent.getStringExtra("prefill_phone").orEmpty().ifBlank { storedPhone }
        phoneInput.setText(phone)
        rememberPassword.isChecked = LoginStore.isRememberPassword(this)
        autoLogin.isChecked = LoginStore.isAutoLogin(this)
        // The saved password belongs to the stored phone only.
        if (rememberPassword.isChecked && phone == storedPhone) {
            passwordInput.setText(LoginStore.getSavedPassword(this))
        }

        // The forgot-password screen gets the phone currently typed, trimmed, not the stored one.
        findViewById<TextView>(R.id.forgot_btn).setOnClickListener {
            startActivity(
                Intent(this, ForgotPasswordActivity::class.java)
                    .putExtra("prefill_phone", phoneInput.text?.toString()?.trim().orEmpty())
            )
        }
        loginBtn.setOnClickListener { doLogin() }
    }

    private fun doLogin() {
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        // The password is trimmed like the phone, so surrounding spaces are never sent or saved.
        val password = passwordInput.text?.toString()?.trim().orEmpty()
        if (phone.isBlank() || password.isBlank()) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // The checkbox states are read now on the UI thread, and the background thread uses these
        // copies.
        val remember = rememberPassword.isChecked
        val auto = autoLogin.isChecked
        // The button stays disabled until failure re-enables it, so repeated taps cannot start a
        // second login.
        loginBtn.isEnabled = false
        loginBtn.text = "登录中..."
        Thread {
            try {
                // Build fields joined by dashes, as manufacturer-model-release.
                val deviceInfo = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.RELEASE}"
                val login = ApiClient.loginV1(phone, password, deviceInfo)
                runOnUiThread {
                    // The session keeps the phone the server returns, not the typed one.
                    LoginStore.saveSession(this, login.userId, login.phone, login.token, "")
                    LoginStore.setMemberLevel(this, login.memberLevel)
                    // A blank nickname or expiry from the server leaves the stored value
                    // unchanged.
                    if (login.nickname.isNotBlank()) LoginStore.setNickname(this, login.nickname)
                    if (login.membershipExpiresAt.isNotBlank()) LoginStore.setMemberExpiresAt(this, login.membershipExpiresAt)
                    // The remember and auto flags are saved with the typed password and the
                    // server's phone.
                    LoginStore.saveLoginInput(this, login.phone, password, remember, auto)
                    // The push client is started only after the session and member level are
                    // stored.
                    PrivatePushClient.ensureStarted(this)
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    // Without this extra, finishing just returns to the screen below.
                    if (intent.getBooleanExtra("launch_main_on_success", false)) {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                    finish()
                }
            } catch (e: Exception) {
                // The button is restored so the user can retry.
                runOnUiThread {
                    loginBtn.isEnabled = true
                    loginBtn.text = "登录"
                    Toast.makeText(this, AuthErrorFormatter.format(e, "登录失败，请重试"), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
