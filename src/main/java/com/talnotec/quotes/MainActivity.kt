/*
 * Hosts three tab fragments under a bottom navigation bar. Selecting an item swaps that tab's
 * fragment into the container. A fragment the manager still holds under its tag is reused;
 * otherwise a new one is built.
 */
package com.talnotec.quotes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talnotec.quotes.ui.market.MarketContainerFragment
import com.talnotec.quotes.ui.profile.ProfileFragment
import com.talnotec.quotes.ui.watchlist.WatchlistFragment

/**
 * The main screen: a bottom navigation of three tabs, each hosting its fragment.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val nav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
            // Returning true lets the bar mark the item as selected.
            true
        }
        // On a restore the fragment manager re-attaches the shown fragment itself, so only a fresh
        // start picks the watchlist tab.
        if (savedInstanceState == null) {
            // Selecting the item runs the listener above, which shows the tab.
            nav.selectedItemId = R.id.nav_watchlist
        }
    }

    private fun showTab(itemId: Int) {
        val tag = "tab_$itemId"
        // The tag lookup finds only a fragment the manager still holds, such as the current tab.
        // An unknown item id gives null and leaves the screen unchanged.
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: createTab(itemId) ?: return
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .commit()
    }

    private fun createTab(itemId: Int): Fragment? = when (itemId) {
        R.id.nav_watchlist -> WatchlistFragment.newInstance()
        R.id.nav_market -> MarketContainerFragment.newInstance()
        R.id.nav_profile -> ProfileFragment.newInstance()
        else -> null
    }
}
