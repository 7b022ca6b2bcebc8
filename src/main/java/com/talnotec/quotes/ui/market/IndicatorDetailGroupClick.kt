/*
 * Opens the activity's detail dialog for the group at the clicked index; an out-of-range index
 * does nothing, and the row itself is not used.
 */
package com.talnotec.quotes.ui.market

import com.talnotec.quotes.data.ListRow

internal class IndicatorDetailGroupClick(private val groups: List<StockDetailActivity.IndicatorDetailGroup>, private val activity: StockDetailActivity) : Function2<Int, ListRow, Unit> { override fun invoke(groupIndex: Int, row: ListRow) { groups.getOrNull(groupIndex)?.let { activity.showIndicatorGroupDetailDialog(it) } } }
