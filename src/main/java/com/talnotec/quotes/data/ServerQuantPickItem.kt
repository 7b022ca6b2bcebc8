/*
 * Holds one server quant pick: identity, signal texts, price levels as strings and display lines.
 */
package com.talnotec.quotes.data

data class ServerQuantPickItem(
  val symbol: String,
  val standardCode: String,
  val name: String,
  val market: String,
  val signal: String,
  val signalText: String,
  val signalTip: String,
  val strength: String,
  val entryPrice: String,
  val stopLoss: String,
  val takeProfit: String,
  val reasonLines: List<String>,
  val updatedAt: String,
  val headerLine: String,
  val priceLine: String
)
