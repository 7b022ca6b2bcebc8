/*
 * Holds a department's code, name, location and free-text profile, all as strings.
 */
package com.talnotec.quotes.data

data class EastmoneyLhbDepartmentProfile(
  val operateDeptCode: String,
  val operateDeptName: String,
  val province: String,
  val city: String,
  val address: String,
  val profile: String,
)
