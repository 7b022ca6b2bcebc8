package com.talnotec.quotes.data

/**
 * 龙虎榜明细的单条记录。
 */
data class LhbDetailItem(
    val tradeDate: String,
    val symbol: String,
    val stockName: String,
    val changePercent: String,
    val netBuyAmount: String,
    val buyAmount: String,
    val sellAmount: String,
    val dealAmount: String,
    val reason: String,
)
