package com.talnotec.quotes.ui.market

import android.content.Intent
import com.talnotec.quotes.data.HsIndustryConceptNode

/** A tree row: a leaf opens its member stocks, any other node the next level of the tree. */
class IndexIndustryCategoryActivityTreeNodeClick(
    private val nodes: List<HsIndustryConceptNode>,
    private val activity: IndexIndustryCategoryActivity,
    private val type1: Int
) : (Int, String) -> Unit {
    override fun invoke(position: Int, line: String) {
        // A position outside nodes does nothing.
        val node = nodes.getOrNull(position) ?: return
        // Both branches use the type-formatted name, so the next screen's title matches the row.
        val title = activity.formatNodeDisplayName(type1, node.name)
        if (node.isLeaf) {
            activity.startActivity(
                Intent(activity, StockListActivity::class.java)
                    .putExtra("title", title)
                    .putExtra("hszg_code", node.code)
            )
        } else {
            // The node's code becomes the parent of the next level. type1 is passed on so deeper
            // rows format alike.
            activity.startActivity(IndexIndustryCategoryActivity.treeIntent(activity, title, node.code, type1))
        }
    }
}
