/*
 * Groups a batch of quant picks with their shared update time.
 */
package com.talnotec.quotes.data

data class ServerQuantPickResult(
  val updatedAt: String,
  val items: List<ServerQuantPickItem>
)
