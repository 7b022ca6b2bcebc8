/*
 * Exposes ApiClient.normalizePoolDisplayCode as a function value, for example in map calls.
 */
package com.talnotec.quotes.data

internal object PoolDisplayCodeNormalizer : (String) -> String {
    override fun invoke(code: String) = ApiClient.normalizePoolDisplayCode(code)
}
