package com.talnotec.quotes.data

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plugin reply envelope and the range-analysis windows the native data screens rest on. */
@RunWith(RobolectricTestRunner::class)
class NativeDataRulesTest {
    private fun failure(raw: String): String? = assertThrows(IllegalStateException::class.java) { NativePayloadParser.toRows(raw) }.message

    @Test
    fun envelopeRules() {
        // A non-zero outer code fails with the outer msg as the exception message.
        assertEquals("token invalid", failure("""{"code":2001,"msg":"token invalid","data":null}"""))
        // A nested business envelope fails on any code but 0, 200, true or blank.
        assertEquals("无估值", failure("""{"code":0,"data":{"payload":{"code":"404","msg":"无估值","data":null}}}"""))
        // A string "200", number 0, true and an empty string all count as success.
        for (code in listOf("\"200\"", "0", "true", "\"\"")) {
            val raw = """{"code":0,"data":{"payload":{"code":$code,"msg":"ok","data":[{"mc":"甲","p":1.5}]}}}"""
            // "mc" supplies the name and "p" the latest price.
            assertEquals(listOf(ListRow("甲", "最新价: 1.5")), NativePayloadParser.toRows(raw))
        }
        // A JSON-encoded string payload is parsed; "data" without code or message is plain data.
        val text = """{"code":0,"data":{"provider":"x","payload":"{\"data\":[{\"name\":\"乙\",\"f3\":2}]}"}}"""
        // "f3" is shown as a change percent.
        assertEquals(listOf(ListRow("乙", "涨跌幅: 2%")), NativePayloadParser.toRows(text))
        assertTrue(NativePayloadParser.unwrap("""{"code":0,"data":[1]}""").payload is JSONArray)
    }

    private fun bar(low: Double, high: Double) = KlineBar("", low, high, low, high, 0.0, 0.0, 0.0, 0)

    @Test
    fun rangeWindowsTakeTheLatestBars() {
        // Lows rise by one a bar and the highs peak on the last bar, so each window has its own low.
        val bars = (0 until 800).map { bar(100.0 + it, 200.0 + it) }
        val items = RangeAnalysisCalculator.calculate(900.0, bars)
        assertEquals(listOf("五日", "十日", "一月", "三月", "半年", "一年", "三年"), items.map { it.label })
        // Lows run 100..899, so each window's low is 899 − bars + 1. That gives 5, 10, 22, 66,
        // 132, 252 and 756 bars.
        assertEquals(listOf(895.0, 890.0, 878.0, 834.0, 768.0, 648.0, 144.0), items.map { it.low })
        // The three-year window covers lows 144..899 with a high of 999: (900−144)/(999−144)·100 ≈
        // 88.42.
        assertEquals((900.0 - 144) / (999 - 144) * 100, items.last().positionPercent!!, 1e-9)

        // Bars without a positive low are left out; a short history fills every window; a flat range has no position.
        val short = RangeAnalysisCalculator.calculate(10.0, listOf(bar(0.0, 50.0), bar(8.0, 12.0), bar(9.0, 11.0)))
        // The bar with low 0 is dropped together with its high of 50, so every window reads 8..12.
        assertTrue(short.all { it.low == 8.0 && it.high == 12.0 })
        assertTrue(RangeAnalysisCalculator.calculate(10.0, listOf(bar(10.0, 10.0))).first().toDisplayText().endsWith("区间位置: --"))
        // A current price of 0 yields no windows at all.
        assertEquals(emptyList<RangeAnalysisItem>(), RangeAnalysisCalculator.calculate(0.0, bars))
    }
}
