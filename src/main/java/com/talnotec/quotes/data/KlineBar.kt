package com.talnotec.quotes.data

/**
 * One K-line bar. [time] is the bar's date or date-time text as its source gives it, [prevClose] the
 * close of the bar before it (0.0 when unknown) and [turnoverRatePct] the turnover rate in percent
 * (0 when the source has none).
 */
data class KlineBar(
    val time: String,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double,
    val amount: Double,
    val prevClose: Double,
    val turnoverRatePct: Int
)
