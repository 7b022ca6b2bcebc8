/*
 * Immutable holder of seven strings; pdfUrl alone defaults to empty, so construction may omit it.
 */
package com.talnotec.quotes.data

data class EastmoneyResearchItem(
    val infoCode: String,
    val title: String,
    val orgName: String,
    val publishDate: String,
    val ratingName: String,
    val lastRatingName: String,
    val pdfUrl: String = "",
)
