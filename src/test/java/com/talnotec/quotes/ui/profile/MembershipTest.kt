package com.talnotec.quotes.ui.profile

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.talnotec.quotes.MainActivity
import com.talnotec.quotes.R
import com.talnotec.quotes.data.Endpoint
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.PrivatePushClient
import com.talnotec.quotes.ui.common.CommonTextActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Accounts
import java.time.Duration

/** The member center (status, plans, buying), the redeem screen and the VIP gate against the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds in one day, used to build membership expiry times.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        standin.StandinServer.start()
    }

    @After
    fun tearDown() = PrivatePushClient.stop()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only rows the RecyclerView has laid out have a view holder. mapNotNull drops unbound
     * positions, so the list can be shorter than itemCount.
     */
    private fun planRows(screen: MemberCenterActivity): List<View> {
        val recycler = screen.findViewById<RecyclerView>(R.id.plan_list_recycler)
        return (0 until recycler.adapter!!.itemCount).mapNotNull { recycler.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun planLabels(screen: MemberCenterActivity) = planRows(screen).map { it.findViewById<TextView>(R.id.plan_label).text.toString() }

    /** Bounded steps of the 5 s foreground refresh: the clock moves on [seconds], then the workers' replies are run. */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun memberCenterFromProfileTabShowsSortedPlansAndRefreshesInForeground() {
        val phone = signedInUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_profile
        waitFor("profile tab") { main.findViewById<View>(R.id.menu_member_center) != null }
        main.findViewById<View>(R.id.menu_member_center).performClick()
        // The member center is built from the intent the profile menu fired, so the test follows
        // the same launch path a user takes.
        val controller = Robolectric.buildActivity(MemberCenterActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val screen = controller.get()

        // Sorted by `sort`, then by days; the disabled weekly card is hidden.
        waitFor("server plans") { planLabels(screen) == listOf("年卡", "月卡", "季度卡") }
        waitFor("status") { screen.text(R.id.member_level) == "普通用户" && screen.text(R.id.member_badge) == "普通会员" }
        // Without a membership there is no expiry, so the days-left field shows "--".
        assertEquals("剩余 --", screen.text(R.id.member_days_left))
        // After sorting, row 1 is the monthly plan, priced at 30.
        assertEquals("¥30", planRows(screen)[1].findViewById<TextView>(R.id.plan_amount).text.toString())
        screen.findViewById<View>(R.id.view_plans_btn).performClick()
        val plansPage = shadowOf(screen).nextStartedActivity
        assertEquals(CommonTextActivity::class.java.name, plansPage.component?.className)
        assertEquals("套餐说明", plansPage.getStringExtra("title"))
        // Each plan line gives label, price and days, then the purchase limit and stacking notes
        // only where they apply. Only the first three lines are compared.
        assertEquals(
            listOf("年卡：¥268，365天 · VIP会员 · 每人限购1次", "月卡：¥30，30天 · VIP会员 · 支持叠加", "季度卡：¥78，90天 · VIP会员 · 每人限购3次 · 支持叠加"),
            plansPage.getStringExtra("content")!!.lines().take(3)
        )
        screen.findViewById<View>(R.id.create_order_btn).performClick()
        // The create-order button opens the redeem screen.
        assertEquals(RedeemCodeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)

        // The expiry is one minute short of 30 days, yet the screen must show 30 days left, so the
        // count is not truncated: 29 days 23 h 59 min shows as 30.
        Accounts.grantMembership(phone, "VIP年卡", System.currentTimeMillis() + 30 * day - 60_000L)
        // Five seconds on the clock trigger the foreground refresh, which fetches the new
        // membership.
        advance(5)
        waitFor("refreshed status") { screen.text(R.id.member_badge) == "VIP会员" }
        assertEquals("剩余 30天", screen.text(R.id.member_days_left))
        // The refresh also stores the new level locally.
        assertEquals("VIP年卡", LoginStore.getMemberLevel(context))

        // In the background nothing is refreshed.
        controller.pause()
        // The membership is withdrawn after pause. Advancing the clock, sleeping for any in-flight
        // worker and draining the looper again must leave the badge untouched.
        Accounts.grantMembership(phone, "普通用户", 0L)
        advance(10)
        Thread.sleep(300)
        advance(0)
        assertEquals("VIP会员", screen.text(R.id.member_badge))
        controller.destroy()
    }

    @Test
    fun payingOpensThePayPageAndTheUnpaidOrderNeverRaisesTheLevel() {
        val phone = signedInUser()
        // No Alipay app here: its intents fail, so the in-app pay page opens.
        shadowOf(context).checkActivities(true)
        val controller = Robolectric.buildActivity(MemberCenterActivity::class.java).setup()
        val screen = controller.get()
        waitFor("server plans") { planLabels(screen).size == 3 }
        val payButton = planRows(screen)[1].findViewById<View>(R.id.plan_pay_btn)
        payButton.performClick()
        waitFor("pay page") { shadowOf(screen).peekNextStartedActivity() != null }
        val payIntent = shadowOf(screen).nextStartedActivity
        assertEquals(PayH5Activity::class.java.name, payIntent.component?.className)
        // The order number is read back from the screen, and the pay URL handed to the pay page
        // must carry it.
        val orderNo = screen.text(R.id.pay_order_no).removePrefix("订单号：")
        val payUrl = "https://pay.example/h5?order=$orderNo"
        assertEquals(payUrl, payIntent.getStringExtra("extra_url"))
        val payPage = Robolectric.buildActivity(PayH5Activity::class.java, payIntent).setup().get()
        // The web view loads the URL as passed through Endpoint.map, not the raw one.
        assertEquals(Endpoint.map(payUrl), shadowOf(payPage.findViewById<WebView>(R.id.pay_web_view)).lastLoadedUrl)

        waitFor("polled status") { screen.text(R.id.pay_status) == "支付状态：已创建，待支付" }
        // While an order is pending, both the plan's pay button and the create-order button are
        // disabled.
        assertFalse(payButton.isEnabled || screen.findViewById<View>(R.id.create_order_btn).isEnabled)
        advance(5)
        // The timed refresh queries the order too, and an unpaid order leaves the ordinary level
        // on screen, on the server and in the stored expiry.
        waitFor("order queried by the refresh too") { screen.text(R.id.member_level) == "普通用户" }
        assertEquals("支付状态：已创建，待支付", screen.text(R.id.pay_status))
        assertEquals("普通会员", screen.text(R.id.member_badge))
        assertEquals("普通用户", Accounts.user(phone)!!.currentLevel())
        assertEquals("", LoginStore.getMemberExpiresAt(context))
        controller.destroy()
    }

    @Test
    fun expiredSessionInMemberCenterLeadsToReLogin() {
        val phone = signedInUser()
        // Expiring the token on the server before the screen opens makes its first status load
        // meet an invalid session.
        Accounts.expireToken(LoginStore.getToken(context))
        val screen = Robolectric.buildActivity(MemberCenterActivity::class.java).setup().get()
        // The screen then finishes, clears the local session and opens login with the stored phone
        // prefilled.
        waitFor("re-login") { screen.isFinishing }
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(phone, next.getStringExtra("prefill_phone"))
        assertFalse(LoginStore.isLoggedIn(context))
    }

    @Test
    fun redeemRefusesAnEmptyCodeAndTheServerRefusesEveryCode() {
        val phone = signedInUser()
        val screen = Robolectric.buildActivity(RedeemCodeActivity::class.java).setup().get()
        val inputLayout = screen.findViewById<TextInputLayout>(R.id.redeem_input_layout)
        val input = screen.findViewById<TextView>(R.id.redeem_input)
        screen.findViewById<View>(R.id.redeem_submit).performClick()
        // An empty code is caught on the screen itself: the field shows an error and the result
        // stays empty.
        assertEquals("请输入兑换码", inputLayout.error)
        assertEquals("", screen.text(R.id.redeem_result))

        input.text = " vip-2024 "
        // The IME done action submits like the button, and the padded input still reaches the
        // server, which answers with a refusal.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("refusal") { screen.text(R.id.redeem_result) == "兑换码无效或已被使用" }
        assertNull(inputLayout.error)
        assertTrue(screen.findViewById<View>(R.id.redeem_submit).isEnabled)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals("普通用户", Accounts.user(phone)!!.currentLevel())
    }

    /** A plain screen that opens a gated feature, as the market screens do in onCreate. */
    private fun gate(): Pair<AppCompatActivity, Boolean> {
        // A bare AppCompatActivity lets ensureVip run against a real activity without any market
        // screen.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        return activity to VipAccess.ensureVip(activity, "龙虎榜")
    }

    @Test
    fun vipGateSendsToLoginOrMemberCenterAndLetsOnlyVipThrough() {
        // With no session the gate fails, finishes the activity and opens login.
        LoginStore.clearSession(context)
        gate().let { (activity, passed) ->
            assertFalse(passed)
            assertTrue(activity.isFinishing)
            assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }

        // A logged-in non-member gets an explaining dialog instead, and its positive button opens
        // the member center once the looper runs.
        signedInUser()
        gate().let { (activity, passed) ->
            assertFalse(passed)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("龙虎榜 仅限VIP会员使用，请先开通会员。", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            advance(0)
            assertEquals(MemberCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }

        // The last dialog is kept so the member case can prove that no new dialog appeared.
        val shownDialog = ShadowDialog.getLatestDialog()
        val vip = signedInUser()
        // A membership with ten days left passes the gate without finishing the activity.
        Accounts.grantMembership(vip, "VIP月卡", System.currentTimeMillis() + 10 * day)
        gate().let { (activity, passed) ->
            assertTrue(passed)
            assertFalse(activity.isFinishing)
            assertSame(shownDialog, ShadowDialog.getLatestDialog())
        }

        val expired = signedInUser(autoLogin = false)
        // An expired token fails the gate with a toast, clears the session and opens login
        // prefilled with that user's phone.
        Accounts.expireToken(LoginStore.getToken(context))
        gate().let { (activity, passed) ->
            assertFalse(passed)
            assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast())
            val relogin = shadowOf(activity).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, relogin.component?.className)
            assertEquals(expired, relogin.getStringExtra("prefill_phone"))
            assertFalse(LoginStore.isLoggedIn(context))
        }
    }
}
