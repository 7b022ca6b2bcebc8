package com.talnotec.quotes.ui.market

import android.widget.Toast
import com.talnotec.quotes.data.HsIndustryConceptNode

/**
 * A home row of the index / industry / concept screen: row 0 opens the main indices, row i the
 * top level of the tree for `entryTypes[i - 1]`; a type without roots only says so.
 */
class IndexIndustryCategoryActivityHomeEntryAction(
    private val activity: IndexIndustryCategoryActivity,
    private val entryTypes: List<Int>,
    private val rootByType: Map<Int, List<HsIndustryConceptNode>>
) : (Int, String) -> Unit {
    override fun invoke(position: Int, line: String) {
        if (position == 0) {
            activity.startActivity(IndexIndustryCategoryActivity.indexIntent(activity))
            return
        }
        // Row 0 is the main indices, so row i maps to entryTypes[i - 1]. A row past the end of the
        // list does nothing.
        val type1 = entryTypes.getOrNull(position - 1) ?: return
        if (rootByType[type1].isNullOrEmpty()) {
            Toast.makeText(activity, "暂无${line}分类数据", Toast.LENGTH_SHORT).show()
            return
        }
        // The empty code asks for the top level of this type's tree.
        activity.startActivity(IndexIndustryCategoryActivity.treeIntent(activity, line, "", type1))
    }
}
