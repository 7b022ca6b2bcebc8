/*
 * Holds one dated history row; changeRate is kept as text, not a number.
 */
package com.talnotec.quotes.data

data class EastmoneyLhbDepartmentHistoryItem(
  val code: String,
  val secuCode: String,
  val name: String,
  val tradeDate: String,
  val explanation: String,
  val changeRate: String,
)
