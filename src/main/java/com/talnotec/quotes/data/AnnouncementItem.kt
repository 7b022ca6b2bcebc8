/*
 * Holds one announcement; pdfPath and content default to empty strings when absent.
 */
package com.talnotec.quotes.data

data class AnnouncementItem(
    val id: String,
    val title: String,
    val publishDate: String,
    val pdfPath: String = "",
    val content: String = ""
)
