/*
 * Holds one list row's title and a subtitle that defaults to empty.
 */
package com.talnotec.quotes.data

data class ListRow(
    val title: String,
    val subtitle: String = ""
)
