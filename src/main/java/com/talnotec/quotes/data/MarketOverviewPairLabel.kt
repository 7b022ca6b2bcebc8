/*
 * Labels a pair as its name, a space, then ApiClient.formatPercent of its change.
 */
package com.talnotec.quotes.data

internal object MarketOverviewPairLabel : (Pair<String, Double>) -> CharSequence {
    override fun invoke(it: Pair<String, Double>) = "${it.first} ${ApiClient.formatPercent(it.second)}"
}
