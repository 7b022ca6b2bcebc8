/*
 * Holds one hot-list entry: name, two codes, an integer post count and a link.
 */
package com.talnotec.quotes.data

data class EastmoneyGubaHotItem(
    val name: String,
    val gubaCode: String,
    val quoteCode: String,
    val postCount: Int,
    val link: String,
)
