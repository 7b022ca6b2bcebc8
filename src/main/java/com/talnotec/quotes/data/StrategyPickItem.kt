/*
 * Immutable text-only record linking one strategy's code and name to a stock's identifiers and
 * price figures.
 */
package com.talnotec.quotes.data

/**
 * Data class equality compares all fourteen fields.
 */
data class StrategyPickItem(
    val strategyCode: String,
    val strategyName: String,
    val stockCode: String,
    val stockName: String,
    val latestPrice: String,
    val changePct: String,
    val changeAmount: String,
    val openPrice: String,
    val prevClose: String,
    val dataDate: String,
    val preHigh: String,
    val preDate: String,
    val continuousDays: String,
    val continuousChangePct: String
)
