/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): a child chart's configuration and factory, with only the members this project calls.
 */
package com.github.wangyiqian.stockchart.childchart.volumechart

import com.github.wangyiqian.stockchart.StockChart
import com.github.wangyiqian.stockchart.childchart.base.AbsChildChartFactory
import com.github.wangyiqian.stockchart.childchart.base.BaseChildChartConfig

/** The volume bars. */
open class VolumeChartConfig(height: Int = 160) : BaseChildChartConfig(height)

class VolumeChartFactory(stockChart: StockChart, childChartConfig: VolumeChartConfig) : AbsChildChartFactory<VolumeChartConfig>(stockChart, childChartConfig)
