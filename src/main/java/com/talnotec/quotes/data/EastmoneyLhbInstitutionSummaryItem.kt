/*
 * Holds one row per statistics cycle, with counts and amounts kept as unparsed strings.
 */
package com.talnotec.quotes.data

/**
 * As a data class, equality and copy() cover all six fields.
 */
data class EastmoneyLhbInstitutionSummaryItem(
    val statisticsCycle: String,   // 统计周期
    val onListTimes: String,       // 上榜次数
    val buyAmount: String,         // 买入总额
    val sellAmount: String,        // 卖出总额
    val netBuyAmount: String,      // 净额
    val amount: String             // 总成交额
)
