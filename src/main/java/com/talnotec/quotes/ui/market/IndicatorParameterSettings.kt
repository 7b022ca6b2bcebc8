package com.talnotec.quotes.ui.market

/**
 * The indicator parameters the stock detail chart uses: MA periods, Williams %R periods, MACD
 * fast/slow/signal, KDJ N/K/D and BOLL period with its deviation multiplier.
 */
data class IndicatorParameterSettings(
    val maPeriods: List<Int> = listOf(5, 10, 20, 30),
    val williamsPrimaryPeriod: Int = 14,
    val williamsSecondaryPeriod: Int = 21,
    val macdFastPeriod: Int = 12,
    val macdSlowPeriod: Int = 26,
    val macdSignalPeriod: Int = 9,
    val kdjPeriod: Int = 9,
    val kdjKPeriod: Int = 3,
    val kdjDPeriod: Int = 3,
    val bollPeriod: Int = 20,
    val bollDeviationMultiplier: Int = 2
)
