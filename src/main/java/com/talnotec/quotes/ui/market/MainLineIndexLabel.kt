/*
 * Labels a line from an external line set with that line's own label and its value.
 */
package com.talnotec.quotes.ui.market

import com.github.wangyiqian.stockchart.index.Index

import java.util.Locale

/**
 * Main overlay line label: returns actual line label or fallback
 */
internal class MainLineIndexLabel(private val lineSet: Index.ExternalLineSet) : Function2<Int, Float?, String> {
    override fun invoke(index: Int, value: Float?): String {
        // A missing line or a null label falls back to a fixed text, and a null value prints as
        // "--"; for example, a line labelled "EMA" with value 3.14159f gives "EMA:3.14".
        val label = lineSet.lines.getOrNull(index)?.label ?: "\u6307\u6807"
        val formatted = value?.let { String.format(Locale.US, "%.2f", it) } ?: "--"
        return "$label:$formatted"
    }
}
