/*
 * Presents the market menu as a flat list of titles. Each tap first goes through the VIP check,
 * and only when that passes does openByTitle map the title to the screen to open, together with
 * its extras. Most titles have their own branch. The five board titles without one fall through to
 * a generic stock list screen, keyed by a pool code. Dispatch is by exact string match, so the
 * items list and the branches in openByTitle must use identical text.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.ui.common.AccessibleLineAdapter
import com.talnotec.quotes.ui.profile.VipAccess

class MarketBoardFragment : Fragment(R.layout.fragment_market_board) {
    companion object {
        fun newInstance(): MarketBoardFragment = MarketBoardFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        // 关闭默认动画、去掉内容描述，列表本身不获取焦点
        recycler.itemAnimator = null
        recycler.contentDescription = null
        // With nested scrolling off, the list does not pass its scroll deltas to a
        // nested-scrolling parent.
        recycler.isNestedScrollingEnabled = false
        recycler.isFocusable = false
        recycler.isFocusableInTouchMode = false
        // AUTO leaves it to the system whether the list container itself is reported to
        // accessibility services.
        recycler.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO

        // The list order is the on-screen order. A title added here without a matching branch
        // reaches the else branch and opens the stock list with an empty pool code.
        val items = listOf(
            "全球指数", "行业分类", "基金与ETF", "市场数据",
            "沪深榜单", "京市榜单", "港股榜单", "美股榜单", "基金榜单", "汇率榜单",
            "涨停榜", "跌停榜", "强势榜", "次新榜", "炸板榜",
            "龙虎榜", "异动股票", "市场热点", "量化选股", "量化精选", "云端选股",
            "策略选股", "备选池选股", "量化古驰", "消息中心"
        )
        // The click callback receives a position and the title, and only the title is used. When
        // ensureVip returns false, the lambda returns early and nothing opens.
        recycler.adapter = AccessibleLineAdapter(items.toMutableList()) { _, title ->
            val activity = requireActivity() as AppCompatActivity
            if (!VipAccess.ensureVip(activity, title)) {
                return@AccessibleLineAdapter
            }
            openByTitle(title)
        }
    }

    /**
     * Builds an Intent for the tapped title and starts it. The six ranking titles share one
     * category screen, which gets a short market code plus the title. The two pool titles share
     * StrategyPushPoolActivity and differ only in the pool type constant. 市场热点 passes the fixed
     * key market_breadth, and IntradayStatsDetailActivity runs its own VIP check with the same
     * label, so that title is checked twice.
     */
    private fun openByTitle(title: String) {
        when (title) {
            "全球指数" -> startActivity(Intent(requireContext(), GlobalIndexActivity::class.java))
            "行业分类" -> startActivity(
                IndexIndustryCategoryActivity.homeIntent(requireContext())
            )
            "基金与ETF" -> startActivity(Intent(requireContext(), FundEtfActivity::class.java))
            "市场数据" -> startActivity(Intent(requireContext(), MarketDataCenterActivity::class.java))
            "沪深榜单" -> startActivity(
                EastmoneyRankingCategoryActivity.intent(requireContext(), "hs", title)
            )
            "京市榜单" -> startActivity(
                EastmoneyRankingCategoryActivity.intent(requireContext(), "bj", title)
            )
            "港股榜单" -> startActivity(
                EastmoneyRankingCategoryActivity.intent(requireContext(), "hk", title)
            )
            "美股榜单" -> startActivity(
                EastmoneyRankingCategoryActivity.intent(requireContext(), "us", title)
            )
            "基金榜单" -> startActivity(
                EastmoneyRankingCategoryActivity.intent(requireContext(), "fund", title)
            )
            "汇率榜单" -> startActivity(
                EastmoneyRankingCategoryActivity.intent(requireContext(), "forex", title)
            )
            "龙虎榜" -> startActivity(Intent(requireContext(), DragonTigerListActivity::class.java))
            "异动股票" -> startActivity(Intent(requireContext(), AbnormalStockCategoryActivity::class.java))
            "市场热点" -> startActivity(
                Intent(requireContext(), IntradayStatsDetailActivity::class.java)
                    .putExtra(IntradayStatsDetailActivity.EXTRA_ENTRY_KEY, "market_breadth")
                    .putExtra(IntradayStatsDetailActivity.EXTRA_ENTRY_TITLE, title)
            )
            "量化选股" -> startActivity(Intent(requireContext(), QuantAccessEntryActivity::class.java))
            "量化精选" -> startActivity(Intent(requireContext(), QuantPickHubActivity::class.java))
            "云端选股" -> startActivity(Intent(requireContext(), ServerQuantPickActivity::class.java))
            "策略选股" -> startActivity(Intent(requireContext(), StrategyPickCategoryActivity::class.java))
            "备选池选股" -> startActivity(
                Intent(requireContext(), StrategyPushPoolActivity::class.java)
                    .putExtra(StrategyPushPoolActivity.EXTRA_POOL_TYPE, StrategyPushPoolActivity.POOL_CANDIDATE)
            )
            "量化古驰" -> startActivity(
                Intent(requireContext(), StrategyPushPoolActivity::class.java)
                    .putExtra(StrategyPushPoolActivity.EXTRA_POOL_TYPE, StrategyPushPoolActivity.POOL_QUANT)
            )
            "消息中心" -> startActivity(Intent(requireContext(), MessageCenterActivity::class.java))
            else -> {
                // Maps the five board titles to their pool codes; for example, 涨停榜 becomes ztgc.
                // Any other title reaching this branch gets an empty code.
                val poolKey = when (title) {
                    "涨停榜" -> "ztgc"
                    "跌停榜" -> "dtgc"
                    "强势榜" -> "qsgc"
                    "次新榜" -> "cxgc"
                    "炸板榜" -> "zbgc"
                    else -> ""
                }
                // The title and pool code are passed under the literal keys title and pool_key,
                // not under shared constants.
                startActivity(
                    Intent(requireContext(), StockListActivity::class.java)
                        .putExtra("title", title)
                        .putExtra("pool_key", poolKey)
                )
            }
        }
    }
}
