/*
 * Formats one key as key:value from the indicators object; a missing key shows key:null.
 */
package com.talnotec.quotes.data

import org.json.JSONObject

internal class IndicatorSummaryFormatter(private val indicators: JSONObject) : (String?) -> CharSequence {
    override fun invoke(key: String?) = "$key:${indicators.opt(key)}"
}
