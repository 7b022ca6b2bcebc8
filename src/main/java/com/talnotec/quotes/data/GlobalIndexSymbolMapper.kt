package com.talnotec.quotes.data

/** Picks the symbol of a global index spec when building the quote query. */
object GlobalIndexSymbolMapper : (ApiClient.GlobalIndexSpec) -> CharSequence {
    /**
     * Returns the symbol unchanged; no other field is used.
     */
    override fun invoke(it: ApiClient.GlobalIndexSpec): CharSequence = it.symbol
}
