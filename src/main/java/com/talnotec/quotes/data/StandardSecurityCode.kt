/*
 * Turns loosely written stock codes into a market-suffixed form such as 600519.sh or 00700.hk, and
 * searches a table of securities by code, name or Latin-letter alias. The normalize functions take
 * the market from a dotted suffix, a letter prefix or a hint, in that order. resolveFromTable and
 * normalizeForReference fall back to the bare digits or to inferring the market from leading
 * digits. searchTable scores every entry with scoreEntry, where lower scores rank first. Name
 * initials come from chineseInitial, which reads the character's GBK bytes and looks them up in
 * two parallel arrays.
 */
package com.talnotec.quotes.data

import java.nio.charset.Charset
import java.util.Locale

object StandardSecurityCode {
    /**
     * pinyin and shortName are only used as search aliases; when shortName is blank, initials
     * derived from name take its place.
     */
    data class TableEntry(
        val code: String,
        val name: String,
        val pinyin: String = "",
        val shortName: String = ""
    )

    /**
     * Returns null when no market can be found, so a bare "600519" with no hint yields null, while
     * "SH600519" gives "600519.sh" and "700.HK" gives "00700.hk".
     */
    fun normalizeExplicit(rawCode: String, marketHint: String = ""): String? {
        val raw = rawCode.trim().uppercase(Locale.ROOT)
        if (raw.isBlank()) return null
        val hintedMarket = normalizeMarket(marketHint)
        val prefixedMarket = when {
            raw.startsWith("RT_HK") -> "hk"
            raw.startsWith("SH") -> "sh"
            raw.startsWith("SZ") -> "sz"
            raw.startsWith("BJ") -> "bj"
            raw.startsWith("HK") -> "hk"
            else -> ""
        }
        val suffixMarket = if (raw.contains(".")) normalizeMarket(raw.substringAfterLast(".")) else ""
        /**
         * A suffix beats a prefix, which beats the caller's hint.
         */
        val market = suffixMarket.ifBlank { prefixedMarket }.ifBlank { hintedMarket }
        if (market.isBlank()) return null
        /**
         * Only digits before the first dot are kept, so letter prefixes like RT_HK drop out here.
         */
        val digits = raw.substringBefore(".").filter(Char::isDigit)
        return format(digits, market)
    }

    fun normalize(rawCode: String, marketHint: String = ""): String =
        normalizeExplicit(rawCode, marketHint).orEmpty()

    /**
     * Strips any market marking and keeps six-digit codes as they are; one to five digits are
     * padded as HK codes, e.g. "700.HK" becomes "00700", and any other length gives "".
     */
    fun bareDigits(rawCode: String): String {
        val clean = rawCode.trim()
            .uppercase(Locale.ROOT)
            .substringBefore(".")
            .removePrefix("RT_HK")
            .removePrefix("SH")
            .removePrefix("SZ")
            .removePrefix("BJ")
            .removePrefix("HK")
            .filter(Char::isDigit)
        return when (clean.length) {
            6 -> clean
            in 1..5 -> clean.padStart(5, '0') // HK codes are five digits
            else -> ""
        }
    }

    /**
     * Explicitly marked codes win outright; otherwise entries with the same bare digits are
     * candidates, and "" means no match or an unresolved ambiguity.
     */
    fun resolveFromTable(
        rawCode: String,
        securityName: String,
        entries: List<TableEntry>
    ): String {
        normalizeExplicit(rawCode)?.let { return it }
        val digits = bareDigits(rawCode)
        if (digits.isBlank()) return ""
        val matches = entries.filter { bareDigits(it.code) == digits }
        if (matches.isEmpty()) return ""
        val wantedName = securityName.replace(" ", "").trim()
        if (wantedName.isNotBlank()) {
            // Spaces are ignored on both sides, so "平安 银行" matches "平安银行"; the name decides only
            // when exactly one candidate carries it.
            val named = matches.filter { it.name.replace(" ", "").equals(wantedName, ignoreCase = true) }
            if (named.size == 1) return named.first().code
        }
        // Several entries sharing one code still resolve, but distinct codes such as 000001.sz and
        // 000001.sh with no deciding name give "".
        return matches.map { it.code }.distinct().singleOrNull().orEmpty()
    }

