/*
 * One dated row where every value, even prices, stays a String.
 */
package com.talnotec.quotes.data

data class EastmoneyLhbStockHistoryItem(
    val tradeDate: String,
    val explanation: String,
    val closePrice: String,
    val changeRate: String,
    val accumAmount: String,
)
