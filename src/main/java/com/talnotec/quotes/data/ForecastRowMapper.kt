/*
 * Builds the ListRow for one earnings-forecast record, titled by "pdate" or else by its 1-based
 * position, so i = 0 gives the first forecast.
 */
package com.talnotec.quotes.data

import org.json.JSONObject

object ForecastRowMapper : (JSONObject, Int) -> ListRow {

    /**
     * Report period, type, summary and prior-year figures are labelled and comma-joined, with
     * blanks skipped.
     */
    override fun invoke(obj: JSONObject, i: Int): ListRow =
        ListRow(
            title = obj.optString("pdate").ifBlank { "第${i + 1}次业绩预告" },
            subtitle = listOf(
                obj.optString("rdate").takeIf { it.isNotBlank() }?.let { "报告期$it" },
                obj.optString("type").takeIf { it.isNotBlank() }?.let { "类型$it" },
                obj.optString("abs").takeIf { it.isNotBlank() }?.let { "摘要$it" },
                obj.optString("old").takeIf { it.isNotBlank() }?.let { "上年同期$it" },
            ).filterNotNull().joinToString("，").ifBlank { "暂无明细" },
        )
}
