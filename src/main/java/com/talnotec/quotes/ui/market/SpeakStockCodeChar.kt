package com.talnotec.quotes.ui.market

/**
 * Spoken form of one stock code character; '.' and '-' are replaced by words.
 */
internal class SpeakStockCodeChar : Function1<Char, CharSequence> { override fun invoke(ch: Char): CharSequence { return when (ch) { '.' -> "\u70b9"; '-' -> "\u6760"; else -> ch.toString() } } }
