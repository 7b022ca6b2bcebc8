/*
 * Describes one screening hit: a symbol with its name, market, and quote and indicator summaries
 * held as plain strings.
 */
package com.talnotec.quotes.data

data class QuantScreenItem(
    val symbol: String,
    val name: String,
    val market: String,
    val quoteSummary: String,
    val indicatorSummary: String
)
