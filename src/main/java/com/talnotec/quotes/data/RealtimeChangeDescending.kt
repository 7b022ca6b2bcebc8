/*
 * Orders realtime quotes by change percent, largest first, by swapping the compared arguments.
 */
package com.talnotec.quotes.data

internal class RealtimeChangeDescending : Comparator<RealtimeQuote> {
    override fun compare(left: RealtimeQuote, right: RealtimeQuote): Int = compareValues(right.changePercent, left.changePercent)
}
