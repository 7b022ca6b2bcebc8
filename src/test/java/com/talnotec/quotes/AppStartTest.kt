/*
 * Robolectric tests of the app's start. The agreement gate enables entry only after the checkbox
 * is ticked. Accepting starts MainActivity, which shows three bottom tabs in order. Declining
 * finishes without starting anything or storing acceptance. An earlier stored acceptance makes the
 * gate forward at once. StandinServer is started before each test.
 */
package com.talnotec.quotes

import android.widget.CheckBox
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.ui.profile.AgreementGateActivity
import com.talnotec.quotes.ui.profile.AgreementStore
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
import standin.StandinServer

/** The start job: the LAUNCHER agreement gate, then the main screen with its three tabs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() {
        StandinServer.start()
    }

    @Test
    fun newUserAcceptsAgreementAndReachesMainScreen() {
        val gate = Robolectric.buildActivity(AgreementGateActivity::class.java).setup().get()
        val enter = gate.findViewById<MaterialButton>(R.id.enter_btn)
        // Entry is disabled until the agreement checkbox is ticked.
        assertFalse("entry waits for the checkbox", enter.isEnabled)
        gate.findViewById<CheckBox>(R.id.accept_check).isChecked = true
        assertTrue(enter.isEnabled)
        enter.performClick()

        // The intent the gate started is reused to build MainActivity, so the main screen gets the
        // same extras.
        val next = shadowOf(gate).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(gate.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // The tab titles are compared in menu order.
        assertEquals(listOf("自选", "行情", "我的"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
    }

    @Test
    fun decliningExitsWithoutAcceptance() {
        val gate = Robolectric.buildActivity(AgreementGateActivity::class.java).setup().get()
        gate.findViewById<MaterialButton>(R.id.exit_btn).performClick()
        assertTrue(gate.isFinishing)
        // No activity is started on exit.
        assertEquals(null, shadowOf(gate).nextStartedActivity)
        // Declining must leave no acceptance stored.
        assertFalse(AgreementStore.hasAcceptedCurrent(gate))
    }

    @Test
    fun storedAcceptanceSkipsTheGate() {
        // Acceptance is stored before the gate is built, so setup alone makes it forward with no
        // clicks.
        AgreementStore.acceptCurrent(RuntimeEnvironment.getApplication())
        val gate = Robolectric.buildActivity(AgreementGateActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(gate).nextStartedActivity.component?.className)
        assertTrue(gate.isFinishing)
    }
}
