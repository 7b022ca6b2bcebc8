/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): a child chart's configuration and factory, with only the members this project calls.
 */
package com.github.wangyiqian.stockchart.childchart.base

import com.github.wangyiqian.stockchart.StockChart

/** A child chart's configuration; [height] is its height in pixels. */
open class BaseChildChartConfig(var height: Int)

/** Adds one child chart, drawn with [childChartConfig], to [stockChart]. */
abstract class AbsChildChartFactory<C : BaseChildChartConfig>(val stockChart: StockChart, val childChartConfig: C)
