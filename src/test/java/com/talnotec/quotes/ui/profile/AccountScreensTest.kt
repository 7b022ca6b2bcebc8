package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PrivatePushClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Accounts
import standin.PushSocket

/** The account jobs through their screens: log in and out, register, reset and change password, nickname. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standin.StandinServer.start()
    }

    @After
    fun tearDown() = PrivatePushClient.stop()

    private fun View.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    @Test
    fun loginPanelRefusesWrongPasswordThenLogsInAndOut() {
        val phone = newPhone()
        Accounts.createUser(phone, "right-pass")
        // setup() runs create, start and resume, so the screen's views and listeners exist before
        // the fields are typed.
        val screen = Robolectric.buildActivity(AccountSecurityActivity::class.java).setup().get()
        val root = screen.window.decorView
        root.type(R.id.login_account, phone)
        root.type(R.id.login_password, "wrong-pass")
        root.findViewById<View>(R.id.login_btn).performClick()
        // A wrong password must leave no session stored locally.
        waitForToast("手机号或密码错误")
        assertFalse(LoginStore.isLoggedIn(context))

        root.type(R.id.login_password, "right-pass")
        root.findViewById<View>(R.id.login_btn).performClick()
        // The manage panel only becomes visible after the worker posts the successful login back
        // to the main looper.
        waitFor("manage panel") { root.findViewById<View>(R.id.manage_panel).visibility == View.VISIBLE }
        assertEquals(phone, root.findViewById<TextView>(R.id.bind_account_text).text.toString())
        // The stored token must be one the server maps back to this phone, not just any non-empty
        // value.
        assertEquals(phone, Accounts.userForToken(LoginStore.getToken(context))?.phone)
        // A login also opens the push socket for this phone, and the connection comes up
        // asynchronously.
        waitFor("push socket after login") { PushSocket.isConnected(phone) }

        root.findViewById<View>(R.id.logout_text).performClick()
        // Logout clears the session and finishes the screen within the click, while the socket
        // closes only later.
        assertFalse(LoginStore.isLoggedIn(context))
        assertTrue(screen.isFinishing)
        waitFor("push socket closed at logout") { !PushSocket.isConnected(phone) }
    }

    /** Sends the SMS code on the register screen and fills every field with the delivered code. */
    private fun fillRegister(phone: String): RegisterActivity {
        val screen = Robolectric.buildActivity(RegisterActivity::class.java, Intent().putExtra("prefill_phone", phone)).setup().get()
        val root = screen.window.decorView
        val send = root.findViewById<MaterialButton>(R.id.send_sms_btn)
        send.performClick()
        // The disabled "重新发送(" countdown shows the code request went out, so Accounts.smsCode can
        // return it below; its !! fails the test if no code was delivered.
        waitFor("countdown") { send.text.startsWith("重新发送(") && !send.isEnabled }
        root.type(R.id.nickname, "新股民")
        root.type(R.id.security_answer, "上海")
        root.type(R.id.password, "reg-pass1")
        root.type(R.id.confirm_password, "reg-pass1")
        root.type(R.id.sms_code, Accounts.smsCode(phone)!!)
        return screen
    }

    @Test
    fun registerWithSmsCodeOpensLoginWithThePhone() {
        val phone = newPhone()
        val screen = fillRegister(phone)
        screen.findViewById<View>(R.id.register_btn).performClick()
        // peek leaves the started intent queued, so nextStartedActivity can still read it on the
        // following line.
        waitFor("login screen") { shadowOf(screen).peekNextStartedActivity() != null }
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(phone, next.getStringExtra("prefill_phone"))
        // The server must hold the typed password and nickname for the new user.
        assertTrue(Accounts.checkPassword(phone, "reg-pass1"))
        assertEquals("新股民", Accounts.user(phone)?.nickname)
    }

    @Test
    fun registerRefusesUsedPhoneAndExpiredCode() {
        val used = newPhone()
        Accounts.createUser(used, "old-pass")
        // Registering a phone that is already in use is refused, and the existing password stays
        // valid.
        fillRegister(used).findViewById<View>(R.id.register_btn).performClick()
        waitForToast("该手机号已注册")
        assertTrue(Accounts.checkPassword(used, "old-pass"))

        val phone = newPhone()
        val screen = fillRegister(phone)
        // Expiring the codes after they were typed makes an otherwise valid form fail on the code
        // alone.
        Accounts.expireSmsCodes(phone)
        screen.findViewById<View>(R.id.register_btn).performClick()
        waitForToast("验证码错误或已失效，请重新获取")
        assertNull(Accounts.user(phone))
        // A refused registration creates no user and starts no screen.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun forgotPasswordResetsBySmsCode() {
        // signedInUser stores a session, which the forgot-password screen reads to prefill the
        // phone.
        val phone = signedInUser("old-pass")
        val oldToken = LoginStore.getToken(context)
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        val root = screen.window.decorView
        assertEquals(phone, root.findViewById<TextView>(R.id.phone).text.toString())
        root.findViewById<View>(R.id.get_code_btn).performClick()
        waitFor("code sent") { root.findViewById<TextView>(R.id.code_hint).text.endsWith("已发送") }
        root.type(R.id.sms_code, Accounts.smsCode(phone)!!)
        root.type(R.id.new_password, "new-pass")
        root.type(R.id.confirm_password, "new-pass")
        root.findViewById<View>(R.id.reset_btn).performClick()
        waitFor("reset") { screen.isFinishing }
        assertTrue(Accounts.checkPassword(phone, "new-pass"))
        assertFalse(Accounts.checkPassword(phone, "old-pass"))
        // A reset revokes the old token on the server and also clears the local session.
        assertNull("a reset ends the old session", Accounts.userForToken(oldToken))
        assertFalse(LoginStore.isLoggedIn(context))
    }

    @Test
    fun changePasswordChecksTheOldOneAndNicknameIsSaved() {
        val phone = signedInUser("old-pass")
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val root = screen.window.decorView
        // A wrong old password gets the same message as a wrong login and leaves the password
        // unchanged.
        root.type(R.id.old_password, "not-it")
        root.type(R.id.new_password, "new-pass")
        root.findViewById<View>(R.id.submit).performClick()
        waitForToast("手机号或密码错误")
        assertTrue(Accounts.checkPassword(phone, "old-pass"))

        root.type(R.id.old_password, "old-pass")
        root.findViewById<View>(R.id.submit).performClick()
        waitFor("password changed") { screen.isFinishing }
        assertTrue(Accounts.checkPassword(phone, "new-pass"))
        // Unlike a reset, a password change keeps the current session valid on the server.
        assertEquals(phone, Accounts.userForToken(LoginStore.getToken(context))?.phone)

        val nickname = Robolectric.buildActivity(ChangeNicknameActivity::class.java).setup().get()
        // The nickname screen opens prefilled with the locally stored nickname.
        assertEquals(LoginStore.getNickname(context), nickname.findViewById<TextView>(R.id.input).text.toString())
        nickname.window.decorView.type(R.id.input, "价值投资")
        nickname.findViewById<View>(R.id.submit).performClick()
        waitFor("nickname saved") { nickname.isFinishing }
        // Saving updates both the server's user and the local copy.
        assertEquals("价值投资", Accounts.user(phone)?.nickname)
        assertEquals("价值投资", LoginStore.getNickname(context))
    }
}
