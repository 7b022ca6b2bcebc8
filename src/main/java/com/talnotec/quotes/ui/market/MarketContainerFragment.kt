/*
 * Hosts the market board as the only page of a ViewPager2, hides the tab strip and sets the
 * toolbar title to the app name. The pager adapter is scoped to this fragment, and it creates a
 * fresh MarketBoardFragment through newInstance whenever the page is built.
 */
package com.talnotec.quotes.ui.market

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.talnotec.quotes.R

class MarketContainerFragment : Fragment(R.layout.fragment_market_container) {
    companion object {
        fun newInstance(): MarketContainerFragment = MarketContainerFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.pager)
        val tabLayout = view.findViewById<TabLayout>(R.id.top_tab)
        view.findViewById<MaterialToolbar>(R.id.toolbar).title = getString(R.string.app_name)
        pager.adapter = object : FragmentStateAdapter(this) {
            // A count of 1 means createFragment is only asked for position 0, so it ignores the
            // position.
            override fun getItemCount(): Int = 1

            override fun createFragment(position: Int): Fragment = MarketBoardFragment.newInstance()
        }
        // 隐藏顶部Tab
        tabLayout.visibility = View.GONE
        // The mediator is still attached to the hidden tabs. Its empty configure callback leaves
        // the single tab without text.
        TabLayoutMediator(tabLayout, pager) { _, _ -> }.attach()
    }
}
