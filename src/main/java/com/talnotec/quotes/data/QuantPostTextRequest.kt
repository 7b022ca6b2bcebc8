/*
 * POSTs the held JSON body to BASE_URL plus path with the token and device id header, and returns
 * the response as a string; each call sends the same body object.
 */
package com.talnotec.quotes.data

import org.json.JSONObject

internal class QuantPostTextRequest(
    private val path: String,
    private val body: JSONObject,
    private val deviceId: String
) : (String) -> String {
    override fun invoke(accessToken: String): String = ApiClient.doJsonPost(
        "${ApiClient.BASE_URL}$path",
        body,
        accessToken,
        mapOf("X-Device-Id" to deviceId)
    ).toString()
}
