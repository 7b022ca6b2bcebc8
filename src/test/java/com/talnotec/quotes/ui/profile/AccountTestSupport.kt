package com.talnotec.quotes.ui.profile

import android.os.Looper
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Accounts

/** Runs the main looper until [done] holds (the app's workers post back to it), at most 10 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Waits until a toast with [text] has been shown (workers may show another one after it). */
fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.showedToast(text) }

/** A phone number no other test uses. */
fun newPhone(): String = "139" + (10_000_000 + (Math.random() * 89_999_999).toLong())

/** A stand-in user logged in through the backend, with the session stored as the app stores it. */
fun signedInUser(password: String = "pass1234", autoLogin: Boolean = false): String {
    val phone = newPhone()
    Accounts.createUser(phone, password)
    val context = RuntimeEnvironment.getApplication()
    val login = ApiClient.loginV1(phone, password, "test")
    LoginStore.saveSession(context, login.userId, login.phone, login.token, "")
    LoginStore.setNickname(context, login.nickname)
    LoginStore.saveLoginInput(context, phone, password, autoLogin, autoLogin)
    return phone
}
