/*
 * Maps a sub-indicator type to its name property as text.
 */
package com.talnotec.quotes.ui.market

internal class SubIndicatorTypeName : Function1<StockDetailActivity.SubIndicatorType, CharSequence> { override fun invoke(it: StockDetailActivity.SubIndicatorType): CharSequence { return it.name } }
