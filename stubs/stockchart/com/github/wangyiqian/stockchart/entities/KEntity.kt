/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): the K-line entity types, with only the members this project calls.
 */
package com.github.wangyiqian.stockchart.entities

/** One bar as the chart reads it. */
interface IKEntity {
    fun getHighPrice(): Float
    fun getLowPrice(): Float
    fun getOpenPrice(): Float
    fun getClosePrice(): Float
    fun getVolume(): Long
    fun getTime(): Long
}

open class KEntity(
    private val highPrice: Float,
    private val lowPrice: Float,
    private val openPrice: Float,
    private val closePrice: Float,
    private val volume: Long,
    private val time: Long
) : IKEntity {
    override fun getHighPrice() = highPrice
    override fun getLowPrice() = lowPrice
    override fun getOpenPrice() = openPrice
    override fun getClosePrice() = closePrice
    override fun getVolume() = volume
    override fun getTime() = time
}
