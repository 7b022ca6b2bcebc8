/*
 * Shows a list of stock rows in a RecyclerView: each row gets a name-and-code line, a quote line
 * coloured by the sign of the change, and a spoken accessibility description built from the same
 * fields. The adapter keeps its own mutable copy of the items, and submitItems is the path for
 * replacing it: it diffs old and new lists by code, swaps the contents, then dispatches the
 * updates. Stable ids come from the code's hash, so a row keeps its id while its code stays the
 * same. The private helpers normalise codes and percentages and turn prices into spoken Chinese
 * numerals for the description.
 */
package com.talnotec.quotes.ui.market

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.data.StockItem
import java.util.Locale

class StockAdapter(
    items: List<StockItem>,
    private val onClick: (StockItem) -> Unit
) : RecyclerView.Adapter<StockAdapter.VH>() {
    /**
     * Copied so that later changes to the caller's list never reach the adapter; only submitItems
     * changes it.
     */
    private val items = items.toMutableList()

    init {
        setHasStableIds(true)
    }

    companion object {
        // Payload used when only the quote fields of an unchanged row differ.
        private const val PAYLOAD_QUOTE_ONLY = "payload_quote_only"
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val code: TextView = itemView.findViewById(R.id.code)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_stock_row, parent, false)
        return VH(view)
    }

    override fun getItemId(position: Int): Long = items[position].code.hashCode().toLong()

    override fun onBindViewHolder(holder: VH, position: Int) {
        bind(holder, items[position])
    }

    private fun bind(holder: VH, item: StockItem) {
        val cleanCode = normalizeDisplayCode(item.code)
        // The name falls back to the normalised code when it is blank or just repeats the raw or
        // normalised code, so the row never shows the code twice.
        val cleanName = if (item.name.isBlank() || item.name == item.code || item.name == cleanCode) {
            cleanCode
        } else {
            item.name
        }
        holder.name.text = if (cleanName == cleanCode) cleanCode else "$cleanName  $cleanCode"
        bindQuoteOnly(holder, item)
        holder.itemView.contentDescription = buildA11yDescription(
            name = cleanName,
            code = cleanCode,
            price = item.price,
            changePercent = item.changePercent,
            fieldsText = item.fieldsText
        )
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun bindQuoteOnly(holder: VH, item: StockItem) {
        // The quote text appears only for a price that parses as positive; an unparseable
        // percentage becomes "--", which is then dropped rather than shown.
        val line1 = if (hasPriceValue(item.price)) {
            val pct = normalizePercentForUi(item.changePercent)
            val realPct = if (pct == "--") "" else pct
            "" + item.price + "" + realPct
        } else {
            ""
        }
        val extraText = extraFields(item.fieldsText)
        // Extra fields, when there are any, go on a second line under the quote.
        holder.code.text = when {
            !extraText.isNullOrBlank() -> "$line1\n$extraText"
            else -> line1
        }
        holder.code.setTextColor(
            when {
                // Text that does not parse, or is within 1e-6 of zero (for example "0.00%"),
                // counts as neither positive nor negative and gets the secondary colour.
                isPositive(item.changePercent) ->
                    ContextCompat.getColor(holder.itemView.context, R.color.colorUp)
                isNegative(item.changePercent) ->
                    ContextCompat.getColor(holder.itemView.context, R.color.colorDown)
                else ->
                    ContextCompat.getColor(holder.itemView.context, R.color.colorTextSecondary)
            }
        )
    }

    override fun getItemCount(): Int = items.size

    fun submitItems(newItems: List<StockItem>) {
        // A snapshot is needed because the callback reads the old list while items is cleared and
        // refilled below.
        val oldItems = items.toList()
        val diff = DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldItems.size
                override fun getNewListSize(): Int = newItems.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return oldItems[oldItemPosition].code == newItems[newItemPosition].code
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return oldItems[oldItemPosition] == newItems[newItemPosition]
                }

                override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                    val oldItem = oldItems[oldItemPosition]
                    val newItem = newItems[newItemPosition]
                    val identityStable =
                        oldItem.code == newItem.code && oldItem.name == newItem.name
                    val quoteChanged =
                        oldItem.price != newItem.price ||
                            oldItem.changePercent != newItem.changePercent ||
                            oldItem.fieldsText != newItem.fieldsText
                    // The payload spares the row its change animation; the row is still bound whole, so its
                    // description and click target follow the new quote.
                    return if (identityStable && quoteChanged) PAYLOAD_QUOTE_ONLY else null
                }
            }
        )
        // The list must hold the new items before dispatchUpdatesTo, because the rebinds it
        // triggers read items by position.
        items.clear()
        items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list without going through
     * submitItems.
     */
    fun currentItems(): List<StockItem> = items.toList()

    /**
     * Explicit index codes are kept whole. Otherwise everything from the first dot is dropped, and
     * an all-digit code shorter than six digits is padded with leading zeros: " 700.hk" gives
     * "000700", "aapl.us" gives "AAPL".
     */
    private fun normalizeDisplayCode(code: String): String {
        val upper = code.trim().uppercase()
        if (isExplicitIndexCode(upper)) return upper
        val noExch = upper.substringBefore(".")
        if (noExch.all { it.isDigit() } && noExch.isNotEmpty()) {
            return if (noExch.length < 6) noExch.padStart(6, '0') else noExch
        }
        return noExch
    }

    private fun isPositive(changePercent: String): Boolean {
        val value = changePercent.trim().removeSuffix("%").toDoubleOrNull() ?: return false
        return value > 1e-6
    }

    private fun isNegative(changePercent: String): Boolean {
        val value = changePercent.trim().removeSuffix("%").toDoubleOrNull() ?: return false
        return value < -1e-6
    }

    private fun normalizePercentForUi(changePercent: String): String {
        val value = changePercent.trim().removeSuffix("%").toDoubleOrNull()
        if (value != null) {
            return String.format(Locale.US, "", value)
        }
        return "--"
    }

    private fun buildA11yDescription(
        name: String,
        code: String,
        price: String,
        changePercent: String,
        fieldsText: String
    ): String {
        // Only letters and digits are kept from the code.
        val codePlain = code.trim().filter { it.isLetterOrDigit() }
        val hasPrice = hasPriceValue(price)
        val changeValue = changePercent.trim().removeSuffix("%").toDoubleOrNull()
        // With no positive price and no parseable change, a short form of name, code and cleaned
        // fields is used.
        if (!hasPrice && changeValue == null) {
            return listOf(
                name,
                codePlain,
                "",
                fieldsText.trim().replace("", "").replace("", "")
            ).filter { it.isNotBlank() }.joinToString("")
        }
        // The price is spoken whenever it is non-blank and not "-", even when hasPriceValue
        // rejected it, as long as the change parsed.
        val priceSpeak = price.trim().takeIf { it.isNotBlank() && it != "-" }?.let { numberToChineseSpeak(it) }.orEmpty()
        val changeRaw = when {
            changeValue == null -> ""
            changeValue > 1e-6 -> "" + formatSpeakPercent(changeValue)
            // The magnitude is spoken as an absolute value; the sign is carried by which branch is
            // chosen.
            changeValue < -1e-6 -> "" + formatSpeakPercent(kotlin.math.abs(changeValue))
            else -> ""
        }
        val fieldsPlain = extraFields(fieldsText).orEmpty().replace("", "")
        return listOf(name, codePlain, priceSpeak, changeRaw, fieldsPlain)
            .filter { it.isNotBlank() }
            .joinToString("")
    }

    /**
     * Returns null when no part remains after blanks and the listed prefixes are removed, which
     * keeps the quote on a single line; otherwise the parts are joined with four spaces.
     */
    private fun extraFields(fieldsText: String): String? {
        val parts = fieldsText.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot {
                it.startsWith("") || it.startsWith("") || it.startsWith("") || it.startsWith("")
            }
        if (parts.isEmpty()) return null
        return parts.joinToString("    ")
    }

    private fun formatSpeakPercent(value: Double): String {
        val raw = String.format(Locale.US, "", value)
        // Trailing zeros are trimmed before the percent sign is added.
        return raw.trimEnd('0').trimEnd(*charArrayOf()) + "%"
    }

    private fun hasPriceValue(raw: String): Boolean {
        // Commas are removed before parsing, so "1,234.5" reads as 1234.5; "0", "-" and blank all
        // mean no price.
        val value = raw.trim().replace(",", "").toDoubleOrNull() ?: return false
        return value > 0.0
    }

    /**
     * The code must contain a dot and have a six-digit head, and the part after the first dot must
     * match one of the listed suffixes.
     */
    private fun isExplicitIndexCode(raw: String): Boolean {
        if (!raw.contains(".")) return false
        val head = raw.substringBefore(".")
        val exch = raw.substringAfter(".", "")
        return head.length == 6 &&
            head.all { it.isDigit() } &&
            (exch == "" || exch == "" || exch == "")
    }

    private fun numberToChineseSpeak(raw: String): String {
        val clean = raw.trim().replace(",", "")
        if (clean.isBlank()) return raw
        val negative = clean.startsWith("-")
        val abs = clean.removePrefix("-")
        // ".5" gets an integer part of "0"; a number with no dot gets an empty decimal part and is
        // spoken as an integer only.
        val intPart = abs.substringBefore(".").ifBlank { "0" }
        val decPart = abs.substringAfter(".", "")
        val intSpeak = integerToChinese(intPart)
        if (decPart.isBlank()) return (if (negative) "" else "") + intSpeak
        // Each decimal digit is spoken on its own, by its value as an index into the numeral
        // string, and non-digit characters are dropped: "12.05" speaks 12 as an integer, then the
        // digits 0 and 5 one by one.
        val decSpeak = decPart
            .mapNotNull { ch ->
                ch.digitToIntOrNull()?.let { "零一二三四五六七八九"[it] }
            }
            .joinToString("")
        if (decSpeak.isBlank()) return (if (negative) "" else "") + intSpeak
        return (if (negative) "" else "") + intSpeak + "" + decSpeak
    }

    private fun integerToChinese(rawDigits: String): String {
        val digitMap = "零一二三四五六七八九"
        val unitInSection = arrayOf("", "", "", "")
        val sectionUnit = arrayOf("", "", "")

        // Leading zeros are removed first, so "0012" is handled as "12".
        val digits = rawDigits.trimStart('0').ifBlank { "0" }
        if (digits == "0") return ""

        // Split into four-digit sections, lowest section first
        val sections = mutableListOf<String>()
        var end = digits.length
        while (end > 0) {
            val start = (end - 4).coerceAtLeast(0)
            sections += digits.substring(start, end)
            end = start
        }

        val sb = StringBuilder()
        // Sections are read back highest first; section index i selects the section unit.
        for (i in sections.indices.reversed()) {
            val section = sections[i].padStart(4, '0')
            val sectionSb = StringBuilder()
            var zeroPending = false
            for (j in section.indices) {
                val d = section[j] - '0'
                val unit = 3 - j
                if (d == 0) {
                    // A zero only marks a pending 零 once a digit has been emitted in this section,
                    // so "1005" gives one, then 零, then five, while leading zeros inside a section
                    // add nothing.
                    zeroPending = sectionSb.isNotEmpty()
                } else {
                    if (zeroPending) {
                        sectionSb.append('零')
                        zeroPending = false
                    }
                    sectionSb.append(digitMap[d]).append(unitInSection[unit])
                }
            }
            // An all-zero section adds neither digits nor its section unit.
            if (sectionSb.isNotEmpty()) {
                sb.append(sectionSb).append(sectionUnit[i])
            }
        }

        var out = sb.toString()
        // Doubled 零 characters left by joining sections are collapsed.
        out = out.replace("零零", "")
        out = out.replace("", "")
        out = out.replace("", "")
        out = out.trimEnd(*charArrayOf())
        if (out.startsWith("")) out = out.removePrefix("")
        return out.ifBlank { "" }
    }
}
