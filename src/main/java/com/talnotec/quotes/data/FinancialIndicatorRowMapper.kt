/*
 * Maps one financial-indicator JSON record and its list position into a ListRow titled by the
 * record's date.
 */
package com.talnotec.quotes.data

import org.json.JSONObject

object FinancialIndicatorRowMapper : (JSONObject, Int) -> ListRow {

    /**
     * Net assets per share is read from "mgjz" and falls back to "Mgjz" only when "mgjz" is
     * absent, so a blank "mgjz" is skipped rather than replaced. With no date and i = 0, the title
     * names period 1.
     */
    override fun invoke(obj: JSONObject, i: Int): ListRow =
        ListRow(
            title = obj.optString("date").ifBlank { "第${i + 1}期财务指标" },
            subtitle = listOf(
                obj.optString("mgsy").takeIf { it.isNotBlank() }?.let { "每股收益$it" },
                obj.optString("kfmg").takeIf { it.isNotBlank() }?.let { "扣非每股收益$it" },
                obj.optString("mgjz", obj.optString("Mgjz")).takeIf { it.isNotBlank() }?.let { "每股净资产$it" },
                obj.optString("Mgjy").takeIf { it.isNotBlank() }?.let { "每股经营现金流$it" },
                obj.optString("xsml").takeIf { it.isNotBlank() }?.let { "销售毛利率$it" },
                obj.optString("yylr").takeIf { it.isNotBlank() }?.let { "营业利润率$it" },
                obj.optString("jzsy").takeIf { it.isNotBlank() }?.let { "净资产收益率$it" },
                obj.optString("jqjz").takeIf { it.isNotBlank() }?.let { "加权净资产收益率$it" },
            ).filterNotNull().joinToString("，").ifBlank { "暂无明细" },
        )
}
