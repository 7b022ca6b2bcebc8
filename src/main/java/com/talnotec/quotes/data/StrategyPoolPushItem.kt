/*
 * Immutable record of one pool entry: stock identity, advice, price bounds, reasoning, push time
 * and status, all stored as strings.
 */
package com.talnotec.quotes.data

/**
 * Equality and copy cover all fifteen fields, and pushTime stays unparsed text.
 */
data class StrategyPoolPushItem(
    val poolType: String,
    val operationType: String,
    val stockName: String,
    val standardCode: String,
    val marketText: String,
    val positionAdvice: String,
    val focusRange: String,
    val takeProfit: String,
    val stopLoss: String,
    val conceptSector: String,
    val reason: String,
    val recommender: String,
    val riskPrompt: String,
    val pushTime: String,
    val status: String
)
