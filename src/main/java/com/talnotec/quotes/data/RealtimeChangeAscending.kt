/*
 * Orders realtime quotes by change percent, smallest first, using compareValues.
 */
package com.talnotec.quotes.data

internal class RealtimeChangeAscending : Comparator<RealtimeQuote> {
    override fun compare(left: RealtimeQuote, right: RealtimeQuote): Int = compareValues(left.changePercent, right.changePercent)
}
