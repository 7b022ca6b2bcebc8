/*
 * Pairs a date with the chip-distribution bands reported for it.
 */
package com.talnotec.quotes.data

data class ChipDistributionResult(
    val date: String,
    val bands: List<ChipDistributionBand>,
)
