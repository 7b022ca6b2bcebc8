/*
 * Turns a JSON response string into display rows of label and text. unwrap checks the outer code
 * and pulls out the data. It then decodes a payload that may itself be a JSON string and strips
 * one inner code/data envelope. toRows, payloadObject and payloadArray all start from unwrap. Rows
 * come from arrayRows or objectRows, which rely on labelFor to pick and name keys and on compact,
 * formatValue, normalizeDecimal and formatLargeNumber to render values. The object keeps no
 * mutable state; ignoredKeys and labels are fixed lookup tables.
 */
package com.talnotec.quotes.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NativePayloadParser {
    /**
     * The payload has JSON null turned into Kotlin null; provider and api are empty strings when
     * data is not an object.
     */
    data class Envelope(val payload: Any?, val provider: String, val api: String)

    fun unwrap(raw: String): Envelope {
        val text = raw.trim()
        val root = JSONObject(text)
        /**
         * A response without a code counts as a failure because the default is -1; only exactly 0
         * passes, and JSON parse errors reach the caller.
         */
        val code = root.optInt("code", -1)
        if (code != 0) throw IllegalStateException(root.optString("msg").ifBlank { "数据请求失败" })
        val rawData = root.opt("data")
        /**
         * Arrays, strings, numbers and null data are returned as they are, without payload
         * decoding or an inner-envelope check.
         */
        if (rawData !is JSONObject) return Envelope(rawData.normalizeNull(), "", "")
        /**
         * Data shaped as {payload, provider, api} is opened once; otherwise the data object itself
         * is the payload.
         */
        val envelopePayload = if (rawData.has("payload")) rawData.opt("payload") else rawData
        /**
         * The string is parsed first so that an envelope sent as JSON text is still found and
         * checked.
         */
        val payload = unwrapBusinessEnvelope(decodePayload(envelopePayload.normalizeNull()))
        return Envelope(payload, rawData.optString("provider"), rawData.optString("api"))
    }

    fun toRows(raw: String, maxRows: Int = 200): List<ListRow> {
        val envelope = unwrap(raw)
        // A null payload gives no rows; a scalar payload becomes one row with a fixed label.
        val payload = envelope.payload ?: return emptyList()
        return when (payload) {
            is JSONArray -> arrayRows(payload, maxRows)
            is JSONObject -> objectRows(payload, maxRows)
            else -> listOf(ListRow("数据", payload.toString()))
        }
    }

    /**
     * Failures in unwrap throw here too; null only means the payload is not an object.
     */
    fun payloadObject(raw: String): JSONObject? = unwrap(raw).payload as? JSONObject

    fun payloadArray(raw: String): JSONArray? = unwrap(raw).payload as? JSONArray

    private fun decodePayload(value: Any?): Any? {
        if (value !is String) return value
        val text = value.trim().removePrefix("\uFEFF")
        return when {
            // Text that only looks like JSON but fails to parse comes back as the original,
            // untrimmed string.
            text.startsWith("{") -> runCatching { JSONObject(text) }.getOrDefault(value)
            text.startsWith("[") -> runCatching { JSONArray(text) }.getOrDefault(value)
            else -> value
        }
    }

    // Unwraps a nested {code, data} envelope inside the payload, failing on a non-success code.
    private fun unwrapBusinessEnvelope(value: Any?): Any? {
        if (value !is JSONObject || !value.has("data")) return value
        val code = value.opt("code")
        // A data key alone is not enough, so {data:[...], total:5} with no code, msg or message
        // passes through as content.
        if (code == null && !value.has("msg") && !value.has("message")) return value
        val normalizedCode = code?.toString().orEmpty()
        // Codes are compared as text, so numeric 200 and boolean true pass, while code 500 throws
        // with msg, then message, then a fixed text.
        if (normalizedCode.isNotBlank() && normalizedCode !in setOf("0", "200", "true")) {
            throw IllegalStateException(value.optString("msg").ifBlank { value.optString("message") }.ifBlank { "业务数据请求失败" })
        }
        // Only one inner level is unwrapped; the inner data is decoded from string but not checked
        // for a further envelope.
        return decodePayload(value.opt("data").normalizeNull())
    }

    /**
     * Treats both Kotlin null and the JSON null sentinel as null.
     */
    private fun Any?.normalizeNull(): Any? = if (this == null || this == JSONObject.NULL) null else this

    private fun arrayRows(array: JSONArray, maxRows: Int): List<ListRow> {
        val rows = mutableListOf<ListRow>()
        // At most maxRows items are read. Null items, and objects with no title and no labelled
        // fields, are skipped, so fewer rows can result. Labels use 1-based indices.
        for (index in 0 until minOf(array.length(), maxRows)) {
            val item = array.opt(index).normalizeNull()
            if (item is JSONObject) objectSummary(item, index + 1)?.let { rows += it }
            else if (item is JSONArray) rows += ListRow("第${index + 1}项", compact(item))
            else if (item != null) rows += ListRow("第${index + 1}项", clean(item.toString()))
        }
        return rows
    }

    private fun objectRows(obj: JSONObject, maxRows: Int): List<ListRow> {
        // The first of these keys holding an array wins and the rest of the object is ignored;
        // {list:[...], data:[...]} shows data.
        listOf("data", "items", "list", "diff", "result").forEach {
            obj.optJSONArray(it)?.let { array -> return arrayRows(array, maxRows) }
        }
        val rows = mutableListOf<ListRow>()
        val iterator = obj.keys()
        while (iterator.hasNext() && rows.size < maxRows) {
            val key = iterator.next() ?: continue
            // Keys with no label and only ASCII characters are dropped here.
            val label = labelFor(key) ?: continue
            val value = obj.opt(key).normalizeNull() ?: continue
            rows += ListRow(label, compact(value, key))
        }
        return rows
    }

    private fun objectSummary(obj: JSONObject, index: Int): ListRow? {
        // The title is the first non-blank value among these keys in this order, skipping the
        // literal text null; optString turns numbers into text, so a numeric code can serve as the
        // title.
        val foundTitle = listOf("name", "mc", "n", "title", "FUND_SNAME", "FUND_NAME", "stockName", "code", "dm", "symbol", "FUND_CODE", "f14", "date", "t")
            .firstNotNullOfOrNull { key -> obj.optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", true) } }
        val title = foundTitle ?: "第${index}项"
        val pieces = mutableListOf<String>()
        val iterator = obj.keys()
        while (iterator.hasNext() && pieces.size < 12) {
            val key = iterator.next() ?: continue
            val label = labelFor(key) ?: continue
            val value = obj.opt(key).normalizeNull() ?: continue
            val shown = compact(value, key)
            // A field equal to the title is left out so the name is not shown twice; no more than
            // 12 pieces are kept.
            if (shown.isNotBlank() && shown != title) pieces += "$label: $shown"
        }
        // Returns null only when no title key matched and no field produced a piece.
        return if (foundTitle != null || pieces.isNotEmpty()) ListRow(title, pieces.joinToString("，").ifBlank { "--" }) else null
    }

    /**
     * Nested objects and arrays are rendered recursively. Arrays take their first 12 elements and
     * pass the parent key down, so each element is formatted as that field. Scalars are cleaned of
     * HTML, then formatted by key.
     */
    private fun compact(value: Any?, key: String? = null): String = when (value) {
        is JSONObject -> {
            val pieces = mutableListOf<String>()
            val iterator = value.keys()
            while (iterator.hasNext() && pieces.size < 12) {
                val childKey = iterator.next() ?: continue
                val label = labelFor(childKey) ?: continue
                val childValue = value.opt(childKey).normalizeNull() ?: continue
                pieces += "$label: ${compact(childValue, childKey)}"
            }
            pieces.joinToString("，")
        }
        is JSONArray -> List(minOf(value.length(), 12)) { index ->
            value.opt(index).normalizeNull()
        }.filterNotNull().joinToString("，") { compact(it, key) }
        else -> formatValue(key, clean(value.toString()))
    }

    /**
     * Strips tags such as <b>, turns &nbsp; into a space, then trims.
     */
    private fun clean(value: String): String = value.replace(Regex("<[^>]+>"), "").replace("&nbsp;", " ").trim()

    /**
     * Envelope and request metadata keys that are never shown, even when they contain data.
     */
    private val ignoredKeys = setOf("ret", "msg", "message", "success", "rc", "rt", "svr", "lt", "full", "provider", "api", "requestCode", "request_code", "requestId", "request_id")

    private val labels = mapOf(
        "p" to "最新价", "o" to "今开", "h" to "最高", "l" to "最低",
        "yc" to "昨收", "ud" to "涨跌额", "pc" to "涨跌幅", "v" to "成交量", "cje" to "成交额",
        "t" to "时间", "time" to "时间", "date" to "日期", "name" to "名称", "mc" to "名称", "n" to "名称",
        "code" to "代码", "dm" to "代码", "symbol" to "代码", "jys" to "交易所", "ei" to "交易所", "ii" to "证券代码",
        "od" to "上市日期", "up" to "涨停价", "dp" to "跌停价", "fv" to "流通股本", "tv" to "总股本",
        "pk" to "最小变动价位", "is" to "证券状态","FUND_CODE" to "基金代码","FUND_SNAME" to "基金简称","FUND_NAME" to "基金全称",
        "LASTPX" to "最新价","CHGPCT" to "涨跌幅","VOLUME" to "成交量","VALUE" to "成交额","YZ_RATIO" to "溢折率","CAL_FREE_NAV" to "基金规模","NETIN_VALUE" to "净流入","INDEX_NAME" to "跟踪指数","TRADEDATE" to "交易日期",
        // Numbered field codes.
        "f12" to "代码", "f14" to "名称", "f2" to "最新价", "f3" to "涨跌幅", "f4" to "涨跌额",
        "f5" to "成交量", "f6" to "成交额", "f7" to "振幅", "f8" to "换手率", "f9" to "市盈率",
        "f20" to "总市值", "f62" to "主力净流入", "f104" to "上涨家数", "f105" to "下跌家数",
        "f128" to "领涨股", "f136" to "领涨股涨幅", "f140" to "领涨股代码",
        // Listed-stock fields.
        "price" to "最新价", "price_ratio" to "涨跌幅", "price_change" to "涨跌额", "volume" to "成交量", "turnover" to "成交额", "state" to "交易状态",
        // Warrant fields.
        "warrant_type" to "衍生品类型", "period_end" to "到期日", "in_ex_price" to "价内外幅度", "lever_ratio" to "实际杠杆", "exercise_price" to "行权价", "still_out_ratio" to "流通比例", "ent_ratio" to "兑换比率", "premium" to "溢价率", "call_level" to "收回价", "call_level_dis" to "距收回价", "iv" to "引伸波幅", "lever" to "杠杆",
    )

    private fun labelFor(key: String): String? {
        if (key in ignoredKeys) return null
        // An unknown key is shown under its own name only if it has a non-ASCII character, such as
        // a Chinese key; an unknown ASCII key such as foo is hidden.
        return labels[key] ?: if (key.any { it.code > 0x7F }) key else null
    }

    private fun formatValue(key: String?, raw: String): String {
        if (raw.isBlank()) return raw
        // warrant_type is matched against raw, not the normalized text.
        val normalizedRaw = normalizeDecimal(raw)
        when (key) {
            "warrant_type" -> return when (raw.uppercase()) {
                "QZ-CALL" -> "认购证"
                "QZ-PUT" -> "认沽证"
                "QZ-BULL" -> "牛证"
                "QZ-BEAR" -> "熊证"
                else -> raw
            }
            "f6", "f20", "turnover", "f62" -> return formatLargeNumber(normalizedRaw)
            "f8", "f9", "f3", "f7", "f136", "pc", "premium", "lever", "still_out_ratio", "iv", "in_ex_price", "lever_ratio", "call_level_dis", "price_ratio", "YZ_RATIO", "CHGPCT" ->
                return normalizedRaw.let { if (it.endsWith("%")) it else "$it%" }
        }
        // Other keys, and a null key, only get decimal normalization.
        return normalizedRaw
    }

    private fun normalizeDecimal(raw: String): String {
        val value = raw.trim()
        // Plain integers such as 1200 skip BigDecimal entirely.
        if (!value.contains('.') && !value.contains('E', ignoreCase = true)) return value
        // Values such as 1.2.3 or 12abc are left unchanged.
        if (!Regex("""[+\-]?\d+(?:\.\d+)?(?:[eE][+\-]?\d+)?""").matches(value)) return value
        return runCatching {
            // For example, 3.14159265 rounds to 3.141593, 1.500 becomes 1.5 and 1.2E3 becomes
            // 1200.
            val decimal = BigDecimal(value).let { if (it.scale() > 6) it.setScale(6, RoundingMode.HALF_UP) else it }
            decimal.stripTrailingZeros().toPlainString()
        }.getOrDefault(value)
    }

    private fun formatLargeNumber(raw: String): String {
        val value = raw.toDoubleOrNull() ?: return raw
        return when {
            // For example, 123456789 becomes 1.23亿 and 56789 becomes 5.68万. Negative values are
            // scaled by their absolute size, and Locale.CHINA keeps the dot as the decimal mark.
            kotlin.math.abs(value) >= 100_000_000.0 -> "%.2f亿".format(Locale.CHINA, value / 100_000_000.0)
            kotlin.math.abs(value) >= 10_000.0 -> "%.2f万".format(Locale.CHINA, value / 10_000.0)
            else -> value.normalizedNumber()
        }
    }

    /**
     * BigDecimal.valueOf uses the double's shortest text, so 1200.0 becomes 1200 and 12.50 becomes
     * 12.5.
     */
    private fun Double.normalizedNumber(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()
}
