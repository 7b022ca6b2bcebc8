/*
 * Same five String fields as the history item, yet a distinct type.
 */
package com.talnotec.quotes.data

data class EastmoneyLhbStockSummary(
    val tradeDate: String,
    val explanation: String,
    val closePrice: String,
    val changeRate: String,
    val accumAmount: String,
)
