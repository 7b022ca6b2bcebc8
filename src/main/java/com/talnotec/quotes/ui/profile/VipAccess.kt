/*
 * Decides whether the signed-in user may use members-only features and prompts them when they may
 * not. isVip answers from the locally stored level and expiry, while ensureVip asks the server
 * through verifyVipWithServer. That check runs on a worker thread and the caller waits a bounded
 * time. The server result is written back to LoginStore and cached per token for a short TTL.
 * Callers get true only for a confirmed VIP; otherwise the user is sent to re-login, shown a toast
 * or offered the membership dialog.
 */
package com.talnotec.quotes.ui.profile

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.SessionRefresher

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object VipAccess {
    /**
     * ensureVip blocks its caller for at most this long while waiting for the server check.
     */
    private const val SERVER_CHECK_TIMEOUT_MS = 3000L
    /**
     * A server verdict for the same token is reused for this long without a new request.
     */
    private const val SERVER_CHECK_TTL_MS = 15000L

    /**
     * The three cache fields are written on the worker thread and read on the caller's thread, so
     * they are volatile to make those writes visible.
     */
    @Volatile
    private var lastServerCheckAt: Long = 0L

    @Volatile
    private var lastServerVip: Boolean = false

    @Volatile
    private var lastServerCheckToken: String = ""

    /**
     * Offline check: true if the stored level contains "vip" in any case, or if the stored expiry
     * parses to a future instant.
     */
    fun isVip(context: Context): Boolean {
        val level = LoginStore.getMemberLevel(context).trim()
        if (level.contains("vip", ignoreCase = true)) return true
        val expiresAt = parseExpireToMillis(LoginStore.getMemberExpiresAt(context).trim())
        return expiresAt > System.currentTimeMillis()
    }

    /**
     * Requires a login and a non-blank token, then defers to ensureVip for the server verdict.
     */
    fun ensureVipForNavigation(activity: AppCompatActivity, featureName: String): Boolean {
        val context = activity
        val token = LoginStore.getToken(context).trim()
        if (!LoginStore.isLoggedIn(context) || token.isBlank()) {
            SessionNavigator.forceReLogin(activity)
            return false
        }
        // 会员状态以服务端校验结果为准。
        return ensureVip(activity, featureName)
    }

    /**
     * Returns true only when the server (or its cached verdict) confirms VIP. Auth expiry leads to
     * forced re-login, check errors to a long toast, and a non-VIP result to the upgrade dialog.
     */
    fun ensureVip(activity: AppCompatActivity, featureName: String): Boolean {
        val context = activity
        val token = LoginStore.getToken(context).trim()
        if (!LoginStore.isLoggedIn(context) || token.isBlank()) {
            SessionNavigator.forceReLogin(activity)
            return false
        }
        val check = verifyVipWithServer(context, token)
        if (check.authExpired) {
            SessionNavigator.forceReLogin(activity)
            return false
        }
        if (check.shouldBlockForError) {
            Toast.makeText(context, check.message, Toast.LENGTH_LONG).show()
            return false
        }
        if (check.isVip) return true
        showVipDialog(activity, featureName)
        return false
    }

    /**
     * authExpired and shouldBlockForError are never both set by the code below; message is only
     * meaningful alongside shouldBlockForError.
     */
    private data class VipCheckResult(
        val isVip: Boolean,
        val authExpired: Boolean = false,
        val shouldBlockForError: Boolean = false,
        val message: String = "",
    )

    private fun verifyVipWithServer(context: Context, token: String): VipCheckResult {
        val nowMs = System.currentTimeMillis()
        /**
         * Cache hit: same token and at most 15000 ms since the last successful check, so no
         * request is made.
         */
        if (lastServerCheckToken == token && nowMs - lastServerCheckAt <= SERVER_CHECK_TTL_MS) {
            return VipCheckResult(lastServerVip)
        }
        val latch = CountDownLatch(1)
        /**
         * Every Exception path sets its own result, so this default only survives if the worker
         * throws something outside Exception before setting one.
         */
        val result = AtomicReference(
            VipCheckResult(
                isVip = false,
                shouldBlockForError = true,
                message = "会员状态校验中，请稍后重试",
            )
        )
        Thread {
            try {
                val profile = ApiClient.fetchMembershipStatus(token)
                // A blank backend level is stored as the ordinary-user label, which isVipLevel
                // treats as non-VIP.
                val backendLevel = profile.memberLevel.ifBlank { "普通用户" }
                val backendExpiresAt = LoginStore.normalizeMemberExpires(profile.membershipExpiresAt)
                LoginStore.setMemberLevel(context, backendLevel)
                LoginStore.setMemberExpiresAt(context, backendExpiresAt)
                val validByExpire = parseExpireToMillis(backendExpiresAt) > System.currentTimeMillis()
                val levelVip = isVipLevel(backendLevel)
                // Either a VIP-style level or an unexpired date is enough; for example, a plain
                // level with an expiry 30 days ahead still counts.
                val valid = levelVip || validByExpire
                lastServerCheckToken = token
                lastServerCheckAt = System.currentTimeMillis()
                lastServerVip = valid
                result.set(VipCheckResult(isVip = valid))
            } catch (e: Exception) {
                // On an auth-expired error, one forced session refresh is attempted.
                if (LoginStore.isAuthExpiredMessage(e.message)) {
                    val refreshed = runCatching { SessionRefresher.refreshIfPossible(context, true) }
                        .getOrDefault(false)
                    val latestToken = LoginStore.getToken(context).trim()
                    // The lookup is retried only when the refresh produced a different non-blank
                    // token, and that retry's verdict is cached under the new token.
                    if (refreshed && latestToken.isNotBlank() && latestToken != token) {
                        runCatching {
                            val profile = ApiClient.fetchMembershipStatus(latestToken)
                            val backendLevel = profile.memberLevel.ifBlank { "普通用户" }
                            val backendExpiresAt =
                                LoginStore.normalizeMemberExpires(profile.membershipExpiresAt)
                            LoginStore.setMemberLevel(context, backendLevel)
                            LoginStore.setMemberExpiresAt(context, backendExpiresAt)
                            val validByExpire =
                                parseExpireToMillis(backendExpiresAt) > System.currentTimeMillis()
                            val levelVip = isVipLevel(backendLevel)
                            val valid = levelVip || validByExpire
                            lastServerCheckToken = latestToken
                            lastServerCheckAt = System.currentTimeMillis()
                            lastServerVip = valid
                            result.set(VipCheckResult(isVip = valid))
                        }.onFailure {
                            result.set(
                                VipCheckResult(
                                    isVip = false,
                                    shouldBlockForError = true,
                                    message = "会员状态校验失败，请重试",
                                )
                            )
                        }
                    } else {
                        // Refresh failed or gave the same token: local membership and the cache
                        // are wiped, and authExpired makes ensureVip force a re-login.
                        clearVipState(context)
                        lastServerCheckToken = ""
                        lastServerCheckAt = 0L
                        lastServerVip = false
                        result.set(VipCheckResult(isVip = false, authExpired = true))
                    }
                } else {
                    // Other failures block with a message and leave the cache untouched, so the
                    // next call tries the server again.
                    result.set(
                        VipCheckResult(
                            isVip = false,
                            shouldBlockForError = true,
                            message = "会员状态校验失败，请重试",
                        )
                    )
                }
            } finally {
                // Counting down in finally releases the waiting caller on every outcome.
                latch.countDown()
            }
        }.start()
        /**
         * An interrupt while waiting is treated like a timeout.
         */
        val finished = try {
            latch.await(SERVER_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            false
        }
        /**
         * On timeout the worker keeps running and may still update LoginStore and the cache after
         * this return.
         */
        if (!finished) {
            return VipCheckResult(
                isVip = false,
                shouldBlockForError = true,
                message = "会员状态校验超时，请重试",
            )
        }
        return result.get()
    }

    /**
     * The positive button opens MemberCenterActivity; the negative button only dismisses.
     */
    fun showVipDialog(activity: AppCompatActivity, featureName: String) {
        AlertDialog.Builder(activity)
            .setTitle("会员功能")
            .setMessage("$featureName 仅限VIP会员使用，请先开通会员。")
            .setPositiveButton("去开通") { _, _ ->
                activity.startActivity(Intent(activity, MemberCenterActivity::class.java))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Returns epoch milliseconds, or 0 when nothing matches. Numbers: 1700000000000 is returned as
     * is, 1700000000 becomes 1700000000000, 30 becomes now + 2592000000, and 6000 or a negative
     * value becomes 0.
     */
    private fun parseExpireToMillis(raw: String): Long {
        val text = raw.trim()
        if (text.isEmpty()) return 0L
        val asLong = text.toLongOrNull()
        if (asLong != null) {
            // 支持两种格式：毫秒时间戳/秒时间戳(按1000倍转换)
            return when {
                asLong > 10_000_000_000L -> asLong
                asLong > 1_000_000_000L -> asLong * 1000L
                // 兼容直接返回天数
                asLong in 1..5000L -> System.currentTimeMillis() + asLong * 24L * 60L * 60L * 1000L
                else -> 0L
            }
        }
        // Longest pattern first: DateFormat.parse(String) need not consume the whole text, so a
        // shorter pattern would accept a full timestamp and drop its time part. Parsing uses the
        // device's default time zone.
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
        )
        for (pattern in patterns) {
            try {
                val fmt = SimpleDateFormat(pattern, Locale.getDefault())
                val date = fmt.parse(text)
                if (date != null) return date.time
            } catch (_: Exception) {
                // try next pattern
            }
        }
        return 0L
    }

    /**
     * Exclusion words are checked before VIP words, so "VIP regular" is not VIP, while "vip" or
     * the month-card, quarter and year-card words qualify.
     */
    private fun isVipLevel(level: String): Boolean {
        val text = level.trim().lowercase()
        if (text.isBlank()) return false
        if (text.contains("normal") || text.contains("普通") || text.contains("regular")) return false
        return text.contains("vip") ||
            text.contains("月卡") ||
            text.contains("季") ||
            text.contains("年卡")
    }

    /**
     * The empty expiry parses to 0, so isVip reports false afterwards.
     */
    private fun clearVipState(context: Context) {
        LoginStore.setMemberLevel(context, "普通用户")
        LoginStore.setMemberExpiresAt(context, "")
    }
}
