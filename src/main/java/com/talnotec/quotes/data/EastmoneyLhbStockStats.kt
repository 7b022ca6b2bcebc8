/*
 * Times and rise values for each 1m, 3m and 6m suffix, all kept as unparsed Strings.
 */
package com.talnotec.quotes.data

data class EastmoneyLhbStockStats(
    val billboardTimes1m: String,
    val billboardTimes3m: String,
    val billboardTimes6m: String,
    val rise1m: String,
    val rise3m: String,
    val rise6m: String,
)
