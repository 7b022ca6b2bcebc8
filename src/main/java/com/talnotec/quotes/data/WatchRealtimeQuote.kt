/*
 * One parsed realtime price update for a single normalized security code.
 */
package com.talnotec.quotes.data

data class WatchRealtimeQuote(
    val code: String,
    val price: Double,
    val changeAmount: Double,
    val changePercent: Double,
    val updateTime: String
)
