package com.talnotec.quotes.ui.market

import android.content.Intent
import com.talnotec.quotes.data.StockItem

/** A main index row opens the index in the stock detail screen, with the row's quote shown until it loads. */
class IndexIndustryCategoryActivityMainIndexClick(
    private val activity: IndexIndustryCategoryActivity
) : (StockItem) -> Unit {
    override fun invoke(item: StockItem) {
        // Subject type "index" hides the professional data button and the announcements in
        // StockDetailActivity. The fallback extras fill the quote header until the quote loads,
        // and stay if it fails.
        activity.startActivity(
            Intent(activity, StockDetailActivity::class.java)
                .putExtra("name", item.name)
                .putExtra("code", item.code)
                .putExtra("subject_type", "index")
                .putExtra("fallback_price", item.price)
                .putExtra("fallback_change_percent", item.changePercent)
                .putExtra("fallback_fields", item.fieldsText)
        )
    }
}
