/*
 * Lets a signed-in user redeem a membership code and shows the outcome on screen. The code can be
 * submitted with the keyboard's Done action, a hardware Enter key or the submit button, and all
 * three call submitRedeem. submitRedeem checks the input and the stored login token, then runs two
 * ApiClient calls on a background thread: redeem the code, then fetch the membership status. It
 * saves the status to LoginStore and posts a summary or an error back to the UI thread. The button
 * stays disabled while a request runs, and each outcome is also announced to accessibility
 * services.
 */
package com.talnotec.quotes.ui.profile

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore

import java.util.Locale

class RedeemCodeActivity : AppCompatActivity() {

    private lateinit var inputLayout: TextInputLayout
    private lateinit var inputView: TextInputEditText
    private lateinit var submitView: MaterialButton
    private lateinit var resultView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_code)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        inputLayout = findViewById(R.id.redeem_input_layout)
        inputView = findViewById(R.id.redeem_input)
        submitView = findViewById(R.id.redeem_submit)
        resultView = findViewById(R.id.redeem_result)

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // A polite live region lets screen readers speak text changes without interrupting current
        // speech.
        ViewCompat.setAccessibilityLiveRegion(resultView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE)

        inputView.setOnEditorActionListener { _, actionId, event ->
            val imeConfirmed = actionId == EditorInfo.IME_ACTION_DONE
            // Soft-keyboard actions may pass a null event, which the safe call turns into false.
            // Checking ACTION_DOWN alone keeps one Enter press from submitting twice.
            val enterPressed = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            if (imeConfirmed || enterPressed) {
                submitRedeem()
                true
            } else {
                false
            }
        }

        submitView.setOnClickListener {
            submitRedeem()
        }
    }

    private fun submitRedeem() {
        // For example, " ab12-cd " becomes "AB12-CD". Locale.ROOT keeps the uppercasing the same
        // whatever the device language.
        val code = inputView.text?.toString().orEmpty().trim().uppercase(Locale.ROOT)
        if (code.isBlank()) {
            inputLayout.error = "请输入兑换码"
            inputView.requestFocus()
            return
        }
        inputLayout.error = null
        val token = LoginStore.getToken(this)
        // A blank token stops here with only a toast, so the button is never disabled on this
        // path.
        if (token.isBlank()) {
            Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button blocks parallel redemptions from repeated taps; both the success
        // and failure paths re-enable it.
        submitView.isEnabled = false
        resultView.text = "正在兑换，请稍候。"
        announceResult(resultView.text.toString())
        // The network calls run off the main thread, and views are only touched inside
        // runOnUiThread.
        Thread {
            try {
                val result = ApiClient.redeemMembershipCode(token, code)
                // Status is fetched after redeeming so the saved expiry includes the new days. A
                // blank expiry leaves the stored value unchanged.
                val status = ApiClient.fetchMembershipStatus(token)
                if (status.membershipExpiresAt.isNotBlank()) {
                    LoginStore.setMemberExpiresAt(this, status.membershipExpiresAt)
                }
                LoginStore.setMemberLevel(this, status.memberLevel)
                val message = buildString {
                    append(result.message.ifBlank { "兑换成功" })
                    if (result.title.isNotBlank()) {
                        append("\n卡名：").append(result.title)
                    }
                    if (result.grantDays > 0) {
                        append("\n增加天数：").append(result.grantDays).append("天")
                    }
                    if (status.membershipExpiresAt.isNotBlank()) {
                        append("\n到期时间：").append(status.membershipExpiresAt)
                    }
                }
                runOnUiThread {
                    submitView.isEnabled = true
                    inputView.setText(code)
                    resultView.text = message
                    resultView.requestFocus()
                    announceResult(message)
                    // RESULT_OK is set only on success, so the calling screen can tell a
                    // redemption happened.
                    setResult(RESULT_OK)
                }
            } catch (e: Exception) {
                // A null, empty or whitespace-only exception message falls back to the default
                // failure text.
                val error = e.message?.trim().orEmpty().ifBlank { "兑换失败" }
                runOnUiThread {
                    submitView.isEnabled = true
                    resultView.text = error
                    resultView.requestFocus()
                    announceResult(error)
                }
            }
        }.start()
    }

    private fun announceResult(text: String) {
        resultView.announceForAccessibility(text)
    }
}
