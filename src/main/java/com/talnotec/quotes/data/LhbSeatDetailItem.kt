package com.talnotec.quotes.data

/** 龙虎榜营业部席位明细条目 */
data class LhbSeatDetailItem(
    val tradeDate: String,
    val symbol: String,
    val flag: String,
    val branchName: String,
    val buyAmount: String,
    val buyRatio: String,
    val sellAmount: String,
    val sellRatio: String,
    val netAmount: String,
    val listedType: String
)
