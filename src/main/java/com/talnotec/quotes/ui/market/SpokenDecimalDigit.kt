/*
 * Turns any character into its one-character string, without changing it.
 */
package com.talnotec.quotes.ui.market

internal class SpokenDecimalDigit : Function1<Char, CharSequence> { override fun invoke(ch: Char): CharSequence { return ch.toString() } }
