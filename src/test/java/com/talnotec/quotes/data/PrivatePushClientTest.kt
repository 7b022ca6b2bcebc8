/*
 * Robolectric tests of PrivatePushClient against StandinServer's PushSocket. The first test signs
 * a user in, starts the client and waits for the code table. It then queues four notices and waits
 * for four acks, and checks the stored order, the strategy pool and a read receipt. The second
 * test interleaves stop and ensureStarted. It checks that exactly one socket stays open and that a
 * late close schedules no reconnect. tearDown stops the client after each test, so no socket
 * carries into the next one.
 */
package com.talnotec.quotes.data

import android.os.Looper
import com.talnotec.quotes.ui.profile.signedInUser
import com.talnotec.quotes.ui.profile.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Accounts
import standin.PushSocket
import java.time.Duration

/** The push client: code table frame 006 into the local store, notices 008 stored and acked with 009. */
@RunWith(RobolectricTestRunner::class)
class PrivatePushClientTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standin.StandinServer.start()
    }

    @After
    fun tearDown() = PrivatePushClient.stop()

    @Test
    fun pushAppliesCodeTableStoresNoticesAndAcksThem() {
        val phone = signedInUser()
        PrivatePushClient.ensureStarted(context)
        // waitFor polls until the socket is connected and the code table has reached the local
        // store.
        waitFor("code table") { PushSocket.isConnected(phone) && MarketSymbolRepository.hasAny(context) }
        val table = MarketSymbolRepository.loadStandardCodeTable(context)
        assertEquals(listOf("600519.sh" to "贵州茅台"), table["600519"]?.map { it.code to it.name })
        // One bare code can map to several exchange codes, here one each for sh and sz.
        assertEquals(setOf("000001.sh", "000001.sz"), table["000001"]?.map { it.code }?.toSet())

        val strategy = JSONObject().put("pool_type", "candidate").put("operation_type", "调入")
            .put("stock_name", "贵州茅台").put("stock_code", "600519").put("market", "沪市")
        PushSocket.queueNotice(phone, JSONObject().put("notice_id", 501).put("notice_no", "N501").put("title", "系统维护")
            .put("content", "今晚维护").put("need_ack", true).put("created_at", "2024-05-06 09:00:00"))
        PushSocket.queueNotice(phone, JSONObject().put("notice_id", 502).put("biz_type", "strategy_update")
            .put("title", "备选池").put("content", strategy.toString()).put("need_ack", true).put("created_at", "2024-05-06 09:30:00"))
        // A strategy notice with broken content is kept but left out of the pool; "Shenzhen" names the SZ exchange.
        PushSocket.queueNotice(phone, JSONObject().put("notice_id", 503).put("biz_type", "strategy_update")
            .put("title", "备选池").put("content", "{pool_type: candidate,").put("need_ack", true).put("created_at", "2024-05-06 08:00:00"))
        val shenzhen = JSONObject(strategy.toString()).put("stock_name", "五粮液").put("stock_code", "000858").put("market", "Shenzhen")
        PushSocket.queueNotice(phone, JSONObject().put("notice_id", 504).put("biz_type", "strategy_update")
            .put("title", "备选池").put("content", shenzhen.toString()).put("need_ack", true).put("created_at", "2024-05-06 08:30:00"))
        val userId = Accounts.user(phone)!!.id
        // Four acks means one for each queued notice, including 503, whose content is not valid
        // JSON.
        waitFor("acks") { PushSocket.acks.count { it.optInt("userId") == userId && it.optString("action") == "ack" } == 4 }

        val stored = PushNotificationStore.load(context)
        // The queue order was 501–504, but the store holds them by created_at, newest first:
        // 09:30, 09:00, 08:30, 08:00.
        assertEquals(listOf(502L, 501L, 504L, 503L), stored.map { it.noticeId })
        assertTrue(stored.all { it.isAcked })
        val pool = PushNotificationStore.buildStrategyPool(context, "candidate").associateBy { it.standardCode }
        // 503 is left out of the pool, and 504's market "Shenzhen" gives the .sz suffix.
        assertEquals(setOf("600519.sh", "000858.sz"), pool.keys)
        // The operation type "调入" is stored as "add", while the market text is kept as sent.
        assertEquals(listOf("沪市", "add"), pool.getValue("600519.sh").let { listOf(it.marketText, it.operationType) })

        // sendRead sends a "read" action and also marks the stored notice read.
        PrivatePushClient.sendRead(context, 501L, "N501")
        waitFor("read receipt") { PushSocket.acks.any { it.optInt("userId") == userId && it.optString("action") == "read" } }
        assertTrue(PushNotificationStore.load(context).first { it.noticeId == 501L }.isRead)
    }

    @Test
    fun stopsAndRestartsLeaveOneSocketOpen() {
        val phone = signedInUser()
        val userId = Accounts.user(phone)!!.id
        // Stopped while the first start still fetches its token: that start opens nothing.
        PrivatePushClient.ensureStarted(context)
        PrivatePushClient.stop()
        PrivatePushClient.ensureStarted(context)
        waitFor("socket") { PushSocket.isConnected(phone) }
        // The stopped socket's late close must not clear the new one and schedule a reconnect (3 s).
        PrivatePushClient.stop()
        PrivatePushClient.ensureStarted(context)
        // Wait until two sockets have been opened in total and exactly one is open.
        waitFor("second socket") { PushSocket.sockets.openedBy(userId) >= 2 && PushSocket.sockets.openFor(userId) == 1 }
        // The first sleep lets the old socket's close arrive. idleFor then runs the main looper 4
        // s ahead, past the 3 s reconnect delay. The last sleep gives any reconnect time to open a
        // third socket.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        Thread.sleep(1000)
        // Still two openings and one open socket, so the late close scheduled no reconnect.
        assertEquals(2, PushSocket.sockets.openedBy(userId))
        assertEquals(1, PushSocket.sockets.openFor(userId))
    }
}
