/*
 * Maps a main overlay to its name property as text.
 */
package com.talnotec.quotes.ui.market

internal class MainOverlayName : Function1<StockDetailActivity.MainOverlay, CharSequence> { override fun invoke(it: StockDetailActivity.MainOverlay): CharSequence { return it.name } }
