/*
 * Carries one quote's price, change and support status.
 */
package com.talnotec.quotes.data

data class MonitorQuote(
    val code: String,
    val latestPrice: Double,
    val changePercent: Double?,
    val marketType: String,
    val supported: Boolean,
    val message: String = "",
)
