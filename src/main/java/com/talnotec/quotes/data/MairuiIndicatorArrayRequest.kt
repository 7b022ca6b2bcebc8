/*
 * Builds the history URL for one stock or index indicator and fetches it as text, using the given
 * temporary token and the device id header.
 */
package com.talnotec.quotes.data

import android.net.Uri

internal class MairuiIndicatorArrayRequest(
    private val isIndex: Boolean,
    private val indicator: String,
    private val symbol: String,
    private val safeLevel: String,
    private val safeAdjust: String,
    private val safeLimit: Int,
    private val deviceId: String
) : (String) -> String {
    override fun invoke(tempToken: String): String {
        val url = buildString {
            append(ApiClient.BASE_URL)
            append("/api/v4/market/mairui/")
            append(if (isIndex) "hsindex/history/" else "hsstock/history/")
            append(indicator)
            append("/")
            // Only the symbol is URI-encoded; the level, the adjust value and the limit are
            // appended exactly as held.
            append(Uri.encode(symbol))
            append("/")
            append(safeLevel)
            // Index history has no adjust segment, so a stock path ends level/adjust?lt=limit
            // while an index path ends level?lt=limit.
            if (!isIndex) {
                append("/")
                append(safeAdjust)
            }
            append("?lt=")
            append(safeLimit)
        }
        return ApiClient.doTextGet(
            url,
            tempToken,
            mapOf("X-Device-Id" to deviceId)
        )
    }
}
