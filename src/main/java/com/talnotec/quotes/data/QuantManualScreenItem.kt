/*
 * Immutable screening row for one symbol and trade date; price and indicator fields are nullable,
 * so a missing value stays null rather than zero.
 */
package com.talnotec.quotes.data

/**
 * Generated equality compares the poolTypes list element by element.
 */
data class QuantManualScreenItem(
    val symbol: String,
    val name: String,
    val tradeDate: String,
    val snapshotTs: String,
    val price: Double?,
    val changePct: Double?,
    val turnoverRate: Double?,
    val amount: Double?,
    val boardType: String,
    val boardCount: Int,
    val poolTypes: List<String>,
    val ma20: Double?,
    val macd: Double?,
    val kdjJ: Double?
)
