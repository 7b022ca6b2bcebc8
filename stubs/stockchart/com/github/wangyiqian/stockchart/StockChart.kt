/*
 * Stand-in for the StockChart chart library (com.github.wangyiqian.stockchart, served on JitPack
 * only): the chart view and its configuration, drawing plain lines. Only the members this project
 * calls.
 */
package com.github.wangyiqian.stockchart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.wangyiqian.stockchart.childchart.base.AbsChildChartFactory
import com.github.wangyiqian.stockchart.childchart.kchart.KChartConfig
import com.github.wangyiqian.stockchart.childchart.kdjchart.KdjChartConfig
import com.github.wangyiqian.stockchart.childchart.macdchart.MacdChartConfig
import com.github.wangyiqian.stockchart.entities.IKEntity
import com.github.wangyiqian.stockchart.index.Index

/** The chart's data and its child charts, drawn top to bottom in the order added. */
class StockChartConfig {
    val kEntities = mutableListOf<IKEntity>()
    var showStartIndex = 0
    var showEndIndex = 0
    var riseColor: Int = Color.parseColor("#E53935")
    var downColor: Int = Color.parseColor("#43A047")
    val childChartFactories = mutableListOf<AbsChildChartFactory<*>>()

    fun addChildCharts(vararg childChartFactories: AbsChildChartFactory<*>) {
        this.childChartFactories.addAll(childChartFactories)
    }

    fun setKEntities(kEntities: List<IKEntity>, showStartIndex: Int = 0, showEndIndex: Int = if (kEntities.isEmpty()) 0 else kEntities.size - 1) {
        check(showStartIndex <= showEndIndex) { "The value of showStartIndex must be less than showEndIndex." }
        this.kEntities.clear()
        this.kEntities.addAll(kEntities)
        this.showStartIndex = showStartIndex
        this.showEndIndex = showEndIndex
    }
}

/** The chart view: candles, volume bars and index lines over the shown range of entities. */
class StockChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var config = StockChartConfig()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2f; textSize = 22f }
    private val lineColors = intArrayOf(Color.parseColor("#FF9800"), Color.parseColor("#2196F3"), Color.parseColor("#9C27B0"), Color.parseColor("#009688"), Color.GRAY)

    fun setConfig(config: StockChartConfig) {
        this.config = config
        notifyChanged()
    }

    fun getConfig(): StockChartConfig = config

    fun notifyChanged() {
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), config.childChartFactories.sumOf { it.childChartConfig.height })
    }

    /**
     * Draws only the range set in the config and never changes it itself: this stub has no touch
     * handling, unlike the StockChart library, whose chart can be dragged and zoomed to move
     * through the entities.
     */
    override fun onDraw(canvas: Canvas) {
        val all = config.kEntities
        if (all.isEmpty()) return
        val range = config.showStartIndex.coerceIn(0, all.lastIndex)..config.showEndIndex.coerceIn(0, all.lastIndex)
        val step = width.toFloat() / range.count()
        var top = 0f
        config.childChartFactories.forEach { factory ->
            val chart = factory.childChartConfig
            val bottom = top + chart.height
            val lines = when (chart) {
                is KChartConfig -> chart.index
                is MacdChartConfig -> chart.index
                is KdjChartConfig -> chart.index
                else -> null
            }?.let { index -> index to index.calculate(all).map { line -> range.map { line.getOrNull(it) } } }
            val prices = if (chart is KChartConfig) range.flatMap { listOf(all[it].getHighPrice(), all[it].getLowPrice()) } else emptyList()
            val values = prices + lines?.second.orEmpty().flatten().filterNotNull()
            val max = if (chart is KChartConfig || lines != null) values.maxOrNull() ?: 0f else range.maxOf { all[it].getVolume() }.toFloat()
            val min = if (chart is KChartConfig || lines != null) values.minOrNull() ?: 0f else 0f
            fun y(value: Float) = bottom - 4f - (value - min) / (max - min).takeIf { it > 0f }.let { it ?: 1f } * (chart.height - 34f)
            range.forEachIndexed { i, k ->
                val entity = all[k]
                val x = step * i + step / 2
                paint.color = if (entity.getClosePrice() >= entity.getOpenPrice()) config.riseColor else config.downColor
                if (chart is KChartConfig) {
                    canvas.drawLine(x, y(entity.getHighPrice()), x, y(entity.getLowPrice()), paint)
                    canvas.drawRect(x - step / 3, y(maxOf(entity.getOpenPrice(), entity.getClosePrice())), x + step / 3, y(minOf(entity.getOpenPrice(), entity.getClosePrice())) + 1f, paint)
                } else if (lines == null) {
                    canvas.drawRect(x - step / 3, y(entity.getVolume().toFloat()), x + step / 3, bottom, paint)
                }
            }
            lines?.let { (index, values) -> drawLines(canvas, index, values, step, top, ::y) }
            top = bottom
        }
    }

    private fun drawLines(canvas: Canvas, index: Index, lines: List<List<Float?>>, step: Float, top: Float, y: (Float) -> Float) {
        var textX = 4f
        lines.forEachIndexed { lineIndex, values ->
            paint.color = lineColors[lineIndex % lineColors.size]
            values.zipWithNext().forEachIndexed { i, (a, b) ->
                if (a != null && b != null) canvas.drawLine(step * i + step / 2, y(a), step * (i + 1) + step / 2, y(b), paint)
            }
            val label = index.textFormatter(lineIndex, values.lastOrNull())
            canvas.drawText(label, textX, top + 24f, paint)
            textX += paint.measureText(label) + 12f
        }
    }
}
