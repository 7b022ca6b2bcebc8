/*
 * Immutable holder of six required strings; equality and copy cover every field.
 */
package com.talnotec.quotes.data

data class EastmoneyNewsDetail(
    val articleCode: String,
    val title: String,
    val publishTime: String,
    val mediaName: String,
    val url: String,
    val content: String,
)
