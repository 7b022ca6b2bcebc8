/*
 * Turns an exception from a login or profile request into a message for the user. A blank message
 * gives the caller's fallback, a message that looks like a network or server failure gives one
 * shared network notice, and any other message is shown trimmed.
 */
package com.talnotec.quotes.ui.profile

object AuthErrorFormatter {
    /**
     * For example, "connect timed out" returns the network notice, while a message such as
     * "invalid code" is returned trimmed but otherwise as is.
     */
    fun format(exception: Exception, fallback: String): String {
        val message = exception.message?.trim().orEmpty()
        if (message.isBlank()) return fallback
        return if (looksLikeNetworkError(message)) "网络异常，请检查网络后重试" else message
    }

    /**
     * Uses a case-insensitive substring match, so any message that merely contains text such as
     * "502" or "socket" counts as a network error.
     */
    private fun looksLikeNetworkError(message: String): Boolean {
        val lower = message.lowercase()
        return lower.contains("timeout") ||
            lower.contains("timed out") ||
            lower.contains("unable to resolve host") ||
            lower.contains("failed to connect") ||
            lower.contains("connection refused") ||
            lower.contains("connection reset") ||
            lower.contains("unexpected end of stream") ||
            lower.contains("network is unreachable") ||
            lower.contains("no address associated") ||
            lower.contains("socket") ||
            lower.contains("broken pipe") ||
            lower.contains("ssl") ||
            lower.contains("http 5") ||
            lower.contains("502") ||
            lower.contains("503") ||
            lower.contains("504")
    }
}
