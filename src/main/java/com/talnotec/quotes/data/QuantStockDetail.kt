/*
 * Immutable holder of one stock's identity, board, risk flags, status and two preformatted text
 * summaries.
 */
package com.talnotec.quotes.data

data class QuantStockDetail(
    val symbol: String,
    val code: String,
    val exchange: String,
    val name: String,
    val boardType: String,
    val isSt: Boolean,
    val isRiskWarning: Boolean,
    val status: String,
    val latestSnapshotText: String,
    val latestIndicatorText: String
)
