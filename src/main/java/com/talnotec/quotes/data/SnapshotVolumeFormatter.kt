/*
 * Adapts client.formatVolumeText into a function value for formatting snapshot text fields.
 */
package com.talnotec.quotes.data

internal class SnapshotVolumeFormatter(private val client: ApiClient) : (String) -> String {
    override fun invoke(text: String) = client.formatVolumeText(text)
}
