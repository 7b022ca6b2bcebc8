/*
 * Builds the ListRow for one top-shareholder record, with the same fields and fallbacks as the
 * float-shareholder mapper but a different title wording.
 */
package com.talnotec.quotes.data

import org.json.JSONObject

/**
 * The rank comes from "cgpm" when it is non-blank and from i + 1 otherwise, so i = 4 ranks the row
 * fifth. If every field is blank, the subtitle is a placeholder.
 */
object TopShareholderRowMapper : (JSONObject, Int) -> ListRow {

    /**
     * The holder name is shown unlabelled; for the change reason, "Bdyy" is read only when "bdyy"
     * is absent.
     */
    override fun invoke(obj: JSONObject, i: Int): ListRow =
        ListRow(
            title = "第${obj.optString("cgpm").ifBlank { (i + 1).toString() }}大股东",
            subtitle = listOf(
                obj.optString("jzrq").takeIf { it.isNotBlank() }?.let { "截至$it" },
                obj.optString("gdmc").takeIf { it.isNotBlank() },
                obj.optString("cgsl").takeIf { it.isNotBlank() }?.let { "持股$it" },
                obj.optString("cgbl").takeIf { it.isNotBlank() }?.let { "占比$it" },
                obj.optString("gfxz").takeIf { it.isNotBlank() }?.let { "股份类型$it" },
                obj.optString("bdyy", obj.optString("Bdyy")).takeIf { it.isNotBlank() }?.let { "变动原因$it" },
            ).filterNotNull().joinToString("，").ifBlank { "暂无明细" },
        )
}
