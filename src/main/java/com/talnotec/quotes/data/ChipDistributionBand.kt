/*
 * Holds one band's chip-distribution figures, with every value kept as text.
 */
package com.talnotec.quotes.data

data class ChipDistributionBand(
    val band: String,
    val winner: String,
    val high: String,
    val low: String,
    val concentration: String,
    val cost50: String,
)
