/*
 * Carries one symbol's trading signal with its strength, its entry, stop-loss and take-profit
 * prices, its reasons, its update time and its source.
 */
package com.talnotec.quotes.data

/**
 * All prices are strings, so any arithmetic on them needs parsing first.
 */
data class QuantSignalResult(
    val symbol: String,
    val name: String,
    val market: String,
    val signal: String,
    val strength: String,
    val entryPrice: String,
    val stopLoss: String,
    val takeProfit: String,
    val reasons: List<String>,
    val updatedAt: String,
    val source: String
)
