package com.talnotec.quotes.data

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
import standin.Accounts
import standin.PushSocket

/** The push client: code table frame 006 into the local store, notices 008 stored and acked with 009. */
@RunWith(RobolectricTestRunner::class)
class PrivatePushClientTest {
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
        waitFor("code table") { PushSocket.isConnected(phone) && MarketSymbolRepository.hasAny(context) }
        val table = MarketSymbolRepository.loadStandardCodeTable(context)
        assertEquals(listOf("600519.sh" to "贵州茅台"), table["600519"]?.map { it.code to it.name })
        assertEquals(setOf("000001.sh", "000001.sz"), table["000001"]?.map { it.code }?.toSet())

        val strategy = JSONObject().put("pool_type", "candidate").put("operation_type", "调入")
            .put("stock_name", "贵州茅台").put("stock_code", "600519").put("market", "沪市")
        PushSocket.queueNotice(phone, JSONObject().put("notice_id", 501).put("notice_no", "N501").put("title", "系统维护")
            .put("content", "今晚维护").put("need_ack", true).put("created_at", "2024-05-06 09:00:00"))
        PushSocket.queueNotice(phone, JSONObject().put("notice_id", 502).put("biz_type", "strategy_update")
            .put("title", "备选池").put("content", strategy.toString()).put("need_ack", true).put("created_at", "2024-05-06 09:30:00"))
        val userId = Accounts.user(phone)!!.id
        waitFor("acks") { PushSocket.acks.count { it.optInt("userId") == userId && it.optString("action") == "ack" } == 2 }

        val stored = PushNotificationStore.load(context)
        assertEquals(listOf(502L, 501L), stored.map { it.noticeId })
        assertTrue(stored.all { it.isAcked })
        val pool = PushNotificationStore.buildStrategyPool(context, "candidate").single()
        assertEquals(listOf("600519.sh", "沪市", "add"), listOf(pool.standardCode, pool.marketText, pool.operationType))

        PrivatePushClient.sendRead(context, 501L, "N501")
        waitFor("read receipt") { PushSocket.acks.any { it.optInt("userId") == userId && it.optString("action") == "read" } }
        assertTrue(PushNotificationStore.load(context).first { it.noticeId == 501L }.isRead)
    }
}
