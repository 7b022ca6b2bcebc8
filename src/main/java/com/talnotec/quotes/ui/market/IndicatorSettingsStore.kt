/*
 * Reads and writes the chart's indicator parameters in one private preferences file, one key per
 * parameter, with the MA periods stored as a single comma-joined string. load starts from a fresh
 * default settings object and lets each stored value replace its default, so a key that was never
 * saved reads as the default. The MA string is parsed again through parseMaPeriodsInput, and an
 * empty result falls back to the default periods. save queues every field in one editor with
 * apply, so the write is not awaited. The two parse helpers turn typed text into values that save
 * can store.
 */
package com.talnotec.quotes.ui.market

import android.content.Context

/**
 * Keeps the indicator parameters in local preferences; a value never saved reads as its default.
 */
object IndicatorSettingsStore {
    private const val PREFS = "indicator_parameter_settings"
    /**
     * Caps how many MA periods parseMaPeriodsInput keeps. For example, ten distinct valid periods
     * keep only the first eight in input order.
     */
    private const val MAX_MA_PERIODS = 8

    fun load(context: Context): IndicatorParameterSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val defaults = IndicatorParameterSettings()
        // A null default makes a never-saved MA list parse as empty, and ifEmpty then swaps in the
        // default periods. A stored list whose entries all fall outside 2..250 falls back the same
        // way; for example, "1,300" parses to nothing.
        return IndicatorParameterSettings(
            maPeriods = parseMaPeriodsInput(prefs.getString("ma_periods", null).orEmpty()).ifEmpty { defaults.maPeriods },
            williamsPrimaryPeriod = prefs.getInt("wr_primary", defaults.williamsPrimaryPeriod),
            williamsSecondaryPeriod = prefs.getInt("wr_secondary", defaults.williamsSecondaryPeriod),
            macdFastPeriod = prefs.getInt("macd_fast", defaults.macdFastPeriod),
            macdSlowPeriod = prefs.getInt("macd_slow", defaults.macdSlowPeriod),
            macdSignalPeriod = prefs.getInt("macd_signal", defaults.macdSignalPeriod),
            kdjPeriod = prefs.getInt("kdj_period", defaults.kdjPeriod),
            kdjKPeriod = prefs.getInt("kdj_k", defaults.kdjKPeriod),
            kdjDPeriod = prefs.getInt("kdj_d", defaults.kdjDPeriod),
            bollPeriod = prefs.getInt("boll_period", defaults.bollPeriod),
            bollDeviationMultiplier = prefs.getInt("boll_deviation", defaults.bollDeviationMultiplier)
        )
    }

    fun save(context: Context, settings: IndicatorParameterSettings) {
        // The MA periods are joined with plain commas, which parseMaPeriodsInput splits again on
        // load. For example, [5, 10, 20] is written as "5,10,20" and loads back as the same list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("ma_periods", settings.maPeriods.joinToString(","))
            .putInt("wr_primary", settings.williamsPrimaryPeriod)
            .putInt("wr_secondary", settings.williamsSecondaryPeriod)
            .putInt("macd_fast", settings.macdFastPeriod)
            .putInt("macd_slow", settings.macdSlowPeriod)
            .putInt("macd_signal", settings.macdSignalPeriod)
            .putInt("kdj_period", settings.kdjPeriod)
            .putInt("kdj_k", settings.kdjKPeriod)
            .putInt("kdj_d", settings.kdjDPeriod)
            .putInt("boll_period", settings.bollPeriod)
            .putInt("boll_deviation", settings.bollDeviationMultiplier)
            .apply()
    }

    /** Comma- or space-separated periods; entries that are not a period in 2..250 and repeats are dropped, at most eight kept. */
    fun parseMaPeriodsInput(text: String): List<Int> =
        text.split(',', '，', ' ').mapNotNull { it.trim().toIntOrNull() }.filter { it in 2..250 }.distinct().take(MAX_MA_PERIODS)

    /** The number in [text] held within [min]..[max]; blank or not a number gives [default]. */
    fun parsePositiveInt(text: String, default: Int, min: Int, max: Int): Int =
        text.trim().toIntOrNull()?.coerceIn(min, max) ?: default
}
