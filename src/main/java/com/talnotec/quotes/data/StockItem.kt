/*
 * Holds a stock's code, name and optional display strings.
 */
package com.talnotec.quotes.data

data class StockItem(
    val code: String,
    val name: String,
    val price: String = "",
    val changePercent: String = "",
    val fieldsText: String = ""
)
