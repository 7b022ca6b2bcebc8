/*
 * Maps a main overlay to its label property for display.
 */
package com.talnotec.quotes.ui.market

internal class MainOverlayLabel : Function1<StockDetailActivity.MainOverlay, CharSequence> { override fun invoke(it: StockDetailActivity.MainOverlay): CharSequence { return it.label } }
