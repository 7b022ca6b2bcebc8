/*
 * Drives the strategy-pool and message-center screens under Robolectric against StandinServer.
 * Each test signs in a VIP user and waits for that phone's push socket, then pushes notices
 * through NoticeFeed. It waits until PushNotificationStore holds all of them, then pauses and
 * resumes the activity before reading its rows. Rows are then opened, deleted and cleared through
 * the long-press menu and its confirmation dialog. setUp starts the server before each test, and
 * tearDown calls PrivatePushClient.stop after it.
 */
package com.talnotec.quotes.ui.market

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.talnotec.quotes.data.PrivatePushClient
import com.talnotec.quotes.data.PushNotificationStore
import com.talnotec.quotes.ui.profile.waitFor
import com.talnotec.quotes.ui.profile.waitForToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.NoticeFeed
import standin.PushSocket
import standin.StandinServer

/** Screens filled by pushed notices: the strategy pools (备选池选股 / 量化古驰) and the message center. */
@RunWith(RobolectricTestRunner::class)
class PushedNoticeScreensTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandinServer.start()
    }

    @After
    fun tearDown() = PrivatePushClient.stop()

    /** Picks [item] of the long-press menu, then confirms. */
    private fun chooseAndConfirm(activity: Activity, row: Int, item: Int) {
        // Row and item are zero-based. The item click goes to the menu opened by the long press,
        // and the positive button to whatever dialog is newest after that click. In both screens
        // item 0 deletes the row and item 1 clears, as the toasts that follow show.
        tapRow(activity, row, long = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0L)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun strategyUpdatesFillThePoolsAndCanBeDeletedAndCleared() {
        val phone = vipUser()
        val intent = Intent(context, StrategyPushPoolActivity::class.java).putExtra(StrategyPushPoolActivity.EXTRA_POOL_TYPE, StrategyPushPoolActivity.POOL_CANDIDATE)
        val controller = Robolectric.buildActivity(StrategyPushPoolActivity::class.java, intent).setup()
        val pool = controller.get()
        assertEquals(listOf("暂无备选池选股 等待服务器策略推送"), shownRows(pool))
        // The pushes wait until the socket for this phone reports connected.
        waitFor("the push socket") { PushSocket.isConnected(phone) }
        // Five notices go out: four candidate updates, one of which is a second 601012.sh update
        // with action 调出, and one quant update. The pool later lists only 000858.sz and 600519.sh,
        // so the 调出 update takes 601012.sh out and the quant update lands in the other pool.
        NoticeFeed.strategyUpdate(phone, "candidate", "600519.sh")
        NoticeFeed.strategyUpdate(phone, "candidate", "601012.sh")
        NoticeFeed.strategyUpdate(phone, "quant", "300750.sz")
        NoticeFeed.strategyUpdate(phone, "candidate", "000858.sz")
        NoticeFeed.strategyUpdate(phone, "candidate", "601012.sh", "调出")
        // The store must hold all five before the pause/resume cycle, which the test relies on to
        // refresh the list.
        waitFor("the notices") { PushNotificationStore.load(context).size == 5 }
        controller.pause().resume()
        val rows = shownRows(pool)
        // Newest first: 000858.sz was pushed after 600519.sh and is row 0. Only the first two
        // space-separated words, name and code, are compared.
        assertEquals(listOf("五粮液 000858.sz", "贵州茅台 600519.sh"), rows.map { it.split(' ').take(2).joinToString(" ") })
        // The 关注 range is the latest close times 0.98 and 1.02, each passed through Market.round2;
        // a close of 150 gives bounds 147 and 153.
        assertTrue(rows[0], rows[0].endsWith(" 仓位:三成仓 关注:${standin.Market.quote("000858.sz")!!.close.let { "${standin.Market.round2(it * 0.98)}-${standin.Market.round2(it * 1.02)}" }} 原因:食品饮料板块走强"))

        tapRow(pool, 1)
        val detail = shadowOf(pool).nextStartedActivity.getStringExtra("content")!!
        assertTrue(detail, detail.startsWith("贵州茅台 600519.sh\n市场：沪市\n仓位建议：三成仓"))
        // Deleting row 0 removes 000858.sz. The clear then reports 3 although one row shows,
        // because the 600519.sh notice and both 601012.sh notices remain in this pool.
        chooseAndConfirm(pool, 0, 0)
        waitForToast("已删除 1 条")
        assertEquals(listOf("贵州茅台 600519.sh"), shownRows(pool).map { it.split(' ').take(2).joinToString(" ") })
        chooseAndConfirm(pool, 0, 1)
        waitForToast("已清空 3 条")
        assertEquals(listOf("暂无备选池选股 等待服务器策略推送"), shownRows(pool))

        // A copy of the intent with the quant pool type opens the other pool, whose notice
        // survived the candidate clear.
        val quant = Robolectric.buildActivity(StrategyPushPoolActivity::class.java, Intent(intent).putExtra(StrategyPushPoolActivity.EXTRA_POOL_TYPE, StrategyPushPoolActivity.POOL_QUANT)).setup().get()
        assertEquals("量化古驰", toolbarTitle(quant))
        assertEquals(listOf("宁德时代 300750.sz"), shownRows(quant).map { it.split(' ').take(2).joinToString(" ") })
    }

    @Test
    fun messageCenterSortsNoticesReadsDeletesAndClears() {
        val phone = vipUser()
        val controller = Robolectric.buildActivity(MessageCenterActivity::class.java).setup()
        val center = controller.get()
        waitFor("the push socket") { PushSocket.isConnected(phone) }
        // The returned JSON is kept for its notice_no, which matches the read receipt later.
        val maintenance = NoticeFeed.message(phone, "系统维护", "今晚22点维护")
        // Grouping follows the fields: a targetMode of user goes to 会员通知, bizType alert to 预警通知,
        // and the two plain messages to 系统公告. The strategy update shows in no group, hence the
        // counts 2, 1, 1.
        NoticeFeed.message(phone, "会员到期提醒", "您的会员将于3天后到期", targetMode = "user")
        NoticeFeed.message(phone, "价格预警", "贵州茅台突破1700", bizType = "alert", level = "warn")
        NoticeFeed.message(phone, "盘后公告", "今日收盘数据已更新")
        NoticeFeed.strategyUpdate(phone, "candidate", "600519.sh")
        waitFor("the notices") { PushNotificationStore.load(context).size == 5 }
        controller.pause().resume()
        assertEquals(listOf("系统公告 2条", "会员通知 1条", "预警通知 1条"), shownRows(center))

        // Tapping a group lists its messages in the same activity, and the toolbar takes the
        // group's title.
        tapRow(center, 0)
        assertEquals("系统公告", toolbarTitle(center))
        // Newest first, so 盘后公告 comes before 系统维护; unread rows carry " 未读 ".
        assertEquals(listOf("盘后公告", "系统维护"), shownRows(center).map { it.substringBefore(" 未读 ") })
        tapRow(center, 1)
        val opened = shadowOf(center).nextStartedActivity
        assertEquals("系统维护", opened.getStringExtra("title"))
        assertTrue(opened.getStringExtra("content")!!.startsWith("今晚22点维护\n\n状态：已读\n级别：提示"))
        // Opening a message sends a read ack over the socket; the wait matches it by notice_no and
        // action.
        waitFor("the read receipt") { PushSocket.acks.any { it.optString("notice_no") == maintenance.getString("notice_no") && it.optString("action") == "read" } }
        controller.pause().resume()
        assertTrue(shownRows(center)[1].startsWith("系统维护 已读 "))

        // Row 0 is 盘后公告, so only 系统维护 remains.
        chooseAndConfirm(center, 0, 0)
        waitForToast("已删除")
        assertEquals(listOf("系统维护"), shownRows(center).map { it.substringBefore(" 已读 ") })
        chooseAndConfirm(center, 0, 1)
        waitForToast("已清空 1 条")
        assertEquals(listOf("系统公告 0条 暂无消息"), shownRows(center))
        // Back from a group list returns to the group overview inside the same activity; the call
        // is deprecated on newer APIs, hence the suppression.
        @Suppress("DEPRECATION") center.onBackPressed()
        assertEquals(listOf("系统公告 0条", "会员通知 1条", "预警通知 1条"), shownRows(center))
        // Clearing from the overview at row 1 reports 2 and zeroes every group. It removes both
        // remaining message notices, not only the 会员通知 one.
        chooseAndConfirm(center, 1, 1)
        waitForToast("已清空 2 条")
        assertEquals(listOf("系统公告 0条", "会员通知 0条", "预警通知 0条"), shownRows(center))
        // The strategy notice outlives every message delete and clear.
        assertTrue(PushNotificationStore.load(context).single().bizType == "strategy_update")
    }
}
