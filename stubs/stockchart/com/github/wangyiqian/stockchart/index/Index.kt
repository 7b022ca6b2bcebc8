/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): the indices a child chart draws, with the project's fork member ExternalLineSet (lines
 * computed outside the library). Only the members this project calls.
 */
package com.github.wangyiqian.stockchart.index

import com.github.wangyiqian.stockchart.entities.IKEntity
import java.util.Locale
import kotlin.math.sqrt

/**
 * An index: [param] is its comma-separated parameters, [textFormatter] labels line idx with its
 * value. [calculate] gives one value list per line, one value per entity (null where undefined).
 */
sealed class Index(
    val param: String,
    var startText: String,
    var textFormatter: (idx: Int, value: Float?) -> String
) {
    abstract fun calculate(input: List<IKEntity>): List<List<Float?>>

    /** Simple moving averages, one line per period. */
    class MA(
        param: String = "5,10,20",
        startText: String = "MA",
        textFormatter: (idx: Int, value: Float?) -> String = defaultFormatter("MA")
    ) : Index(param, startText, textFormatter) {
        override fun calculate(input: List<IKEntity>) = periods(param).map { period -> movingAverage(input.map { it.getClosePrice() }, period) }
    }

    /** Bollinger bands: middle, upper, lower (param "n,k"). */
    class BOLL(
        param: String = "20,2",
        startText: String = "BOLL",
        textFormatter: (idx: Int, value: Float?) -> String = defaultFormatter("BOLL")
    ) : Index(param, startText, textFormatter) {
        override fun calculate(input: List<IKEntity>): List<List<Float?>> {
            val (n, k) = periods(param)
            val closes = input.map { it.getClosePrice() }
            val middle = movingAverage(closes, n)
            val deviation = middle.mapIndexed { i, mean ->
                mean?.let { m -> sqrt((i - n + 1..i).sumOf { ((closes[it] - m) * (closes[it] - m)).toDouble() } / n).toFloat() }
            }
            return listOf(
                middle,
                middle.mapIndexed { i, m -> m?.let { it + k * deviation[i]!! } },
                middle.mapIndexed { i, m -> m?.let { it - k * deviation[i]!! } }
            )
        }
    }

    /** MACD: DIF, DEA and the histogram 2 × (DIF − DEA) (param "short,long,signal"). */
    class MACD(
        param: String = "12,26,9",
        startText: String = "MACD",
        textFormatter: (idx: Int, value: Float?) -> String = defaultFormatter("MACD")
    ) : Index(param, startText, textFormatter) {
        override fun calculate(input: List<IKEntity>): List<List<Float?>> {
            val (short, long, signal) = periods(param)
            var emaShort = 0f
            var emaLong = 0f
            var dea = 0f
            val dif = ArrayList<Float?>()
            val deaLine = ArrayList<Float?>()
            val histogram = ArrayList<Float?>()
            input.forEachIndexed { i, entity ->
                val close = entity.getClosePrice()
                emaShort = if (i == 0) close else (2f * close + (short - 1f) * emaShort) / (short + 1f)
                emaLong = if (i == 0) close else (2f * close + (long - 1f) * emaLong) / (long + 1f)
                val d = emaShort - emaLong
                dea = if (i == 0) 0f else (2f * d + (signal - 1f) * dea) / (signal + 1f)
                dif += d
                deaLine += dea
                histogram += (d - dea) * 2f
            }
            return listOf(dif, deaLine, histogram)
        }
    }

    /** KDJ: K, D, J (param "n,kPeriod,dPeriod"). */
    class KDJ(
        param: String = "9,3,3",
        startText: String = "KDJ",
        textFormatter: (idx: Int, value: Float?) -> String = defaultFormatter("KDJ")
    ) : Index(param, startText, textFormatter) {
        override fun calculate(input: List<IKEntity>): List<List<Float?>> {
            val (n, kPeriod, dPeriod) = periods(param)
            var k = 50f
            var d = 50f
            val result = List(3) { ArrayList<Float?>() }
            input.forEachIndexed { i, entity ->
                val window = input.subList(maxOf(0, i - n + 1), i + 1)
                val high = window.maxOf { it.getHighPrice() }
                val low = window.minOf { it.getLowPrice() }
                val rsv = if (high == low) 50f else (entity.getClosePrice() - low) / (high - low) * 100f
                k = ((kPeriod - 1f) * k + rsv) / kPeriod
                d = ((dPeriod - 1f) * d + k) / dPeriod
                result[0] += k
                result[1] += d
                result[2] += 3f * k - 2f * d
            }
            return result
        }
    }

    /** Lines computed outside the library, drawn as they are; each line carries its own label. */
    class ExternalLineSet(
        val lines: List<Line>,
        startText: String = "",
        textFormatter: (idx: Int, value: Float?) -> String = defaultFormatter("")
    ) : Index("", startText, textFormatter) {
        class Line(val label: String, val values: List<Float?>)

        override fun calculate(input: List<IKEntity>) = lines.map { it.values }
    }

    private companion object {
        fun periods(param: String) = param.split(",").map { it.trim().toInt() }

        fun movingAverage(values: List<Float>, period: Int): List<Float?> =
            values.indices.map { i -> if (i + 1 < period) null else (i - period + 1..i).sumOf { values[it].toDouble() }.toFloat() / period }

        fun defaultFormatter(name: String): (Int, Float?) -> String =
            { idx, value -> "$name${idx + 1}:" + (value?.let { String.format(Locale.US, "%.2f", it) } ?: "--") }
    }
}
