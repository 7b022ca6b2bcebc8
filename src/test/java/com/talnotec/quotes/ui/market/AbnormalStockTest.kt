/*
 * Walks a VIP user through the unusual-moves screens: the category list, the pool opened from its
 * first row, and the text screen opened from that pool's first stock. Today is added to
 * StockPools.openDays and 600519.sh is forced to rise, so that today's "em_changes:8201" pool is
 * expected to hold 600519.
 */
package com.talnotec.quotes.ui.market

import com.talnotec.quotes.ui.profile.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Market
import standin.StandinServer
import standin.StockPools
import java.time.LocalDate

/** 异动股票: the categories → one category's pool for today → a stock's text. */
@RunWith(RobolectricTestRunner::class)
class AbnormalStockTest {
    @Before
    fun setUp() {
        StandinServer.start()
    }

    @Test
    fun categoryOpensTodaysUnusualMoves() {
        vipUser()
        val today = LocalDate.now()
        StockPools.openDays += today
        Market.forceRises("600519.sh", 1, 10.0)
        try {
            val categories = open(AbnormalStockCategoryActivity::class.java)
            assertEquals(9, shownRows(categories).size)
            tapRow(categories, 0)
            val started = shadowOf(categories).nextStartedActivity
            assertEquals("em_changes:8201", started.getStringExtra(AbnormalStockListActivity.EXTRA_POOL_KEY))
            val expected = StockPools.pool("em_changes:8201", today)!!
            assertTrue(expected.any { it.getString("dm") == "600519" })
            val list = open(AbnormalStockListActivity::class.java, started)
            waitFor("the pool") { shownRows(list).isNotEmpty() }
            // Each pool row's first line is "mc dm.jys" from the pool item, and the rows must keep
            // the pool's own order.
            assertEquals(expected.map { "${it.getString("mc")} ${it.getString("dm")}.${it.getString("jys")}" }, shownRows(list).map { it.substringBefore('\n') })
            tapRow(list, 0)
            val text = shadowOf(list).nextStartedActivity
            // Only the first two lines of the content extra are checked: the category name and the
            // first stock's code with its exchange.
            assertEquals("分类：火箭发射\n代码：${expected[0].getString("dm")}.${expected[0].getString("jys")}", text.getStringExtra("content")!!.lines().take(2).joinToString("\n"))
        } finally {
            // This finally block runs even when an assertion fails, because Market and StockPools
            // keep this state for the tests that run after this one.
            Market.forceRises("600519.sh", 0, 0.0)
            StockPools.openDays -= today
        }
    }
}
