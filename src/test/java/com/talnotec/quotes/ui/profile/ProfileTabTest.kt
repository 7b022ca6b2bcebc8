/*
 * Runs the 我的 tab inside MainActivity for a user from signedInUser: the user card, the fast-quote
 * and theme switches, the three text pages and logout. The card loads on resume, so the test
 * grants a membership on the server and then pauses and resumes the controller to make it reload.
 * The push client is started explicitly before logout so the test can check that logging out
 * closes the socket. tearDown stops the push client either way.
 */
package com.talnotec.quotes.ui.profile

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talnotec.quotes.MainActivity
import com.talnotec.quotes.R
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PrivatePushClient
import com.talnotec.quotes.data.QuoteSpeedStore
import com.talnotec.quotes.data.ThemeModeStore
import com.talnotec.quotes.ui.common.CommonTextActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Accounts
import standin.PushSocket

/** The 我的 tab: user card with the server's membership, the two switches, the text pages and log out. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standin.StandinServer.start()
    }

    @After
    fun tearDown() = PrivatePushClient.stop()

    @Test
    fun profileTabShowsMembershipSettingsPagesAndLogsOut() {
        val phone = signedInUser()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_profile
        // The lambda looks the view up on every call because the tab's views may not exist yet; ?.
        // yields null until they do.
        val vipState = { main.findViewById<TextView>(R.id.user_vip_state)?.text?.toString() }
        waitFor("card") { vipState() == "普通会员" }
        assertEquals(LoginStore.getNickname(context), main.findViewById<TextView>(R.id.user_nickname).text.toString())
        // With no membership there is no expiry, so "-" is shown.
        assertEquals("到期时间：-", main.findViewById<TextView>(R.id.user_expire_or_days).text.toString())

        // Ten days minus a minute must still show 10 days left, so partial days are not truncated.
        Accounts.grantMembership(phone, "VIP月卡", System.currentTimeMillis() + 10 * 86_400_000L - 60_000L)
        // Pausing and resuming triggers the card reload that picks up the new membership.
        controller.pause().resume()
        waitFor("VIP card") { vipState() == "VIP会员" }
        assertTrue(main.findViewById<TextView>(R.id.user_expire_or_days).text.endsWith("（剩余10天）"))
        assertEquals("VIP月卡", LoginStore.getMemberLevel(context))

        main.findViewById<View>(R.id.menu_fast_quote).performClick()
        // One click turns fast quotes off here, and the toast names the mode now in use.
        assertFalse(QuoteSpeedStore.isFastQuoteEnabled(context))
        assertEquals("已切换为普通行情", ShadowToast.getTextOfLatestToast())
        main.findViewById<View>(R.id.menu_theme_follow_system).performClick()
        assertTrue(ThemeModeStore.isFollowSystem(context))
        assertEquals(main.getString(R.string.theme_follow_system_enabled), ShadowToast.getTextOfLatestToast())

        // Each menu entry opens CommonTextActivity with a title, and the titles are collected in
        // click order.
        val titles = listOf(R.id.menu_agreement, R.id.menu_contact, R.id.menu_about).map {
            main.findViewById<View>(it).performClick()
            val page = shadowOf(main).nextStartedActivity
            assertEquals(CommonTextActivity::class.java.name, page.component?.className)
            page.getStringExtra("title")
        }
        assertEquals(listOf("使用协议", "联系客服", "关于软件"), titles)

        PrivatePushClient.ensureStarted(context)
        waitFor("push socket") { PushSocket.isConnected(phone) }
        // Logout works in place: the card resets to the logged-out state and the button hides,
        // while the socket closes asynchronously.
        main.findViewById<View>(R.id.logout_btn).performClick()
        assertFalse(LoginStore.isLoggedIn(context))
        assertEquals("未登录", main.findViewById<TextView>(R.id.user_nickname).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.logout_btn).visibility)
        waitFor("push socket closed") { !PushSocket.isConnected(phone) }
    }
}
