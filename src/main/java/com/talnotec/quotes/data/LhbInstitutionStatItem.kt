package com.talnotec.quotes.data

/** 龙虎榜机构买卖统计条目 */
data class LhbInstitutionStatItem(
    val statPeriod: String,
    val symbol: String,
    val stockName: String,
    val closePrice: String,
    val changePercent: String,
    val dealAmount: String,
    val listedCount: String,
    val instBuyAmount: String,
    val instSellAmount: String,
    val instNetBuyAmount: String,
    val snapshotAt: String
)
