/*
 * A plain value for one watched security, where id and categoryId default to null.
 */
package com.talnotec.quotes.data

data class WatchStock(
    val id: Int? = null,
    val code: String,
    val name: String,
    val categoryId: Int? = null
)
