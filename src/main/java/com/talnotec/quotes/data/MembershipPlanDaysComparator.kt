/*
 * Chains a days tiebreak after a primary comparator, so plans that the primary rates equal are
 * ordered by fewer days first.
 */
package com.talnotec.quotes.data

internal class MembershipPlanDaysComparator(private val primary: Comparator<ApiClient.MembershipPlanResult>) :
    Comparator<ApiClient.MembershipPlanResult> {
    override fun compare(left: ApiClient.MembershipPlanResult, right: ApiClient.MembershipPlanResult): Int {
        val primaryResult = primary.compare(left, right)
        return if (primaryResult != 0) primaryResult else compareValues(left.days, right.days)
    }
}
