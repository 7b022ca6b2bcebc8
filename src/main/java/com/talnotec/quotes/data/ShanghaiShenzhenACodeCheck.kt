/*
 * Exposes client.isShanghaiShenzhenACode as a predicate, for example in filter calls.
 */
package com.talnotec.quotes.data

internal class ShanghaiShenzhenACodeCheck(private val client: ApiClient) : (String) -> Boolean {
    override fun invoke(code: String) = client.isShanghaiShenzhenACode(code)
}
