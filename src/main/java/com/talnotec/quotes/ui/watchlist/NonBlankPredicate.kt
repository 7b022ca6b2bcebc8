/*
 * Passes strings with at least one non-whitespace character; empty and whitespace-only strings
 * fail.
 */
package com.talnotec.quotes.ui.watchlist

internal object NonBlankPredicate : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
