/*
 * Runs a phone-number sign-up screen. The user first requests an SMS code, and the challenge id
 * returned by that request is kept. That id is later sent with the typed code to verify the code
 * and then to register. Network calls run on plain background threads, and every view update goes
 * back through runOnUiThread. doRegister refuses to start until a send has returned a non-blank
 * challenge id. The resend countdown locks the send button for 60 seconds and is cancelled in
 * onDestroy.
 */
package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore

class RegisterActivity : AppCompatActivity() {

    private lateinit var phoneInput: TextInputEditText
    private lateinit var nicknameInput: TextInputEditText
    private lateinit var securityAnswerInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var confirmPasswordInput: TextInputEditText
    private lateinit var smsCodeInput: TextInputEditText
    private lateinit var sendSmsBtn: MaterialButton
    private lateinit var registerBtn: MaterialButton

    /**
     * Holds the one running resend countdown, so a new countdown can cancel the old one and
     * onDestroy can stop it.
     */
    private var smsTimer: CountDownTimer? = null
    /**
     * Challenge id from the latest send that returned one. Blank means there is no usable code
     * request. Each send overwrites it, so only the most recently requested code can be verified.
     */
    private var lastChallengeId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        phoneInput = findViewById(R.id.phone)
        nicknameInput = findViewById(R.id.nickname)
        securityAnswerInput = findViewById(R.id.security_answer)
        passwordInput = findViewById(R.id.password)
        confirmPasswordInput = findViewById(R.id.confirm_password)
        smsCodeInput = findViewById(R.id.sms_code)
        sendSmsBtn = findViewById(R.id.send_sms_btn)
        registerBtn = findViewById(R.id.register_btn)
        val cancelBtn = findViewById<MaterialButton>(R.id.cancel_btn)

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // A missing or blank "prefill_phone" extra falls back to the phone stored by LoginStore.
        // If both are blank, the field stays empty.
        val incomingPhone = intent.getStringExtra("prefill_phone").orEmpty().ifBlank { LoginStore.getPhone(this) }
        if (incomingPhone.isNotBlank()) {
            phoneInput.setText(incomingPhone)
        }

        sendSmsBtn.setOnClickListener { sendSmsCode() }
        registerBtn.setOnClickListener { doRegister() }
        cancelBtn.setOnClickListener { finish() }
    }

    private fun sendSmsCode() {
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        if (phone.isBlank()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled before the request so repeated taps can't start parallel sends. Every failure
        // path re-enables it, while on success the countdown takes over the button.
        sendSmsBtn.isEnabled = false
        Thread {
            try {
                val result = ApiClient.sendSmsCodeV1(phone)
                runOnUiThread {
                    if (result.success) {
                        // A successful response without a challengeId is handled like a failure:
                        // the button is re-enabled, the challenge is cleared and no countdown
                        // starts.
                        val challengeId = result.data.optString("challengeId").trim()
                        if (challengeId.isBlank()) {
                            sendSmsBtn.isEnabled = true
                            lastChallengeId = ""
                        } else {
                            lastChallengeId = challengeId
                            startSmsCountdown()
                        }
                    } else {
                        sendSmsBtn.isEnabled = true
                    }
                    // The server's message is shown when present. A blank message falls back to a
                    // sent or failed text, chosen by result.success.
                    val message = result.message.ifBlank { if (result.success) "验证码已发送" else "发送失败" }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    sendSmsBtn.isEnabled = true
                    Toast.makeText(this, AuthErrorFormatter.format(e, "验证码发送失败，请重试"), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun doRegister() {
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        val nickname = nicknameInput.text?.toString()?.trim().orEmpty()
        val securityAnswer = securityAnswerInput.text?.toString()?.trim().orEmpty()
        // The password is trimmed like the other fields, so leading and trailing spaces are
        // dropped before the comparison and before it is sent.
        val password = passwordInput.text?.toString()?.trim().orEmpty()
        val confirmPassword = confirmPasswordInput.text?.toString()?.trim().orEmpty()
        val smsCode = smsCodeInput.text?.toString()?.trim().orEmpty()

        if (phone.isBlank() || nickname.isBlank() || securityAnswer.isBlank() || password.isBlank() || confirmPassword.isBlank() || smsCode.isBlank()) {
            Toast.makeText(this, "请完整填写手机号、昵称、密保、密码、重复密码和验证码", Toast.LENGTH_SHORT).show()
            return
        }
        if (password != confirmPassword) {
            Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show()
            return
        }
        // A code must have been requested successfully in this activity instance before
        // registering.
        if (lastChallengeId.isBlank()) {
            Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show()
            return
        }

        registerBtn.isEnabled = false
        registerBtn.text = "注册中..."
        Thread {
            try {
                // Verification runs first, and only a successful result reaches registerV1.
                // registerV1 receives the same challenge id and code again.
                val verifyResult = ApiClient.verifySmsCodeV1(phone, lastChallengeId, smsCode)
                if (!verifyResult.success) {
                    runOnUiThread {
                        registerBtn.isEnabled = true
                        registerBtn.text = "注册"
                        Toast.makeText(this, verifyResult.message.ifBlank { "验证码无效" }, Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                // The device string is the manufacturer, model and OS release joined by hyphens.
                val device = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE
                // The return value is ignored, so only an exception thrown here is treated as a
                // failed registration, and it goes to the catch block.
                ApiClient.registerV1(
                    phone = phone,
                    password = password,
                    nickname = nickname,
                    securityAnswer = securityAnswer,
                    deviceInfo = device,
                    challengeId = lastChallengeId,
                    smsCode = smsCode
                )
                runOnUiThread {
                    registerBtn.isEnabled = true
                    registerBtn.text = "注册"
                    Toast.makeText(this, "注册成功，请登录", Toast.LENGTH_SHORT).show()
                    // The phone is passed to the login screen under the same extra key this screen
                    // reads for its own prefill.
                    startActivity(Intent(this, LoginActivity::class.java).putExtra("prefill_phone", phone))
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    registerBtn.isEnabled = true
                    registerBtn.text = "注册"
                    Toast.makeText(this, AuthErrorFormatter.format(e, "注册失败，请重试"), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun startSmsCountdown() {
        smsTimer?.cancel()
        // Counts down 60 seconds, ticking once per second.
        smsTimer = object : CountDownTimer(60_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, and the floor of 1 keeps the label from ever showing
                // 0s. For example, 59,400 ms remaining shows 59s.
                val seconds = (millisUntilFinished / 1_000L).coerceAtLeast(1L)
                sendSmsBtn.text = "重新发送(${seconds}s)"
                // Disabled again on every tick, so the button stays locked for the whole
                // countdown.
                sendSmsBtn.isEnabled = false
            }

            override fun onFinish() {
                sendSmsBtn.isEnabled = true
                sendSmsBtn.text = "获取验证码"
            }
        }.start()
    }

    override fun onDestroy() {
        // Cancelled so that no further ticks update the views of a destroyed activity.
        smsTimer?.cancel()
        smsTimer = null
        super.onDestroy()
    }
}
