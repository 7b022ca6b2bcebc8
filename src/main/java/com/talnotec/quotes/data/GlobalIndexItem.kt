/*
 * Immutable row of one market index quote, all values kept as text.
 */
package com.talnotec.quotes.data

data class GlobalIndexItem(
    val marketName: String,
    val name: String,
    val code: String,
    val latest: String,
    val change: String,
    val changePercent: String
)
