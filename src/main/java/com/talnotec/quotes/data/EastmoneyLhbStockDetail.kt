/*
 * Groups a stock's identifiers, dates, summary, stats and related row lists into one immutable
 * value with generated equality and copy.
 */
package com.talnotec.quotes.data

/**
 * Only summary and stats may be null; every list is non-null but may be empty.
 */
data class EastmoneyLhbStockDetail(
    val code: String,
    val secuCode: String,
    val name: String,
    val latestTradeDate: String,
    val boardDates: List<String>,
    val summary: EastmoneyLhbStockSummary?,
    val stats: EastmoneyLhbStockStats?,
    val topBuyDepartments: List<EastmoneyLhbDepartmentSeat>,
    val topSellDepartments: List<EastmoneyLhbDepartmentSeat>,
    val institutionSummary: List<EastmoneyLhbInstitutionSummaryItem>,
    val institutionTrades: List<EastmoneyLhbInstitutionTradeItem>,
    val items: List<EastmoneyLhbStockHistoryItem>,
)
