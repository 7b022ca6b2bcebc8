package com.talnotec.quotes.data

/**
 * Passes snapshot text through the client's money formatter.
 */
internal class SnapshotMoneyFormatterC(private val client: ApiClient) : (String) -> String {
    override fun invoke(text: String) = client.formatMoneyText(text)
}
