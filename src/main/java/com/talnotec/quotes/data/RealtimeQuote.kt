/*
 * Immutable snapshot of one security's latest price, change, turnover and update time string.
 */
package com.talnotec.quotes.data

data class RealtimeQuote(
    val code: String,
    val name: String,
    val price: Double,
    val changeAmount: Double,
    val changePercent: Double,
    val turnoverAmount: Double,
    val updateTime: String
)
