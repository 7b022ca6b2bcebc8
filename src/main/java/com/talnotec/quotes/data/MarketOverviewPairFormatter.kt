package com.talnotec.quotes.data

/** Formats a name/change pair as "name percent". */
object MarketOverviewPairFormatter : (Pair<String, Double>) -> CharSequence {
    /**
     * Percent text comes from ApiClient.formatPercent; name and value are separated by one space.
     */
    override fun invoke(it: Pair<String, Double>): CharSequence =
        "${it.first} ${ApiClient.formatPercent(it.second)}"
}
