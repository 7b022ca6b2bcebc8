package com.talnotec.quotes.ui.market

import com.talnotec.quotes.ui.profile.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandinServer
import standin.StockPools
import java.time.LocalDate

/** 异动股票: the categories → one category's pool for today (none on a day without a session) → a stock's text. */
@RunWith(RobolectricTestRunner::class)
class AbnormalStockTest {
    @Before
    fun setUp() {
        StandinServer.start()
    }

    @Test
    fun categoryOpensTodaysUnusualMoves() {
        vipUser()
        val categories = open(AbnormalStockCategoryActivity::class.java)
        assertEquals(9, shownRows(categories).size)
        tapRow(categories, 0)
        val started = shadowOf(categories).nextStartedActivity
        assertEquals("em_changes:8201", started.getStringExtra(AbnormalStockListActivity.EXTRA_POOL_KEY))
        val expected = StockPools.pool("em_changes:8201", LocalDate.now())!!
        val list = open(AbnormalStockListActivity::class.java, started)
        waitFor("the pool") { shownRows(list).isNotEmpty() }
        if (expected.isEmpty()) return assertEquals(listOf("暂无数据 当前日期无数据，请稍后重试"), shownRows(list))
        assertEquals(expected.map { "${it.getString("mc")} ${it.getString("dm")}.${it.getString("jys")}" }, shownRows(list).map { it.substringBefore('\n') })
        tapRow(list, 0)
        val text = shadowOf(list).nextStartedActivity
        assertEquals("分类：火箭发射\n代码：${expected[0].getString("dm")}.${expected[0].getString("jys")}", text.getStringExtra("content")!!.lines().take(2).joinToString("\n"))
    }
}
