/*
 * Fetches a fund quote over HTTP and parses the text reply into a SinaFundQuote. fetchQuote
 * normalizes the code, builds the request, reads the body as GBK and passes it to parseQuote.
 * parseQuote finds the quote line, splits its quoted comma-separated fields and validates them,
 * and normalizeCode and normalizeDate clean the code and the date.
 */
package com.talnotec.quotes.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

object SinaFundQuoteModule {

    @Throws(IOException::class)
    fun fetchQuote(fundCode: String): SinaFundQuote {
        val normalizedCode = normalizeCode(fundCode)
        // An invalid code throws IllegalArgumentException before any request is made.
        require(normalizedCode.length == 6) { "基金代码格式错误" }

        val url = "https://hq.sinajs.cn/list=f_$normalizedCode"
        val connection = (URL(Endpoint.map(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "*/*")
            setRequestProperty("User-Agent", "Mozilla/5.0")
            setRequestProperty("Referer", "https://finance.sina.com.cn")
        }

        val responseCode = connection.responseCode
        // A non-2xx reply still has its body read and parsed instead of failing at once.
        val stream = if (responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        val raw = stream!!.bufferedReader(Charset.forName("GBK")).use { it.readText() }
        // A reply that cannot be parsed raises IllegalStateException.
        return parseQuote(raw, normalizedCode)
            ?: error("新浪未返回该基金报价")
    }

    internal fun parseQuote(raw: String, expectedCode: String = ""): SinaFundQuote? {
        val line = raw
            .replace("\r", "")
            .lineSequence()
            .firstOrNull { it.contains("hq_str_f_") }
            ?.trim()
            ?: return null

        val code = line
            .substringAfter("hq_str_f_", "")
            .substringBefore("=")
            .trim()
            .let { normalizeCode(it).ifBlank { normalizeCode(expectedCode) } }

        if (code.length != 6) return null

        val startQuote = line.indexOf('"')
        val endQuote = line.lastIndexOf('"')
        if (startQuote < 0 || endQuote <= startQuote) return null

        val fields = line.substring(startQuote + 1, endQuote).split(",")
        // Fields 0 to 4 are the name, unit value, accumulated value, previous unit value and date.
        // A sixth field, the scale, is optional and is dropped when it does not parse or is
        // negative.
        if (fields.size < 5) return null

        val name = fields[0].trim()
        val unitNetValue = fields[1].trim().toDoubleOrNull() ?: return null
        val accumulatedNetValue = fields[2].trim().toDoubleOrNull() ?: return null
        val previousUnitNetValue = fields[3].trim().toDoubleOrNull() ?: return null
        val netValueDate = normalizeDate(fields[4])
        if (name.isBlank() || unitNetValue <= 0.0 || netValueDate.isBlank()) return null

        return SinaFundQuote(
            code = code,
            name = name,
            unitNetValue = unitNetValue,
            accumulatedNetValue = accumulatedNetValue,
            previousUnitNetValue = previousUnitNetValue,
            netValueDate = netValueDate,
            scaleBillionYuan = fields.getOrNull(5)?.trim()?.toDoubleOrNull()?.takeIf { it >= 0.0 }
        )
    }

    private fun normalizeCode(raw: String): String {
        // Keeps only digits and left-pads them to six, so "1234" becomes "001234"; empty input or
        // more than six digits gives an empty string.
        return raw.trim().uppercase().filter { it.isDigit() }.takeIf { it.isNotBlank() && it.length <= 6 }
            ?.padStart(6, '0').orEmpty()
    }

    private fun normalizeDate(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // The first eight digits become a hyphenated four-two-two form; shorter input is returned
        // trimmed and otherwise unchanged.
        return if (digits.length >= 8) {
            "${digits.substring(0, 4)}-${digits.substring(4, 6)}-${digits.substring(6, 8)}"
        } else {
            raw.trim()
        }
    }
}
