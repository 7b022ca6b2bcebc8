/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): a child chart's configuration and factory, with only the members this project calls.
 */
package com.github.wangyiqian.stockchart.childchart.kdjchart

import com.github.wangyiqian.stockchart.StockChart
import com.github.wangyiqian.stockchart.childchart.base.AbsChildChartFactory
import com.github.wangyiqian.stockchart.childchart.base.BaseChildChartConfig
import com.github.wangyiqian.stockchart.index.Index

/** The KDJ chart; [index] gives its lines. */
open class KdjChartConfig(height: Int = 160, var index: Index = Index.KDJ()) : BaseChildChartConfig(height)

class KdjChartFactory(stockChart: StockChart, childChartConfig: KdjChartConfig) : AbsChildChartFactory<KdjChartConfig>(stockChart, childChartConfig)
