package com.talnotec.quotes.data

import org.json.JSONObject

/**
 * Maps one income-statement JSON entry at list position i to a row; absent or blank fields are
 * dropped, so a row never shows an empty label.
 */
object IncomeStatementRowMapper : (JSONObject, Int) -> ListRow {

    /**
     * Title falls back to a 1-based period label, e.g. i = 0 gives period one; subtitle falls back
     * to a placeholder when every field is blank.
     */
    override fun invoke(obj: JSONObject, i: Int): ListRow =
        ListRow(
            title = obj.optString("date").ifBlank { "第${i + 1}期利润" },
            subtitle = listOf(
                obj.optString("income").takeIf { it.isNotBlank() }?.let { "营业收入$it" },
                obj.optString("expend").takeIf { it.isNotBlank() }?.let { "营业支出$it" },
                obj.optString("profit").takeIf { it.isNotBlank() }?.let { "营业利润$it" },
                obj.optString("totalp").takeIf { it.isNotBlank() }?.let { "利润总额$it" },
                obj.optString("reprofit").takeIf { it.isNotBlank() }?.let { "净利润$it" },
                obj.optString("basege").takeIf { it.isNotBlank() }?.let { "基本每股收益$it" },
                obj.optString("ettege").takeIf { it.isNotBlank() }?.let { "稀释每股收益$it" },
            ).filterNotNull().joinToString("，").ifBlank { "暂无明细" },
        )
}
