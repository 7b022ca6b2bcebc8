/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): a child chart's configuration and factory, with only the members this project calls.
 */
package com.github.wangyiqian.stockchart.childchart.macdchart

import com.github.wangyiqian.stockchart.StockChart
import com.github.wangyiqian.stockchart.childchart.base.AbsChildChartFactory
import com.github.wangyiqian.stockchart.childchart.base.BaseChildChartConfig
import com.github.wangyiqian.stockchart.index.Index

/** The MACD chart; [index] gives its lines. */
open class MacdChartConfig(height: Int = 160, var index: Index = Index.MACD()) : BaseChildChartConfig(height)

class MacdChartFactory(stockChart: StockChart, childChartConfig: MacdChartConfig) : AbsChildChartFactory<MacdChartConfig>(stockChart, childChartConfig)
