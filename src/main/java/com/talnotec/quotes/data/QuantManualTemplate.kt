/*
 * Pairs a template name and description with a saved set of screening filters and string
 * timestamps.
 */
package com.talnotec.quotes.data

data class QuantManualTemplate(
    val name: String,
    val description: String,
    val filters: QuantManualScreenRequest,
    val createdAt: String,
    val updatedAt: String
)
