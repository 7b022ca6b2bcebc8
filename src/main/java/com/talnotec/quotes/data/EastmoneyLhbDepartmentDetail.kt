/*
 * Holds one page of history items for a code, with its paging numbers and an optional profile,
 * which may be null.
 */
package com.talnotec.quotes.data

data class EastmoneyLhbDepartmentDetail(
  val code: String,
  val page: Int,
  val size: Int,
  val total: Int,
  val profile: EastmoneyLhbDepartmentProfile?,
  val items: List<EastmoneyLhbDepartmentHistoryItem>,
)
