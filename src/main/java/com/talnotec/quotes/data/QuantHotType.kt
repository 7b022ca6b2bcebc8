/*
 * Immutable triple of strings: a type key, its name and a description.
 */
package com.talnotec.quotes.data

data class QuantHotType(
    val type: String,
    val name: String,
    val desc: String
)
