/*
 * Identifies a concept by code and name, tagged with its marketId.
 */
package com.talnotec.quotes.data

data class DragonTigerConcept(
    val code: String,
    val name: String,
    val marketId: String,
)
