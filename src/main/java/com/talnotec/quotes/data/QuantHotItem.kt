/*
 * Immutable quote row in which every field, price and percentages included, is a plain string.
 */
package com.talnotec.quotes.data

data class QuantHotItem(
    val symbol: String,
    val name: String,
    val market: String,
    val price: String,
    val changePercent: String,
    val amount: String,
    val turnover: String,
    val time: String
)
