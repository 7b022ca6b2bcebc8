package com.talnotec.quotes.data

/**
 * The endpoint setting: when the system property `quotes.endpoint` is set (e.g.
 * `http://127.0.0.1:41234`), `https://HOST[:port]/path?q` is requested as `{endpoint}/HOST/path?q`
 * and `wss://` as `ws://`. Unset, URLs are unchanged.
 */
object Endpoint {
    fun map(url: String): String {
        val endpoint = System.getProperty("quotes.endpoint")?.trimEnd('/').orEmpty()
        if (endpoint.isBlank()) return url
        val match = Regex("^(https?|wss?)://([^/:?#]+)(?::\\d+)?(.*)$").find(url) ?: return url
        val (scheme, host, rest) = match.destructured
        val base = if (scheme.startsWith("ws")) endpoint.replaceFirst(Regex("^http"), "ws") else endpoint
        return "$base/$host$rest"
    }
}
