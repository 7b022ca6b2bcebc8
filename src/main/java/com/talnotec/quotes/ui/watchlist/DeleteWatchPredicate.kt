/*
 * Matches a watch stock whose code equals the captured stock's code exactly, with no key
 * conversion.
 */
package com.talnotec.quotes.ui.watchlist

import com.talnotec.quotes.data.WatchStock

internal class DeleteWatchPredicate(
    private val stock: WatchStock
) : (WatchStock) -> Boolean {
    override fun invoke(it: WatchStock): Boolean = it.code == stock.code
}
