package com.talnotec.quotes.ui.profile

/**
 * A plan card of the member center: [amount] as the server sends it, [description] built from the
 * plan's days, member type, purchase limit and stacking; the raw limit fields are kept beside it.
 */
data class MembershipPlan(
    val planCode: String,
    val label: String,
    val amount: String,
    val description: String,
    val rawLimitMode: String = "",
    val rawLimitCount: Int = 0,
    val allowStack: Boolean = false,
    val planGroup: String = "",
)
