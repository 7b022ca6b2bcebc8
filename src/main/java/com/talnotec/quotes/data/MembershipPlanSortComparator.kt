/*
 * Orders membership plans by their sort value, lowest first; it can serve as the primary
 * comparator for the days tiebreak.
 */
package com.talnotec.quotes.data

internal class MembershipPlanSortComparator : Comparator<ApiClient.MembershipPlanResult> {
    override fun compare(left: ApiClient.MembershipPlanResult, right: ApiClient.MembershipPlanResult): Int =
        compareValues(left.sort, right.sort)
}
