package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talnotec.quotes.MainActivity
import com.talnotec.quotes.R
import com.talnotec.quotes.TalnotecQuotesApp
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PrivatePushClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

/** The login screen, the session refresh on start and the forced re-login after the token expired. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standin.StandinServer.start()
    }

    @After
    fun tearDown() = PrivatePushClient.stop()

    @Test
    fun loginScreenKeepsAutoLoginStartsPushAndOpensMain() {
        val phone = newPhone()
        Accounts.createUser(phone, "pass1234")
        // launch_main_on_success makes a successful login finish this screen and start
        // MainActivity.
        val intent = Intent().putExtra("prefill_phone", phone).putExtra("launch_main_on_success", true)
        val screen = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals(phone, screen.findViewById<TextView>(R.id.login_phone).text.toString())
        screen.findViewById<TextView>(R.id.login_password).text = "pass1234"
        screen.findViewById<CheckBox>(R.id.remember_password).isChecked = true
        screen.findViewById<CheckBox>(R.id.auto_login).isChecked = true
        screen.findViewById<View>(R.id.login_btn).performClick()
        waitFor("main screen") { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(LoginStore.isAutoLogin(context))
        assertEquals("pass1234", LoginStore.getSavedPassword(context))
        // The raw preference must hold something other than the plain password, while
        // getSavedPassword above returns the plain one.
        val stored = context.getSharedPreferences("talnotec_login", 0).getString("login_password", "").orEmpty()
        assertTrue("kept encrypted: $stored", stored.isNotBlank() && !stored.contains("pass1234"))
        waitFor("push socket") { PushSocket.isConnected(phone) }
    }

    @Test
    fun appStartLogsInAgainWithTheSavedLogin() {
        signedInUser(autoLogin = true)
        val expired = LoginStore.getToken(context)
        Accounts.expireToken(expired)
        (context as TalnotecQuotesApp).onCreate()
        // The wait only needs the token to change; the next line checks that the server accepts
        // the new one.
        waitFor("new session") { LoginStore.getToken(context) != expired }
        assertTrue(Accounts.userForToken(LoginStore.getToken(context)) != null)
    }

    /** The 我的 tab opened logged out, so that the one load after [signedInUser] runs on resume. */
    private fun openProfileTab(): org.robolectric.android.controller.ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_profile
        // Logged out, the card shows "立即登录". Opening the tab before signing in means the session
        // is first seen on the later resume.
        waitFor("profile card") { main.get().findViewById<TextView>(R.id.user_vip_state)?.text == "立即登录" }
        return main
    }

    @Test
    fun expiredTokenOnProfileTabIsRefreshedWithSavedLogin() {
        val main = openProfileTab()
        signedInUser(autoLogin = true)
        val expired = LoginStore.getToken(context)
        Accounts.expireToken(expired)
        // Pause and resume reload the card: the expired token is replaced through the saved login,
        // and the ordinary member card appears.
        main.pause().resume()
        waitFor("card after refresh") { main.get().findViewById<TextView>(R.id.user_vip_state).text == "普通会员" }
        assertNotEquals(expired, LoginStore.getToken(context))
        assertTrue(LoginStore.isLoggedIn(context))
    }

    @Test
    fun expiredTokenWithoutSavedLoginLogsOutAndReLoginReturnsToMain() {
        val main = openProfileTab()
        val phone = signedInUser(autoLogin = false)
        Accounts.expireToken(LoginStore.getToken(context))
        main.pause().resume()
        // Without a saved login, the expired session is cleared with a toast.
        waitForToast("登录状态已失效，请重新登录")
        assertFalse(LoginStore.isLoggedIn(context))

        // Even with the session cleared, forceReLogin prefills the phone, and logging in there
        // returns to main with a new token.
        SessionNavigator.forceReLogin(main.get())
        val relogin = shadowOf(main.get()).nextStartedActivity
        assertEquals(phone, relogin.getStringExtra("prefill_phone"))
        val screen = Robolectric.buildActivity(LoginActivity::class.java, relogin).setup().get()
        screen.findViewById<TextView>(R.id.login_password).text = "pass1234"
        screen.findViewById<View>(R.id.login_btn).performClick()
        waitFor("main again") { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertNotEquals("", LoginStore.getToken(context))
    }
}
