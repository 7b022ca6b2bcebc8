/*
 * Tests whether a watch stock's code and the captured stock's code give equal keys from the
 * fragment's canonicalCodeKey, recomputing both keys on every call.
 */
package com.talnotec.quotes.ui.watchlist

import com.talnotec.quotes.data.WatchStock

internal class CanonicalCodeMatchPredicate(
    private val fragment: WatchlistFragment,
    private val stock: WatchStock
) : (WatchStock) -> Boolean {
    override fun invoke(it: WatchStock): Boolean {
        return fragment.canonicalCodeKey(it.code) == fragment.canonicalCodeKey(stock.code)
    }
}
