/*
 * Immutable holder of six strings where only url may be omitted, defaulting empty.
 */
package com.talnotec.quotes.data

data class EastmoneyNewsItem(
    val articleCode: String,
    val title: String,
    val summary: String,
    val mediaName: String,
    val publishTime: String,
    val url: String = "",
)
