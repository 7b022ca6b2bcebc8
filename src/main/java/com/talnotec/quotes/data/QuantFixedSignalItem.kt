/*
 * Immutable value for one ranked strategy signal on a trade date; the timestamps and payload stay
 * unparsed strings.
 */
package com.talnotec.quotes.data

data class QuantFixedSignalItem(
    val id: Int,
    val calcTs: String,
    val tradeDate: String,
    val strategyCode: String,
    val symbol: String,
    val name: String,
    val rankNo: Int,
    val score: Double,
    val riskLevel: String,
    val snapshotTs: String,
    val signalPayloadText: String
)
