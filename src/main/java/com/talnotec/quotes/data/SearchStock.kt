/*
 * Holds a stock's code, display name and optional exchange.
 */
package com.talnotec.quotes.data

data class SearchStock(
  val code: String,
  val name: String,
  val exchange: String = ""
)
