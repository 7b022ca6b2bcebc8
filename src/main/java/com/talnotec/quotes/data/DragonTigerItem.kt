/*
 * Holds one stock's trading record, plus its concept and tag lists.
 */
package com.talnotec.quotes.data

/**
 * All amounts and rates stay Strings, so callers must parse them; only rangeDays is an Int.
 */
data class DragonTigerItem(
    val stockCode: String,
    val stockName: String,
    val marketId: String,
    val tradeDate: String,
    val rangeDays: Int,
    val change: String,
    val buyValue: String,
    val sellValue: String,
    val netValue: String,
    val netRate: String,
    val orgNetValue: String,
    val hotMoneyNetValue: String,
    val hotRank: String,
    val limitReason: String,
    val concepts: List<DragonTigerConcept>,
    val tags: List<DragonTigerTag>,
)
