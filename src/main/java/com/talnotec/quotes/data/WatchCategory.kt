/*
 * Watch-list category identified by an integer id, optionally marked as the default one.
 */
package com.talnotec.quotes.data

data class WatchCategory(
    val id: Int,
    val name: String,
    val isDefault: Boolean = false,
)
