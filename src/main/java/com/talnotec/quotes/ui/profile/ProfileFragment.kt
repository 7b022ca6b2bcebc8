/*
 * Drives the profile tab: it looks up its views, wires menu rows to other screens and to two
 * stored preference switches, and shows the signed-in user's membership. Membership loading runs
 * from onViewCreated and again on every onResume. It checks LoginStore, fetches status through
 * ApiClient on a background thread, writes the result back into LoginStore and renders it on the
 * UI thread. An expired session leads to a SessionRefresher attempt and a full reload on success,
 * or to a cleared session on failure. Expiry values may be epoch seconds, epoch milliseconds or
 * date text; they are shown as a readable date plus whole days left.
 */
package com.talnotec.quotes.ui.profile

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PrivatePushClient
import com.talnotec.quotes.data.QuoteSpeedStore
import com.talnotec.quotes.data.SessionRefresher
import com.talnotec.quotes.data.ThemeModeStore
import com.talnotec.quotes.ui.common.CommonTextActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProfileFragment : Fragment(R.layout.fragment_profile) {
    private lateinit var userCard: View
    private lateinit var userNickname: TextView
    private lateinit var userVipState: TextView
    private lateinit var userExpireOrDays: TextView
    private lateinit var menuMemberCenter: View
    private lateinit var menuAccountSecurity: View
    private lateinit var menuFastQuote: View
    private lateinit var fastQuoteSwitch: SwitchMaterial
    private lateinit var menuThemeFollowSystem: View
    private lateinit var themeFollowSystemSwitch: SwitchMaterial
    /**
     * True only while syncThemeFollowSystemToggle writes the stored setting into the switch, so
     * the change listener ignores that update instead of saving it back, re-applying the theme and
     * showing a toast.
     */
    private var bindingThemeSwitch = false
    private lateinit var menuAgreement: View
    private lateinit var menuContact: View
    private lateinit var menuAbout: View
    private lateinit var logoutBtn: MaterialButton

    /**
     * Every lateinit view field is assigned before any listener is set or any refresh runs,
     * because those later calls read the fields and would throw if they came first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userCard = view.findViewById(R.id.user_card)
        userNickname = view.findViewById(R.id.user_nickname)
        userVipState = view.findViewById(R.id.user_vip_state)
        userExpireOrDays = view.findViewById(R.id.user_expire_or_days)

        menuMemberCenter = view.findViewById(R.id.menu_member_center)
        menuAccountSecurity = view.findViewById(R.id.menu_account_security)
        menuFastQuote = view.findViewById(R.id.menu_fast_quote)
        fastQuoteSwitch = view.findViewById(R.id.switch_fast_quote)
        menuThemeFollowSystem = view.findViewById(R.id.menu_theme_follow_system)
        themeFollowSystemSwitch = view.findViewById(R.id.switch_theme_follow_system)
        menuAgreement = view.findViewById(R.id.menu_agreement)
        menuContact = view.findViewById(R.id.menu_contact)
        menuAbout = view.findViewById(R.id.menu_about)
        logoutBtn = view.findViewById(R.id.logout_btn)

        userCard.setOnClickListener {
            startActivity(Intent(requireContext(), AccountSecurityActivity::class.java))
        }
        menuMemberCenter.setOnClickListener {
            startActivity(Intent(requireContext(), MemberCenterActivity::class.java))
        }
        menuAccountSecurity.setOnClickListener {
            startActivity(Intent(requireContext(), AccountSecurityActivity::class.java))
        }
        bindFastQuoteToggle()
        bindThemeFollowSystemToggle()
        menuAgreement.setOnClickListener { startTextPage("使用协议", AgreementTexts.userAgreement()) }
        menuContact.setOnClickListener { startTextPage("联系客服", "客服邮箱：support@mail.example") }
        menuAbout.setOnClickListener { startTextPage("关于软件", aboutText()) }
        logoutBtn.setOnClickListener {
            logoutAccount()
        }

        refreshMemberStatus()
    }

    /**
     * Re-reads the theme setting and membership each time the tab becomes visible, so changes made
     * in other screens show up; on first display the status fetch therefore runs twice, once from
     * onViewCreated and once here.
     */
    override fun onResume() {
        super.onResume()
        syncThemeFollowSystemToggle()
        refreshMemberStatus()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 深浅色切换后同步“跟随系统”开关状态。
        syncThemeFollowSystemToggle()
    }

    private fun bindFastQuoteToggle() {
        val ctx = requireContext()
        // The stored value is applied before the listener is attached, so loading it does not save
        // it again or show a toast.
        fastQuoteSwitch.isChecked = QuoteSpeedStore.isFastQuoteEnabled(ctx)

        // 点击整行也可直接切换，避免只点 Switch 才生效。
        menuFastQuote.setOnClickListener {
            fastQuoteSwitch.toggle()
        }

        // Fires for taps on the row and on the switch alike, so every change is persisted and
        // confirmed the same way.
        fastQuoteSwitch.setOnCheckedChangeListener { _, checked ->
            QuoteSpeedStore.setFastQuoteEnabled(requireContext(), checked)
            Toast.makeText(
                requireContext(),
                if (checked) "已开启急速行情" else "已切换为普通行情",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun bindThemeFollowSystemToggle() {
        // The first sync runs before any listener exists; the guard flag covers the later syncs
        // from onResume and configuration changes.
        syncThemeFollowSystemToggle()
        menuThemeFollowSystem.setOnClickListener {
            themeFollowSystemSwitch.toggle()
        }
        themeFollowSystemSwitch.setOnCheckedChangeListener { _, checked ->
            if (bindingThemeSwitch) return@setOnCheckedChangeListener
            // applyTheme receives only a context, so the new choice is stored before it is called.
            ThemeModeStore.setFollowSystem(requireContext(), checked)
            // 立即应用主题设置，并让当前页面套用新的日夜模式。
            ThemeModeStore.applyTheme(requireContext())
            (activity as? AppCompatActivity)?.delegate?.applyDayNight()
            Toast.makeText(
                requireContext(),
                getString(if (checked) R.string.theme_follow_system_enabled else R.string.theme_follow_system_disabled),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun syncThemeFollowSystemToggle() {
        bindingThemeSwitch = true
        themeFollowSystemSwitch.isChecked = ThemeModeStore.isFollowSystem(requireContext())
        bindingThemeSwitch = false
    }

    /**
     * Uses context instead of requireContext so a call after the fragment detaches returns
     * quietly. A logged-in flag and a non-blank token are both required; if either is missing, the
     * logged-out card is shown and no network call is made.
     */
    private fun refreshMemberStatus() {
        val ctx = context ?: return
        if (!LoginStore.isLoggedIn(ctx)) {
            renderLoggedOut()
            return
        }
        val token = LoginStore.getToken(ctx)
        if (token.isBlank()) {
            renderLoggedOut()
            return
        }
        // Shown before the fetch, so logging out works while status is loading and after a failed
        // fetch.
        logoutBtn.visibility = View.VISIBLE

        Thread {
            try {
                val membership = ApiClient.fetchMembershipStatus(token)
                // With no activity the result is dropped; the context check inside covers a detach
                // between posting and running.
                activity?.runOnUiThread {
                    val uiCtx = context ?: return@runOnUiThread
                    val nick = LoginStore.getNickname(uiCtx)
                    val remoteLevel = membership.memberLevel
                    // A blank remote level keeps the stored one. For example, a remote "" with a
                    // stored "vip" still shows VIP, and the chosen level is written back either
                    // way.
                    val level = if (remoteLevel.isBlank()) LoginStore.getMemberLevel(uiCtx) else remoteLevel
                    val remoteExpire = LoginStore.normalizeMemberExpires(membership.membershipExpiresAt)
                    LoginStore.setMemberLevel(uiCtx, level)
                    // The stored expiry is replaced only by a non-blank normalized value, so a
                    // missing server date does not erase a known one.
                    if (remoteExpire.isNotBlank()) {
                        LoginStore.setMemberExpiresAt(uiCtx, remoteExpire)
                    }
                    userNickname.text = if (nick.isBlank()) "用户" else nick
                    userVipState.text = if (isVip(level)) "VIP会员" else "普通会员"
                    userExpireOrDays.text = buildExpireText(if (remoteExpire.isBlank()) LoginStore.getMemberExpiresAt(uiCtx) else remoteExpire)
                }
            } catch (e: Exception) {
                // An expired session first tries a refresh, here on the worker thread because it
                // logs in again over the network. On success the whole status load runs again.
                // Otherwise the session is cleared so the screen stays logged out.
                val authExpired = LoginStore.isAuthExpiredMessage(e.message)
                // Any exception from the refresh becomes false through getOrDefault, and a null
                // context also counts as not refreshed.
                val refreshed = authExpired && runCatching {
                    context?.let { SessionRefresher.refreshIfPossible(it, true) } ?: false
                }.getOrDefault(false)
                activity?.runOnUiThread {
                    val uiCtx = context ?: return@runOnUiThread
                    if (authExpired) {
                        if (refreshed) {
                            // Starts over: re-reads the login state and token from LoginStore and
                            // launches a new fetch thread.
                            refreshMemberStatus()
                        } else {
                            LoginStore.clearSession(uiCtx)
                            renderLoggedOut()
                            Toast.makeText(uiCtx, "登录状态已失效，请重新登录", Toast.LENGTH_LONG).show()
                        }
                        return@runOnUiThread
                    }
                    // Failures that are not auth expiry keep the session and render from the
                    // values cached in LoginStore.
                    val level = LoginStore.getMemberLevel(uiCtx)
                    val nick = LoginStore.getNickname(uiCtx)
                    userNickname.text = if (nick.isBlank()) "用户" else nick
                    userVipState.text = if (isVip(level)) "VIP会员" else "普通会员"
                    userExpireOrDays.text = buildExpireText(LoginStore.getMemberExpiresAt(uiCtx))
                }
            }
        }.start()
    }

    private fun renderLoggedOut() {
        userNickname.text = "未登录"
        userVipState.text = "立即登录"
        userExpireOrDays.text = "未登录，登录后查看会员状态"
        logoutBtn.visibility = View.GONE
    }

    /**
     * Only local state changes here: the stored session is cleared, the push client is stopped and
     * the card is reset.
     */
    private fun logoutAccount() {
        val ctx = requireContext()
        LoginStore.clearSession(ctx)
        PrivatePushClient.stop()
        Toast.makeText(ctx, "已退出账号", Toast.LENGTH_SHORT).show()
        renderLoggedOut()
    }

    /**
     * Negative markers are checked first, so "normal vip" is not VIP. Lowercasing with Locale.ROOT
     * makes the match case-insensitive. A blank level, or one with no known marker such as "gold",
     * is not VIP.
     */
    private fun isVip(level: String): Boolean {
        val v = level.trim().lowercase(Locale.ROOT)
        if (v.isBlank()) return false
        if (v.contains("normal") || v.contains("普通") || v.contains("regular")) return false
        return v.contains("vip") || v.contains("月卡") || v.contains("季度") || v.contains("季卡") || v.contains("年卡")
    }

    /**
     * Normalizes the input first, so stored and server values follow the same rule. If the date
     * cannot be parsed, days is "--" and the raw text is shown with no remaining-days suffix.
     */
    private fun buildExpireText(expire: String): String {
        val normalized = LoginStore.normalizeMemberExpires(expire)
        if (normalized.isBlank()) return "到期时间：-"
        val days = formatDaysLeft(normalized)
        val readable = formatExpireReadable(normalized)
        return if (days == "--") {
            "到期时间：$readable"
        } else {
            "到期时间：$readable（剩余${days}天）"
        }
    }

    /**
     * Partial days round up: 1.2 days left is 103,680,000 ms, and ceil gives 2. An expiry at or
     * before now gives "0", and an unparseable one gives "--".
     */
    private fun formatDaysLeft(expiresAt: String): String {
        val expireTs = parseExpireToMillis(expiresAt)
        if (expireTs <= 0L) return "--"
        val remain = expireTs - System.currentTimeMillis()
        if (remain <= 0L) return "0"
        return kotlin.math.ceil(remain / 86_400_000.0).toInt().toString()
    }

    private fun formatExpireReadable(raw: String): String {
        val value = raw.trim()
        val ts = parseExpireToMillis(value)
        // Text that cannot be parsed is shown as it is, so an unexpected format still displays
        // something.
        if (ts <= 0L) return if (value.isBlank()) "-" else value
        // SimpleDateFormat uses the device's default time zone here.
        return SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(Date(ts))
    }

    private fun parseExpireToMillis(raw: String): Long {
        val value = raw.trim()
        if (value.isEmpty()) return 0L

        // Values above 10,000,000,000 are taken as milliseconds and values above 1,000,000,000 as
        // seconds; for example, 1,700,000,000 becomes 1,700,000,000,000 ms. Values at or below
        // 1,000,000,000, including 0 and negatives, return 0, which callers treat as unparseable.
        val numeric = value.toLongOrNull()
        if (numeric != null) {
            return when {
                numeric > 10_000_000_000L -> numeric
                numeric > 1_000_000_000L -> numeric * 1000L
                else -> 0L
            }
        }
        // Longest pattern first, because SimpleDateFormat.parse accepts a matching prefix: trying
        // the date-only pattern first would parse a full timestamp but lose its time of day. Text
        // is read in the default time zone.
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"
        )
        for (pattern in patterns) {
            // A parse failure throws ParseException, which runCatching turns into null so the next
            // pattern is tried.
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.CHINA).parse(value)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return 0L
    }

    private fun startTextPage(title: String, content: String) {
        startActivity(
            Intent(requireContext(), CommonTextActivity::class.java)
                .putExtra("title", title)
                .putExtra("content", content)
        )
    }

    private fun aboutText(): String {
        return "关于智投行情\n\n智投行情是一款面向投资者的信息终端应用，提供行情、资讯、数据入口和会员功能。\n当前版本：1.2"
    }

    companion object {
        fun newInstance(): ProfileFragment = ProfileFragment()
    }
}
