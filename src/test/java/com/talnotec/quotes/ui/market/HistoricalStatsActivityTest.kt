/*
 * Checks the historical statistics screen for 600519.sh. A VIP user picks the third period (20
 * days), checks the 5-day chip and presses the statistics button. The high, low, golden-section
 * levels, moving averages and daily rows must then match Market.dailyBars over the same 20 days. A
 * plain signed-in user never gets past the gate. Lists are read by binding through their
 * SimpleRowAdapter rather than from laid-out views.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.talnotec.quotes.R
import com.talnotec.quotes.ui.common.SimpleRowAdapter
import com.talnotec.quotes.ui.profile.signedInUser
import com.talnotec.quotes.ui.profile.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Accounts
import standin.Market
import standin.StandinServer
import java.util.Locale

/** 历史均线: high/low, golden-section levels and moving averages over the chosen period, behind the VIP gate. */
@RunWith(RobolectricTestRunner::class)
class HistoricalStatsActivityTest {
    @Before
    fun setUp() {
        StandinServer.start()
    }

    private fun open(): HistoricalStatsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), HistoricalStatsActivity::class.java)
            .putExtra(HistoricalStatsActivity.EXTRA_STOCK_CODE, "600519.sh")
            .putExtra(HistoricalStatsActivity.EXTRA_STOCK_NAME, "贵州茅台")
        return Robolectric.buildActivity(HistoricalStatsActivity::class.java, intent).setup().get()
    }

    /** Each row's title and subtitle as the list binds them. */
    private fun rows(screen: HistoricalStatsActivity, id: Int): List<Pair<String, String>> {
        val list = screen.findViewById<RecyclerView>(id)
        val adapter = list.adapter as SimpleRowAdapter
        // A fresh holder is created and bound for each position. This way every item is read
        // whether or not a laid-out RecyclerView would have a view for it.
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position))
            adapter.onBindViewHolder(holder, position)
            val view = holder.itemView
            view.findViewById<TextView>(R.id.title).text.toString() to view.findViewById<TextView>(R.id.subtitle).text.toString()
        }
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale is, so the text
     * matches the screen's two-decimal prices.
     */
    private fun price(value: Double) = String.format(Locale.ROOT, "%.2f", value)

    @Test
    fun vipUserGetsGoldenSectionAndAveragesOverTwentyDays() {
        val phone = signedInUser()
        // Membership ends one day from now, which is long enough for the VIP gate to pass during
        // the test.
        Accounts.grantMembership(phone, "VIP年卡", System.currentTimeMillis() + 86_400_000L)
        val screen = open()
        screen.findViewById<Spinner>(R.id.period_spinner).setSelection(2) // 20 days
        screen.findViewById<Chip>(R.id.chip_5).isChecked = true
        screen.findViewById<MaterialButton>(R.id.stat_button).performClick()
        waitFor("the statistics") { rows(screen, R.id.daily_list).isNotEmpty() }

        val bars = Market.dailyBars("600519.sh", 20)
        val high = bars.maxOf { it.high }
        val low = bars.minOf { it.low }
        assertEquals("最高 ${price(high)}", screen.findViewById<TextView>(R.id.high_value).text.toString())
        assertEquals("最低 ${price(low)}", screen.findViewById<TextView>(R.id.low_value).text.toString())
        val golden = rows(screen, R.id.golden_list).toMap()
        assertEquals(3, golden.size)
        // Levels are measured down from the high. For example, with high 110 and low 100: 0.618
        // gives 103.82, 0.5 gives 105.00 and 0.382 gives 106.18.
        assertEquals(price(high - (high - low) * 0.618), golden["黄金分割 0.618"])
        assertEquals(price((high + low) / 2), golden["黄金分割 0.5"])
        assertEquals(price(high - (high - low) * 0.382), golden["黄金分割 0.382"])
        assertEquals(listOf("MA5", "MA10", "MA20"), rows(screen, R.id.ma_list).map { it.first })
        // Only MA5's value is checked, as the mean close of the last five bars; MA10 and MA20 are
        // checked by title alone.
        assertEquals(price(bars.takeLast(5).map { it.close }.average()), rows(screen, R.id.ma_list).first().second)
        assertEquals(20, rows(screen, R.id.daily_list).size)
    }

    @Test
    fun plainUserIsStoppedAtTheGate() {
        signedInUser()
        // Without membership the activity is already finishing when setup returns, so none of its
        // lists are checked.
        assertTrue(open().isFinishing)
    }
}
