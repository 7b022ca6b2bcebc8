/*
 * Builds a ListRow from one statement object, titled via ApiClient.firstNonBlank over the date,
 * report_date, jzrq and end_date fields, with titlePrefix plus the 1-based index as last
 * candidate; an empty summary becomes a placeholder.
 */
package com.talnotec.quotes.data

import org.json.JSONObject

private class FinancialStatementRowFactory(private val titlePrefix: String) : (JSONObject, Int) -> ListRow {
    override fun invoke(obj: JSONObject, index: Int): ListRow = ListRow(ApiClient.firstNonBlank(obj.optString("date").trim(), obj.optString("report_date").trim(), obj.optString("jzrq").trim(), obj.optString("end_date").trim(), "$titlePrefix${index + 1}"), ApiClient.buildFinancialStatementSummary(obj).ifBlank { "暂无明细" })
}
