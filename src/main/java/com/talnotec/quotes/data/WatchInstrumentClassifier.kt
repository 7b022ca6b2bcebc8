/*
 * Decides whether a raw code names one of a fixed set of market indices or an ordinary security,
 * and produces its normalized code. classify trims and uppercases the input, then
 * parseMainlandCode pulls out six digits and an optional SH/SZ/BJ market from "000001.SH",
 * "SH000001" or bare six-digit forms. A parsed code counts as an index when its market matches the
 * table entry or the name contains one of its aliases. Indices come out as "code.market" in lower
 * case, and everything else goes through StandardSecurityCode normalization. isIndex and quoteKey
 * both build on classify.
 */
package com.talnotec.quotes.data

import java.util.Locale

/**
 * 区分股票代码与市场指数代码。
 */
object WatchInstrumentClassifier {
    private data class IndexSpec(
        val market: String,
        val aliases: List<String>,
    )

    data class Instrument(val code: String, val isIndex: Boolean)

    private val indexSpecs = mapOf(
        "000001" to IndexSpec("SH", listOf("上证指数", "上证综指")),
        "399001" to IndexSpec("SZ", listOf("深证成指", "深成指")),
        "399006" to IndexSpec("SZ", listOf("创业板指")),
        "000688" to IndexSpec("SH", listOf("科创50")),
        "000300" to IndexSpec("SH", listOf("沪深300")),
        "000905" to IndexSpec("SH", listOf("中证500")),
        "000852" to IndexSpec("SH", listOf("中证1000")),
        "000016" to IndexSpec("SH", listOf("上证50")),
        "000010" to IndexSpec("SH", listOf("上证180")),
    )

    fun classify(rawCode: String, name: String = ""): Instrument {
        val raw = rawCode.trim().uppercase()
        if (raw.isBlank()) return Instrument("", false)
        val parsed = parseMainlandCode(raw)
        if (parsed != null) {
            val (code, market) = parsed
            val spec = indexSpecs[code]
            val knownMarket = spec != null && market == spec.market
            // Spaces are stripped from the name before alias matching; with no table entry this is
            // false, so spec is non-null on the index path below.
            val knownName = spec?.aliases?.any { name.replace(" ", "").contains(it, ignoreCase = true) } == true
            if (knownMarket || knownName) {
                // E.g. "SH000001" parses to 000001 and SH, which matches the table, giving
                // "000001.sh".
                return Instrument("$code.${spec!!.market.lowercase()}", true)
            }
        }
        /**
         * A bare "000001" without a matching name ends up here and is treated as a non-index code.
         */
        return Instrument(normalizeWatchCode(raw), false)
    }

    fun isIndex(rawCode: String, name: String = ""): Boolean =
        classify(rawCode, name).isIndex

    /** 行情 Key：指数返回带市场后缀的代码，其余按标准证券代码归一化。 */
    fun quoteKey(rawCode: String): String {
        val c = classify(rawCode)
        if (c.isIndex) return c.code
        return StandardSecurityCode.normalizeExplicit(c.code) ?: c.code.trim().lowercase()
    }

    private fun parseMainlandCode(raw: String): Pair<String, String?>? {
        if (raw.contains(".")) {
            // Digits before the first dot are left-padded with zeros and cut to the last six, so
            // "1.SH" yields 000001.
            val code = raw.substringBefore(".").filter { it.isDigit() }.padStart(6, '0').takeLast(6)
            val market = raw.substringAfter(".", "").uppercase()
            if (code.length == 6 && market in setOf("SH", "SZ", "BJ")) return code to market
        }
        if (raw.length > 2 && raw.take(2) in setOf("SH", "SZ", "BJ")) {
            val code = raw.substring(2).filter { it.isDigit() }.padStart(6, '0').takeLast(6)
            if (code.length == 6) return code to raw.take(2)
        }
        // Bare six digits carry no market, so only a name alias can mark them as an index.
        if (raw.length == 6 && raw.all { it.isDigit() }) return raw to null
        return null
    }

    /**
     * Tries the standard form, then the reference form, and finally the lower-cased raw text when
     * both are blank.
     */
    private fun normalizeWatchCode(raw: String): String =
        StandardSecurityCode.normalize(raw).ifBlank { StandardSecurityCode.normalizeForReference(raw) ?: "" }
            .ifBlank { raw.lowercase(Locale.ROOT) }
}
