/*
 * Sends a JSON DELETE to BASE_URL plus path with the token and device id header, returning the
 * response's toString text.
 */
package com.talnotec.quotes.data

internal class QuantDeleteTextRequest(
    private val path: String,
    private val deviceId: String
) : (String) -> String {
    override fun invoke(accessToken: String): String = ApiClient.doJsonDelete(
        "${ApiClient.BASE_URL}$path",
        accessToken,
        mapOf("X-Device-Id" to deviceId)
    ).toString()
}
