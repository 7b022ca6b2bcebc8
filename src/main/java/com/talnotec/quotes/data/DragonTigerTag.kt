/*
 * Holds one tag's id, name, color and type as plain strings.
 */
package com.talnotec.quotes.data

data class DragonTigerTag(
    val id: String,
    val name: String,
    val color: String,
    val type: String,
)
