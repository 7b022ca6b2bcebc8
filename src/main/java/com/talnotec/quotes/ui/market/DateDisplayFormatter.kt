package com.talnotec.quotes.ui.market

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateDisplayFormatter {
    /**
     * SimpleDateFormat is not thread-safe, so each use gets an instance of its own.
     */
    private val outputDate get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val outputDateTime get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    fun formatDate(raw: String): String = format(raw, includeTime = false)

    fun formatDateTime(raw: String): String = format(raw, includeTime = true)

    fun formatCurrentDateTime(timeMillis: Long): String = outputDateTime.format(Date(timeMillis))

    /**
     * Blank gives "--"; text that matches a known pattern is reformatted, and anything else is
     * tidied as plain text.
     */
    private fun format(raw: String, includeTime: Boolean): String {
        val source = raw.trim()
        if (source.isBlank()) {
            return "--"
        }
        val parsed = parseDate(source)
        if (parsed != null) {
            return (if (includeTime) outputDateTime else outputDate).format(parsed)
        }
        return normalizePlainText(source, includeTime)
    }

    private fun parseDate(text: String): Date? {
        // Tried in order and the first match wins. Leniency and prefix matching mean "yyyy-MM-dd
        // HH:mm:ss" and the ISO 8601 forms must come before the shorter forms, otherwise a full
        // timestamp would lose its time.
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd",
            "yyyy/MM/dd",
            "yyyyMMddHHmmss",
            "yyyyMMdd",
            "EEE, dd MMM yyyy H:m:s z",
            "EEE, dd MMM yyyy HH:mm:ss z"
        )
        for (pattern in patterns) {
            // Month and weekday names are parsed in English
            val formatter = SimpleDateFormat(pattern, if (pattern.contains("MMM") || pattern.contains("EEE")) Locale.ENGLISH else Locale.CHINA)
            // In lenient mode out-of-range fields roll over instead of failing, e.g. month 13
            // becomes January of the next year.
            formatter.isLenient = true
            // Zone-marked inputs are parsed as UTC; the output formatters use the device zone, so
            // the displayed time is shifted to local time.
            if (pattern.contains("'Z'") || pattern.contains("XXX") || pattern.endsWith(" z")) {
                formatter.timeZone = TimeZone.getTimeZone("UTC")
            }
            val parsed = runCatching { formatter.parse(text) }.getOrNull()
            if (parsed != null) {
                return parsed
            }
        }
        return null
    }

    /**
     * Fallback for text no pattern matched: e.g. "2024/03/08T09:30" → "2024-03-08 09:30", and
     * without time "2024-03-08".
     */
    private fun normalizePlainText(text: String, includeTime: Boolean): String {
        val normalized = text
            .replace('T', ' ')
            .replace("Z", "")
            .replace('/', '-')
            .trim()
        return if (includeTime) normalized else normalized.substringBefore(' ')
    }
}