    fun inferMarketForReference(rawCode: String): String {
        val digits = rawCode.filter(Char::isDigit)
        if (digits.length != 6) return ""
        return when {
            // The BJ list is checked first because prefixes like 92 would otherwise fall into the
            // SH "9" rule; anything not exactly six digits gets "".
            listOf("92", "43", "83", "87", "88").any { digits.startsWith(it) } -> "bj"
            listOf("5", "6", "9").any { digits.startsWith(it) } -> "sh"
            listOf("0", "1", "2", "3").any { digits.startsWith(it) } -> "sz"
            else -> ""
        }
    }

    fun normalizeForReference(rawCode: String, marketHint: String = ""): String? =
        normalizeExplicit(rawCode, marketHint) ?: inferMarketForReference(rawCode).takeIf(String::isNotBlank)?.let { market ->
            format(rawCode.filter(Char::isDigit), market)
        }

    /**
     * Entries with no score are dropped; ties on score are ordered by lowercased code before the
     * limit is applied.
     */
    fun searchTable(entries: List<TableEntry>, query: String, limit: Int = 50): List<TableEntry> {
        val keyword = normalizeSearchKeyword(query)
        if (keyword.isBlank()) return emptyList()
        val compactKeyword = compactSearchKeyword(keyword)
        // codeKeyword keeps only ASCII letters and digits, so "600519.sh" compares as "600519sh"
        // against codes and aliases.
        val codeKeyword = compactKeyword.filter(::isAsciiLetterOrDigit)
        if (compactKeyword.isBlank() && codeKeyword.isBlank()) return emptyList()
        return entries.mapNotNull { entry ->
            scoreEntry(entry, keyword, compactKeyword, codeKeyword)?.let { score -> score to entry }
        }
            .sortedWith(compareBy<Pair<Int, TableEntry>> { it.first }.thenBy { it.second.code.lowercase(Locale.ROOT) })
            .take(limit)
            .map { it.second }
    }

    /**
     * Latin letters and digits are lowercased and kept; CJK characters contribute their initial,
     * or nothing when none is found. For example, "ABC 123" gives "abc123".
     */
    fun makeShortNameFromChinese(text: String): String {
        val builder = StringBuilder()
        text.trim().forEach { ch ->
            when {
                ch in '一'..'龥' -> chineseInitial(ch)?.let(builder::append)
                isAsciiLetterOrDigit(ch) -> builder.append(ch.lowercaseChar())
            }
        }
        return builder.toString()
    }

    /**
     * HK codes are padded to five digits and mainland codes to six; longer digit strings or an
     * unknown market give null.
     */
    private fun format(rawDigits: String, rawMarket: String): String? {
        val market = normalizeMarket(rawMarket)
        val digits = rawDigits.filter(Char::isDigit)
        return when (market) {
            "hk" -> digits.takeIf { it.length in 1..5 }?.padStart(5, '0')?.let { "$it.hk" }
            "sh", "sz", "bj" -> digits.takeIf { it.length in 1..6 }?.padStart(6, '0')?.let { "$it.$market" }
            else -> null
        }
    }

    private fun normalizeMarket(raw: String): String = when (raw.trim().lowercase(Locale.ROOT)) {
        "sh", "sha", "sse", "xshg", "沪", "上海", "上证", "沪市" -> "sh"
        "sz", "sza", "szse", "xshe", "深", "深圳", "深证", "深市" -> "sz"
        "bj", "bse", "xbse", "北", "北京", "北市", "北证" -> "bj"
        "hk", "hkg", "hkex", "xhkg", "港", "港股", "香港", "rt_hk" -> "hk"
        else -> ""
    }

