/*
 * Captures every argument needed by StockDetailActivity.loadIndicatorData so that the load can be
 * deferred and run wherever this Runnable is executed.
 */
package com.talnotec.quotes.ui.market

import java.util.LinkedHashSet

/**
 * Runnable that passes its captured arguments on to StockDetailActivity.loadIndicatorData.
 */
class IndicatorLoadRunnable(
    private val activity: StockDetailActivity,
    private val frame: StockDetailActivity.TimeFrame,
    private val forceReload: Boolean,
    private val useCache: Boolean,
    private val symbol: String,
    private val cacheKey: StockDetailActivity.IndicatorCacheKey,
    private val showMa: Boolean,
    private val showBoll: Boolean,
    private val showMacd: Boolean,
    private val showKdj: Boolean,
    private val showVol: Boolean,
    private val showWr: Boolean,
    private val rows: List<*>,
    private val requestKey: StockDetailActivity.IndicatorRequestKey,
    private val previousKey: StockDetailActivity.IndicatorRequestKey?,
    private val seriesCount: Int,
    private val visibleOverlays: LinkedHashSet<*>,
    private val scrollToLatest: Boolean
) : Runnable {
    override fun run() {
        // Arguments go through in the order the constructor received them. The rows list and the
        // overlay set are stored as references, not copied, so any change made to them before
        // run() is seen by the load.
        StockDetailActivity.loadIndicatorData(activity, frame, forceReload, useCache, symbol, cacheKey, showMa, showBoll, showMacd, showKdj, showVol, showWr, rows, requestKey, previousKey, seriesCount, visibleOverlays, scrollToLatest)
    }
}
