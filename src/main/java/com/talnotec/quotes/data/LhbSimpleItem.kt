package com.talnotec.quotes.data

/** 龙虎榜每日上榜条目 */
data class LhbSimpleItem(
    val tradeDate: String,
    val symbol: String,
    val stockName: String,
    val closePrice: String,
    val changePercent: String,
    val netBuyAmount: String,
    val buyAmount: String,
    val sellAmount: String,
    val turnoverRate: String,
    val explain: String
)
