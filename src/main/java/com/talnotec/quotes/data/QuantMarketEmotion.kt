/*
 * Holds one trade date's limit-up, limit-down and burst counts, burst rate, highest board count,
 * emotion score and risk level.
 */
package com.talnotec.quotes.data

data class QuantMarketEmotion(
    val calcTs: String,
    val tradeDate: String,
    val limitUpCount: Int,
    val limitDownCount: Int,
    val burstCount: Int,
    val burstRate: Double,
    val maxBoardCount: Int,
    val emotionScore: Double,
    val riskLevel: String
)
