/*
 * Fetches BASE_URL plus path as text for a given token, adding the device id header.
 */
package com.talnotec.quotes.data

internal class QuantTextRequest(
    private val path: String,
    private val deviceId: String
) : (String) -> String {
    override fun invoke(accessToken: String): String = ApiClient.doTextGet(
        "${ApiClient.BASE_URL}$path",
        accessToken,
        mapOf("X-Device-Id" to deviceId)
    )
}
