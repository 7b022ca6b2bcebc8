package com.talnotec.quotes.data

/**
 * code and secuCode both hold the stock code, the latter with its exchange. Prices and amounts are
 * text, so sorting on them compares characters, not numbers.
 */
data class EastmoneyLhbListItem(
    val code: String,              // 代码
    val secuCode: String,          // 代码带交易所
    val name: String,              // 名称
    val tradeDate: String,         // 交易日
    val explanation: String,       // 解读
    val explain: String,           // 类型
    val closePrice: String,        // 收盘价
    val changeRate: String,        // 涨跌幅
    val billboardNetAmt: String,   // 龙虎榜净买额
    val billboardBuyAmt: String,   // 龙虎榜买入额
    val billboardSellAmt: String,  // 龙虎榜卖出额
    val billboardDealAmt: String,  // 龙虎榜成交额
    val turnoverRate: String       // 换手率
)
