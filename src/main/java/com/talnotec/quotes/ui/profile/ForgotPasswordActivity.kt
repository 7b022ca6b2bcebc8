/*
 * Resets a forgotten password by SMS in two stages. Requesting a code checks the 11-digit phone,
 * calls ApiClient.sendSmsCodeV1 on a background thread, keeps the returned challenge id and a
 * local 15-minute expiry, and starts a 60-second countdown that locks the code button. Submitting
 * checks the fields locally, then on a background thread verifies the code to get a reset token
 * and calls resetPasswordV1 with that token. Each field is written on the UI thread, and
 * pendingCode and pendingSubmit stop a second request while one is running. After a successful
 * reset the stored session is cleared and the screen closes.
 */
package com.talnotec.quotes.ui.profile

import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore

class ForgotPasswordActivity : AppCompatActivity() {
    private lateinit var phoneInput: TextInputEditText
    private lateinit var codeInput: TextInputEditText
    private lateinit var newPasswordInput: TextInputEditText
    private lateinit var confirmPasswordInput: TextInputEditText
    private lateinit var codeHint: TextView
    private lateinit var getCodeBtn: MaterialButton
    private lateinit var resetBtn: MaterialButton

    /**
     * Stays empty until a send succeeds, and submitReset refuses to continue while it is blank.
     * Each successful send replaces it, so only the latest challenge is verified.
     */
    private var challengeId: String = ""
    /**
     * Zero means no code has been sent, and the expiry check in submitReset is skipped. If a code
     * is sent at time t, submitting after t + 900000 ms is rejected.
     */
    private var codeExpireAtMs: Long = 0L
    /**
     * Set before a request thread starts and cleared in its runOnUiThread block, whether the
     * request succeeds or fails.
     */
    private var pendingCode = false
    private var pendingSubmit = false
    /**
     * Kept so that a new countdown or onDestroy can cancel the running one.
     */
    private var codeTimer: CountDownTimer? = null

    companion object {
        /**
         * 15 * 60 * 1000 = 900000 ms. The expiry is measured on the device clock from when the
         * send response arrives.
         */
        private const val CODE_VALID_MS = 15 * 60 * 1000L
        /**
         * 60000 ms during which the button stays locked after a successful send.
         */
        private const val CODE_RESEND_MS = 60 * 1000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        phoneInput = findViewById(R.id.phone)
        codeInput = findViewById(R.id.sms_code)
        newPasswordInput = findViewById(R.id.new_password)
        confirmPasswordInput = findViewById(R.id.confirm_password)
        codeHint = findViewById(R.id.code_hint)
        getCodeBtn = findViewById(R.id.get_code_btn)
        resetBtn = findViewById(R.id.reset_btn)

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Prefer the phone passed by the caller, otherwise fall back to the stored login phone
        val prefillPhone = intent.getStringExtra("prefill_phone").orEmpty()
        phoneInput.setText(
            if (prefillPhone.isNotBlank()) prefillPhone else LoginStore.getPhone(this)
        )

        getCodeBtn.setOnClickListener { requestSmsCode() }
        resetBtn.setOnClickListener { submitReset() }
    }

    override fun onDestroy() {
        // Cancelled so that later ticks do not update the views of a destroyed activity.
        codeTimer?.cancel()
        super.onDestroy()
    }

    private fun requestSmsCode() {
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入 11 位手机号", Toast.LENGTH_SHORT).show()
            phoneInput.requestFocus()
            return
        }
        // The button is already disabled while a send runs, so this is a second guard against a
        // duplicate request.
        if (pendingCode) return

        pendingCode = true
        getCodeBtn.isEnabled = false
        getCodeBtn.text = "发送中..."

