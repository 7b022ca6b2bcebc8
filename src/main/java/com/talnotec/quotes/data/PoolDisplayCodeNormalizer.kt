package com.talnotec.quotes.data

/**
 * Maps each code through ApiClient.normalizePoolDisplayCode.
 */
internal object PoolDisplayCodeNormalizer : (String) -> String {
    override fun invoke(it: String) = ApiClient.normalizePoolDisplayCode(it)
}