    /**
     * For entry 600519.sh, "sh600519" scores 1, "600519" scores 10 and "6005" scores 20. Any code
     * or name hit returns before aliases are examined.
     */
    private fun scoreEntry(
        entry: TableEntry,
        keyword: String,
        compactKeyword: String,
        codeKeyword: String
    ): Int? {
        val all = entry.code.lowercase(Locale.ROOT)
        val bare = all.substringBefore(".")
        val market = all.substringAfter(".", "")
        // Puts the market before the digits, the way codes are often typed with a prefix.
        val codeOnly = market + bare
        val codeDot = if (market.isBlank()) bare else "$bare.$market"
        val codeOnlyClean = all.filter(::isAsciiLetterOrDigit)
        val compactName = compactSearchKeyword(entry.name.lowercase(Locale.ROOT))

        val exactStrong = when {
            all == keyword -> 0
            codeOnly == codeKeyword -> 1
            codeDot == keyword -> 2
            codeOnlyClean == codeKeyword -> 3
            bare == codeKeyword -> 10
            codeKeyword.isNotBlank() && codeOnlyClean.startsWith(codeKeyword) -> 20
            codeKeyword.isNotBlank() && bare.startsWith(codeKeyword) -> 25
            // Name rules use compactKeyword, which still contains CJK characters, unlike
            // codeKeyword.
            compactName == compactKeyword -> 30
            compactKeyword.isNotBlank() && compactName.startsWith(compactKeyword) -> 40
            compactKeyword.isNotBlank() && compactName.contains(compactKeyword) -> 45
            else -> null
        }
        if (exactStrong != null) return exactStrong

        // The best, i.e. smallest, alias score is kept. An alias equal to the entry's effective
        // short name ranks slightly above other aliases.
        return pinyinAliases(entry).mapNotNull { alias ->
            when {
                alias == codeKeyword -> if (alias == normalizedShortName(entry)) 20 else 25
                codeKeyword.isNotBlank() && alias.startsWith(codeKeyword) -> if (alias == normalizedShortName(entry)) 35 else 38
                codeKeyword.isNotBlank() && alias.contains(codeKeyword) -> 60
                else -> null
            }
        }.minOrNull()
    }

    /**
     * A linked set drops duplicate aliases while keeping the order pinyin, shortName, then derived
     * initials.
     */
    private fun pinyinAliases(entry: TableEntry): List<String> =
        linkedSetOf<String>().apply {
            addPinyinAlias(entry.pinyin)
            addPinyinAlias(entry.shortName)
            addPinyinAlias(makeShortNameFromChinese(entry.name))
        }.toList()

    private fun LinkedHashSet<String>.addPinyinAlias(raw: String) {
        compactSearchKeyword(raw.lowercase(Locale.ROOT)).filter(::isAsciiLetterOrDigit).takeIf(String::isNotBlank)?.let(::add)
    }

    private fun normalizedShortName(entry: TableEntry): String =
        firstNonBlank(entry.shortName, makeShortNameFromChinese(entry.name))
            .lowercase(Locale.ROOT)
            .let(::compactSearchKeyword)
            .filter(::isAsciiLetterOrDigit)

    /**
     * Maps the two punctuation dots and 点 to an ASCII '.', so a typed "600519点sh" still matches
     * the dotted code form.
     */
    private fun normalizeSearchKeyword(raw: String): String {
        return raw.trim()
            .replace('。', '.')
            .replace('．', '.')
            .replace("点", ".")
            .lowercase(Locale.ROOT)
    }

    private fun compactSearchKeyword(raw: String): String = raw.filterNot(Char::isWhitespace)

    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Created once with the object; an unsupported charset would fail when the object is first
     * used.
     */
    private val gbkCharset: Charset = Charset.forName("GBK")
    private val pinyinInitialBounds = intArrayOf(
        1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594,
        2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858,
        4027, 4086, 4390, 4558, 4684, 4925, 5249
    )
    private val pinyinInitialLetters = charArrayOf(
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
        'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
        'r', 's', 't', 'w', 'x', 'y', 'z'
    )

    /**
     * Both arrays hold 23 entries. The index of the last bound not above the computed code picks
     * the letter.
     */
    private fun chineseInitial(ch: Char): Char? {
        val bytes = try {
            ch.toString().toByteArray(gbkCharset)
        } catch (_: Throwable) {
            return null
        }
        // A character that encodes to fewer than two bytes yields no initial.
        if (bytes.size < 2) return null
        // Each byte has 160 subtracted, and the first is weighted by 100, so the two bytes form
        // one decimal code.
        val code = ((bytes[0].toInt() and 0xff) - 160) * 100 + ((bytes[1].toInt() and 0xff) - 160)
        if (code < pinyinInitialBounds.first() || code >= 5590) return null
        var index = pinyinInitialBounds.lastIndex
        // Walks down from the top bound, so a code of 1700 stops at index 1 (1637 ≤ 1700 < 1833)
        // and returns the second letter.
        while (index > 0 && code < pinyinInitialBounds[index]) index--
        return pinyinInitialLetters.getOrNull(index)
    }

    /**
     * Char.isLetterOrDigit would also accept CJK characters; this keeps codes and aliases to
     * ASCII.
     */
    private fun isAsciiLetterOrDigit(ch: Char): Boolean =
        ch in '0'..'9' || ch in 'a'..'z' || ch in 'A'..'Z'
}
