/*
 * Describes one company metric catalog entry; subtitle defaults to empty.
 */
package com.talnotec.quotes.data

data class CompanyMetricCatalogItem(
    val key: String,
    val title: String,
    val subtitle: String = "",
)
