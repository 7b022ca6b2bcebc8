/*
 * Holds one trade-day row of buy and sell counts, amounts, ratio and turnover, all as strings.
 */
package com.talnotec.quotes.data

/**
 * No field is numeric, so callers must parse values before doing arithmetic or numeric sorting.
 */
data class EastmoneyLhbInstitutionTradeItem(
    val tradeDate: String,         // 交易日
    val explanation: String,       // 解读
    val buyTimes: String,          // 买入次数
    val sellTimes: String,         // 卖出次数
    val buyAmount: String,
    val sellAmount: String,
    val netBuyAmount: String,
    val ratio: String,
    val turnoverRate: String
)