        // The network call runs off the main thread. Every view or field change goes back through
        // runOnUiThread.
        Thread {
            try {
                val result = ApiClient.sendSmsCodeV1(phone)
                runOnUiThread {
                    pendingCode = false
                    if (!result.success) {
                        getCodeBtn.isEnabled = true
                        getCodeBtn.text = "获取验证码"
                        Toast.makeText(
                            this,
                            result.message.ifBlank { "验证码发送失败" },
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }

                    // The backend may return the key in camelCase or snake_case
                    challengeId = result.data.optString("challengeId")
                        .ifBlank { result.data.optString("challenge_id") }
                    // Without a challenge id the code cannot be verified later, so the button is
                    // re-enabled instead of starting the countdown.
                    if (challengeId.isBlank()) {
                        getCodeBtn.isEnabled = true
                        getCodeBtn.text = "获取验证码"
                        Toast.makeText(this, "后台未返回验证码凭证，请稍后重试", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }

                    codeExpireAtMs = System.currentTimeMillis() + CODE_VALID_MS
                    codeHint.text = "验证码有效时间 15 分钟，已发送"
                    codeInput.requestFocus()
                    // pendingCode is already false here, so only the countdown keeps the button
                    // disabled for the next 60 seconds.
                    startCountdown()

                    Toast.makeText(
                        this,
                        result.message.ifBlank { "验证码已发送" },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by sendSmsCodeV1 and restores the button.
                // AuthErrorFormatter builds the message, using the given text as the fallback.
                runOnUiThread {
                    pendingCode = false
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = "获取验证码"
                    Toast.makeText(
                        this,
                        AuthErrorFormatter.format(e, "验证码发送失败，请重试"),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun submitReset() {
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        val code = codeInput.text?.toString()?.trim().orEmpty()
        val newPassword = newPasswordInput.text?.toString()?.trim().orEmpty()
        val confirmPassword = confirmPasswordInput.text?.toString()?.trim().orEmpty()

        // The checks run in order, and the first one that fails shows a toast, focuses its field
        // and stops. They run before the pendingSubmit check.
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入 11 位手机号", Toast.LENGTH_SHORT).show()
            phoneInput.requestFocus()
            return
        }
        if (challengeId.isBlank()) {
            Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show()
            codeInput.requestFocus()
            return
        }
        if (code.isBlank()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            codeInput.requestFocus()
            return
        }
        // For example, a code sent 16 minutes ago fails here even if the server might still accept
        // it.
        if (codeExpireAtMs > 0L && System.currentTimeMillis() > codeExpireAtMs) {
            Toast.makeText(this, "验证码已超过 15 分钟，请重新获取", Toast.LENGTH_SHORT).show()
            codeInput.requestFocus()
            return
        }
        if (newPassword.isBlank()) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show()
            newPasswordInput.requestFocus()
            return
        }
        // Both values are trimmed before comparing, so the password that is sent has no leading or
        // trailing spaces.
        if (newPassword != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            confirmPasswordInput.requestFocus()
            return
        }
        if (pendingSubmit) return

        pendingSubmit = true
        resetBtn.isEnabled = false
        resetBtn.text = "提交中..."

        Thread {
            try {
                // Verify the SMS code first to obtain a reset token, then reset the password with it
                val verifyResult = ApiClient.forgotPasswordSmsV1(
                    phone = phone,
                    challengeId = challengeId,
                    code = code
                )
                // Failures are thrown rather than handled here, so they reach the catch block,
                // which restores the button and shows the message.
                if (!verifyResult.success) {
                    throw IllegalStateException(verifyResult.message.ifBlank { "验证码校验失败" })
                }
                // Looked up under both key spellings, the same way as challengeId.
                val resetToken = verifyResult.data.optString("resetToken")
                    .ifBlank { verifyResult.data.optString("reset_token") }
                if (resetToken.isBlank()) {
                    throw IllegalStateException("后台未返回重置凭证")
                }

                val resetResult = ApiClient.resetPasswordV1(
                    resetToken = resetToken,
                    newPassword = newPassword
                )
                // The button is restored on success and on failure. It only matters on failure,
                // because success closes the screen.
                runOnUiThread {
                    pendingSubmit = false
                    resetBtn.isEnabled = true
                    resetBtn.text = "确定找回"
                    if (resetResult.success) {
                        // The stored session is cleared, so the user has to log in again with the
                        // new password.
                        LoginStore.clearSession(this)
                        Toast.makeText(this, "密码已重置，请重新登录", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(
                            this,
                            resetResult.message.ifBlank { "密码重置失败" },
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    pendingSubmit = false
                    resetBtn.isEnabled = true
                    resetBtn.text = "确定找回"
                    Toast.makeText(
                        this,
                        AuthErrorFormatter.format(e, "密码重置失败，请重试"),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun startCountdown() {
        // Cancelling the previous timer stops two timers from writing to the same button.
        codeTimer?.cancel()
        codeTimer = object : CountDownTimer(CODE_RESEND_MS, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 59400 ms shows 59. The minimum of 1 keeps the
                // last tick under 1000 ms from showing 0.
                val seconds = (millisUntilFinished / 1_000L).coerceAtLeast(1L)
                getCodeBtn.isEnabled = false
                getCodeBtn.text = "${seconds}秒后重试"
            }

            override fun onFinish() {
                getCodeBtn.isEnabled = true
                // The label depends on whether a challenge exists, and one always does after a
                // successful send.
                getCodeBtn.text = if (challengeId.isBlank()) "获取验证码" else "再次获取验证码"
            }
        }.start()
    }

    private fun isValidPhone(phone: String): Boolean {
        // Char.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
        return phone.length == 11 && phone.all { it.isDigit() }
    }
}
