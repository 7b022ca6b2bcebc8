/*
 * Immutable holder of eleven required strings with no defaults, so every constructor call supplies
 * each one; generated equality compares all eleven.
 */
package com.talnotec.quotes.data

data class EastmoneyResearchDetail(
    val infoCode: String,
    val title: String,
    val code: String,
    val name: String,
    val publishDate: String,
    val orgName: String,
    val researchers: String,
    val ratingName: String,
    val pdfUrl: String,
    val detailLink: String,
    val content: String,
)
