/*
 * Holds one department seat's buy, sell, net and ratio figures; every figure is a String, so it
 * must be parsed before any arithmetic.
 */
package com.talnotec.quotes.data

data class EastmoneyLhbDepartmentSeat(
  val operateDeptCode: String,
  val operateDeptName: String,
  val buy: String,
  val sell: String,
  val net: String,
  val totalBuyRatioTop: String,
  val totalSellRatioTop: String,
  val riseProbability3d: String,
  val totalBuyerSalesTimes3d: String,
  val explanation: String,
  val tradeDate: String,
)
