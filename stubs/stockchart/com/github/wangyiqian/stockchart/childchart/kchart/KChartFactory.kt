/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): a child chart's configuration and factory, with only the members this project calls.
 */
package com.github.wangyiqian.stockchart.childchart.kchart

import com.github.wangyiqian.stockchart.StockChart
import com.github.wangyiqian.stockchart.childchart.base.AbsChildChartFactory
import com.github.wangyiqian.stockchart.childchart.base.BaseChildChartConfig
import com.github.wangyiqian.stockchart.index.Index

/** The candle chart; [index] is drawn over the candles. */
open class KChartConfig(height: Int = 480, var index: Index? = Index.MA()) : BaseChildChartConfig(height)

class KChartFactory(stockChart: StockChart, childChartConfig: KChartConfig) : AbsChildChartFactory<KChartConfig>(stockChart, childChartConfig)
