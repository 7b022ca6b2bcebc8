/*
 * Orders name and change pairs by change, smallest first, for sorting calls.
 */
package com.talnotec.quotes.data

internal class MarketOverviewChangeAscending : Comparator<Pair<String, Double>> {
    override fun compare(left: Pair<String, Double>, right: Pair<String, Double>): Int = compareValues(left.second, right.second)
}
