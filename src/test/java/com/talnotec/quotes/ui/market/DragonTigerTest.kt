/*
 * Follows the dragon-tiger list through four screens: the latest day's entries, then one stock's
 * listing with its seats, then a buying seat's history, then a single record's detail. The
 * expected values come from DragonTigerRoutes.entries(). At each step the test taps a row, checks
 * the intent that was started, and opens that activity with the same intent.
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
import standin.DragonTigerRoutes
import standin.StandinServer

/** 龙虎榜: the latest list → a stock's listing with its seats → a seat's history → one record's detail. */
@RunWith(RobolectricTestRunner::class)
class DragonTigerTest {
    @Before
    fun setUp() {
        StandinServer.start()
    }

    @Test
    fun listToStockToSeatToRecord() {
        vipUser()
        // The latest day is the date of the last entry. Entries on that day are ordered by the sum
        // of their seats' net, largest first, with ties broken by the stock's digits. For example,
        // sums of 5 and 12 put the 12 entry first.
        val latest = DragonTigerRoutes.entries().let { all -> all.filter { it.date == all.last().date } }
            .sortedWith(compareByDescending<DragonTigerRoutes.Entry> { e -> e.seats.sumOf { it.net } }.thenBy { it.security.digits })
        val list = open(DragonTigerListActivity::class.java)
        waitFor("the list") { shownRows(list).isNotEmpty() }
        val rows = shownRows(list)
        assertEquals(latest.size, rows.size)
        val entry = latest.first()
        val stock = entry.security
        // Two spaces come before 涨跌, so the prefix must match exactly.
        assertTrue(rows[0], rows[0].startsWith("${stock.name} ${stock.digits} ${entry.date}  涨跌"))

        tapRow(list, 0)
        val detail = open(DragonTigerDetailActivity::class.java, shadowOf(list).nextStartedActivity)
        waitFor("the listing") { shownRows(detail).size > 1 }
        val lines = shownRows(detail)
        assertEquals("${stock.name} ${stock.digits}", toolbarTitle(detail))
        assertTrue(lines.contains("最近上榜 ${entry.date}") && lines.contains("上榜原因 ${entry.reason}"))
        // Each buy-seat line reads "买入席位 name …", so the second space-separated word is the seat
        // name. These names must follow the order of entry.buys.
        assertEquals(entry.buys.map { it.dept.name }, lines.filter { it.startsWith("买入席位 ") }.map { it.split(' ')[1] })
        // A seat whose code is "0" is passed over, and the first other buy seat is the one whose
        // history gets opened.
        val seat = entry.buys.first { it.dept.code != "0" }.dept
        tapRow(detail, lines.indexOfFirst { it.startsWith("买入席位 ${seat.name} ") })
        val opened = shadowOf(detail).nextStartedActivity
        assertEquals(seat.code to seat.name, opened.getStringExtra("extra_dept_code") to opened.getStringExtra("extra_dept_name"))

        val department = open(DragonTigerDepartmentActivity::class.java, opened)
        waitFor("the seat's history") { shownRows(department).size > 1 }
        val history = shownRows(department)
        assertEquals(seat.name, toolbarTitle(department))
        assertTrue(history.contains("营业部名称 ${seat.name}"))
        // The total equals the number of entries, across all dates, that list this seat among
        // their seats.
        assertTrue(history.contains("历史总条数 ${DragonTigerRoutes.entries().count { e -> e.seats.any { it.dept == seat } }}"))
        // Records come right after the 历史上榜明细 header line, and the newest must be this entry's
        // date.
        val first = history.indexOf("历史上榜明细") + 1
        assertTrue(history[first], history[first].startsWith("${entry.date} "))
        tapRow(department, first)

        val record = open(DragonTigerItemDetailActivity::class.java, shadowOf(department).nextStartedActivity)
        val fields = shownRows(record)
        assertEquals("【基础信息】", fields.first())
        assertTrue(fields.toString(), fields.contains("营业部代码 ${seat.code}") && fields.contains("交易日期 ${entry.date}"))
    }
}
