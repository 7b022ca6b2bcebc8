/*
 * Maps a sub-indicator type to its label property for summary text.
 */
package com.talnotec.quotes.ui.market

internal class SubIndicatorSummaryLabel : Function1<StockDetailActivity.SubIndicatorType, CharSequence> { override fun invoke(it: StockDetailActivity.SubIndicatorType): CharSequence { return it.label } }
