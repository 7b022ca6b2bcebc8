/*
 * Holds one news entry; every field, including publishTime, is a string.
 */
package com.talnotec.quotes.data

data class ClsNewsItem(
    val id: String,
    val title: String,
    val summary: String,
    val content: String,
    val publishTime: String,
)
