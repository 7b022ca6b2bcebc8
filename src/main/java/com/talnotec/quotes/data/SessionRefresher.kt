/*
 * Silently logs in again with the saved phone and password when auto-login and remember-password
 * are both on. It stores the new session and profile fields in LoginStore and starts the push
 * client. refreshOnAppStart runs a forced refresh on a background thread and swallows errors.
 * refreshIfPossible can be called directly and throws on failure. A lock-guarded flag allows one
 * refresh at a time.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.os.Build
import org.json.JSONException

object SessionRefresher {
  private const val REFRESH_INTERVAL_MS = 60 * 1000L

  private val lock = Any()
  @Volatile
  private var lastRefreshAt: Long = 0L
  @Volatile
  private var refreshing: Boolean = false

  fun refreshOnAppStart(context: Context) {
    Thread {
      runCatching { refreshIfPossible(context, force = true) }
    }.start()
  }

  @Throws(JSONException::class)
  fun refreshIfPossible(context: Context, force: Boolean = false): Boolean {
    val appContext = context.applicationContext
    if (!LoginStore.isAutoLogin(appContext) || !LoginStore.isRememberPassword(appContext)) return false

    val phone = LoginStore.getPhone(appContext).trim()
    val password = LoginStore.getSavedPassword(appContext)
    if (phone.isBlank() || password.isBlank()) return false

    synchronized(lock) {
      val now = System.currentTimeMillis()
      // A caller arriving while another refresh is in flight gets false immediately.
      if (refreshing) return false
      // Example: success at 0 s, unforced call at 30 s returns true with no network request.
      if (!force && now - lastRefreshAt < REFRESH_INTERVAL_MS) return true
      // Setting the flag inside the lock makes check-and-set atomic; finally clears it even when
      // login throws.
      refreshing = true
    }

    try {
      val deviceInfo = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.RELEASE}"
      val session = ApiClient.loginV1(phone = phone, password = password, deviceInfo = deviceInfo)
      LoginStore.saveSession(appContext, session.userId, session.phone, session.token, "")
      LoginStore.setMemberLevel(appContext, session.memberLevel)
      if (session.nickname.isNotBlank()) {
        LoginStore.setNickname(appContext, session.nickname)
      }
      if (session.membershipExpiresAt.isNotBlank()) {
        LoginStore.setMemberExpiresAt(appContext, session.membershipExpiresAt)
      }
      // Re-saves the inputs so the stored phone matches the server's value and both flags stay on.
      LoginStore.saveLoginInput(
        context = appContext,
        phone = session.phone,
        password = password,
        rememberPassword = true,
        autoLogin = true
      )
      PrivatePushClient.ensureStarted(appContext)
      // Only set after success, so a failed attempt does not start the interval.
      lastRefreshAt = System.currentTimeMillis()
      return true
    } finally {
      refreshing = false
    }
  }
}
