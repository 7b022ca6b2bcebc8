/*
 * Orders name and change pairs by change, largest first, by swapping the compared arguments.
 */
package com.talnotec.quotes.data

internal class MarketOverviewChangeDescending : Comparator<Pair<String, Double>> {
    override fun compare(left: Pair<String, Double>, right: Pair<String, Double>): Int = compareValues(right.second, left.second)
}
