/*
 * Turns one cash-flow JSON record and its list position into a ListRow titled by the record's
 * date.
 */
package com.talnotec.quotes.data

import org.json.JSONObject

object CashFlowRowMapper : (JSONObject, Int) -> ListRow {

    /**
     * Blank or missing fields are dropped, and the rest keep this fixed order, joined by a
     * full-width comma. With i = 2 and no date, the title names period 3.
     */
    override fun invoke(obj: JSONObject, i: Int): ListRow =
        ListRow(
            title = obj.optString("date").ifBlank { "第${i + 1}期现金流" },
            subtitle = listOf(
                obj.optString("jyfinal").takeIf { it.isNotBlank() }?.let { "经营现金流$it" },
                obj.optString("tzfinal").takeIf { it.isNotBlank() }?.let { "投资现金流$it" },
                obj.optString("czfinal").takeIf { it.isNotBlank() }?.let { "筹资现金流$it" },
                obj.optString("cashinc").takeIf { it.isNotBlank() }?.let { "现金净增加额$it" },
                obj.optString("cashs").takeIf { it.isNotBlank() }?.let { "期初现金$it" },
                obj.optString("cashe").takeIf { it.isNotBlank() }?.let { "期末现金$it" },
            ).filterNotNull().joinToString("，").ifBlank { "暂无明细" },
        )
}
