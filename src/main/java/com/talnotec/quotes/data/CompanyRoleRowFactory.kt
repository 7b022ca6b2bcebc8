/*
 * Turns one JSON role entry into a ListRow, using the trimmed name or, when it is blank,
 * titlePrefix plus the 1-based index (index 0 gives titlePrefix followed by 1).
 */
package com.talnotec.quotes.data

import org.json.JSONObject

private class CompanyRoleRowFactory(private val titlePrefix: String) : (JSONObject, Int) -> ListRow {
    override fun invoke(obj: JSONObject, index: Int): ListRow {
        val name = obj.optString("name").trim().ifBlank { "$titlePrefix${index + 1}" }
        // Missing or blank fields are dropped, and if all three are dropped the summary falls back
        // to a fixed placeholder.
        val summary = listOfNotNull(
            obj.optString("title").takeIf { it.isNotBlank() }?.let { "职务${it}" },
            obj.optString("sdate").takeIf { it.isNotBlank() }?.let { "任职开始$it" },
            obj.optString("edate").takeIf { it.isNotBlank() }?.let { "任职结束$it" }
        ).joinToString("，").ifBlank { "暂无明细" }
        return ListRow(name, summary)
    }
}
