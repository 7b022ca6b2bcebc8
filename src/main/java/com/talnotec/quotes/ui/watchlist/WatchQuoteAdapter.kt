/*
 * Shows watchlist quote rows in a RecyclerView from a private list that only submitRows replaces.
 * submitRows diffs the old rows against the new ones by key and sends fine-grained change
 * notifications. When only the quote fields of a row change, the notification carries a payload,
 * and the payload-aware bind takes a short path. Every other change goes through the full bind.
 * Click and long-press handlers look up the row position when the event fires, so they act on the
 * row currently shown there.
 */
package com.talnotec.quotes.ui.watchlist

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.data.StandardSecurityCode
import com.talnotec.quotes.data.WatchInstrumentClassifier
import java.util.Locale

/**
 * 关注列表行适配器：名称、统计行、代码、市场标签，以及最新价 / 涨跌额 / 涨跌幅。
 */
class WatchQuoteAdapter(
    private val onClick: (QuoteRow) -> Unit,
    /** 长按行：(适配器位置, 行数据)。 */
    private val onLongClick: (Int, QuoteRow) -> Unit
) : RecyclerView.Adapter<WatchQuoteAdapter.VH>() {

    /**
     * 行数据。[priceText]/[changeText]/[pctText] 与 [trend] 为行情字段，其余为静态字段。
     */
    data class QuoteRow(
        /** 稳定键：用于 DiffUtil 识别"同一标的" */
        val key: String,
        val name: String,
        /** 市场统计行，空白时该 TextView 隐藏。 */
        val boardStatMainText: String = "",
        /** 第二行统计，空白时隐藏。 */
        val boardStatSubText: String = "",
        val code: String,
        val priceText: String,
        val changeText: String,
        val pctText: String,
        /** 涨跌方向：>0 涨 / <0 跌 / 其它 = 平。决定数字颜色与涨跌幅芯片背景 */
        val trend: Int
    )

    /**
     * This is the only data the adapter reads. It is replaced only inside submitRows, after the
     * diff is calculated and before it is dispatched.
     */
    private val rows = mutableListOf<QuoteRow>()

    /**
     * Looks up each child view once per inflated row, so later binds reuse these references
     * instead of searching the view tree.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val boardStatMain: TextView = itemView.findViewById(R.id.tv_board_stat)
        val boardStatSub: TextView = itemView.findViewById(R.id.tv_board_stat_sub)
        val code: TextView = itemView.findViewById(R.id.tv_code)
        val tag: TextView = itemView.findViewById(R.id.tv_market_tag)
        val price: TextView = itemView.findViewById(R.id.tv_price)
        val change: TextView = itemView.findViewById(R.id.tv_change)
        val pct: TextView = itemView.findViewById(R.id.tv_pct)
    }

    /**
     * Stable ids come from getItemId, which hashes each row's key, so the same instrument keeps
     * its id across refreshes.
     */
    init {
        setHasStableIds(true)
    }

    /** 用稳定键生成 id */
    override fun getItemId(position: Int): Long = rows[position].key.hashCode().toLong()

    /**
     * attachToRoot is false because RecyclerView adds the view to the list itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_watch_quote_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = rows[position]
        bindStatic(holder, r)
        bindQuote(holder, r, updateA11y = true)
        // The listener reads bindingAdapterPosition when the event fires, instead of capturing
        // position, because a later submitRows may move the row without rebinding it. NO_POSITION
        // means the row is gone or not yet laid out, so the event is ignored.
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(rows[pos])
        }
        holder.itemView.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                // 长按成功时给出触感反馈
                holder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onLongClick(pos, rows[pos])
            }
            // Returning true consumes the long press even when no position resolves, so no click
            // follows it.
            true
        }
    }

    /** payload 全部为 [PAYLOAD_QUOTE_ONLY] 时直接重绑本行；其它情形交给父类走完整绑定。 */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // Several payloads can pile up before one rebind. Only when every one of them is the
        // quote-only marker does this short path run. An empty list falls through to super, which
        // calls the full two-argument bind.
        if (payloads.isNotEmpty() && payloads.all { it == PAYLOAD_QUOTE_ONLY }) {
            bindStatic(holder, rows[position])
            bindQuote(holder, rows[position], updateA11y = true)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    /** 静态字段：名称、统计行、代码与市场标签。 */
    private fun bindStatic(h: VH, r: QuoteRow) {
        h.name.text = r.name
        h.boardStatMain.apply {
            text = r.boardStatMainText
            // Blank text means empty or only whitespace. Either hides the line with GONE, so it
            // takes no space. The sub line uses the same test.
            visibility = if (r.boardStatMainText.isNotBlank()) View.VISIBLE else View.GONE
        }
        h.boardStatSub.apply {
            text = r.boardStatSubText
            visibility = if (r.boardStatSubText.isBlank()) View.GONE else View.VISIBLE
        }
        h.code.text = displayCode(r.code)
        h.tag.text = marketTag(r.code)
    }

    /**
     * 行情字段（价 / 涨跌额 / 涨跌幅 + 方向配色 + 读屏文案）。
     * @param updateA11y 是否同步更新读屏 contentDescription
     */
    private fun bindQuote(h: VH, r: QuoteRow, updateA11y: Boolean) {
        h.price.text = r.priceText
        h.change.text = r.changeText
        h.pct.text = r.pctText
        // 按涨跌方向取数字主色与芯片色，平盘用中性色
        val mainColor = when {
            r.trend > 0 -> ContextCompat.getColor(h.itemView.context, R.color.colorUp)
            r.trend < 0 -> ContextCompat.getColor(h.itemView.context, R.color.colorDown)
            else -> ContextCompat.getColor(h.itemView.context, R.color.colorOnBackground)
        }
        val badgeColor = when {
            r.trend > 0 -> ContextCompat.getColor(h.itemView.context, R.color.colorUpStrong)
            r.trend < 0 -> ContextCompat.getColor(h.itemView.context, R.color.colorDownStrong)
            else -> ContextCompat.getColor(h.itemView.context, R.color.colorTextSecondary)
        }
        h.price.setTextColor(mainColor)
        h.change.setTextColor(mainColor)
        h.pct.setTextColor(badgeColor)
        // The chip background uses the same three-way split as badgeColor, so the percentage chip
        // and its text always match.
        h.pct.background = ContextCompat.getDrawable(
            h.itemView.context,
            when {
                r.trend > 0 -> R.drawable.bg_watch_chip_up
                r.trend < 0 -> R.drawable.bg_watch_chip_down
                else -> R.drawable.bg_watch_chip_flat
            }
        )

        // 无障碍：把行信息与行情数值同步成读屏文本
        if (updateA11y) {
            // Blank stat lines are skipped. For example, name "A", a blank main line and sub "B"
            // read as "A B" followed by the display code and the three quote values.
            h.itemView.contentDescription = buildString {
                append(r.name)
                append(' ')
                if (r.boardStatMainText.isNotBlank()) {
                    append(r.boardStatMainText).append(' ')
                }
                if (r.boardStatSubText.isNotBlank()) {
                    append(r.boardStatSubText).append(' ')
                }
                append(displayCode(r.code))
                append(" 最新价").append(r.priceText)
                append(" 涨跌额").append(r.changeText)
                append(" 涨跌幅").append(r.pctText)
                append("，可长按操作")
            }
        }
    }

    /**
     * 市场标签：指数 / 港股 / A股 / 自选。
     * .HK 后缀 → 港股；.SH/.SZ/.BJ 后缀 → A股；HK 前缀或纯 5 位数字 → 港股；
     * SH/SZ 前缀或长度为 6 → A股；其余归为"自选"。
     */
    private fun marketTag(code: String): String {
        // Locale.ROOT stops the device locale from changing letters while uppercasing. The index
        // check runs first, so an index code never reaches the market rules below.
        val u = code.trim().uppercase(Locale.ROOT)
        if (WatchInstrumentClassifier.isIndex(u)) return "指数"
        // Order matters: suffixes come before prefixes, and prefixes before length rules. For
        // example, "00700" has five digits and gives 港股, "600000" has length 6 and gives A股, and
        // "0700.HK" matches the suffix. The length-6 test does not require digits.
        return when {
            u.endsWith(".HK") -> "港股"
            u.endsWith(".SH") || u.endsWith(".SZ") || u.endsWith(".BJ") -> "A股"
            u.startsWith("HK") -> "港股"
            u.all { it.isDigit() } && u.length == 5 -> "港股"
            u.startsWith("SH") || u.startsWith("SZ") || u.length == 6 -> "A股"
            else -> "自选"
        }
    }

    /** 规范代码优先，否则用去空格的小写输入展示。 */
    private fun displayCode(code: String): String =
        StandardSecurityCode.normalizeExplicit(code) ?: code.trim().lowercase(Locale.ROOT)

    override fun getItemCount(): Int = rows.size

    /**
     * 用新列表整表刷新。
     * 同一标的且只有行情字段变化时，以 [PAYLOAD_QUOTE_ONLY] 作为 payload 通知；其它变化不带 payload。
     */
    fun submitRows(newRows: List<QuoteRow>) {
        // The callback reads this copy, so it sees the old contents no matter what happens to
        // rows.
        val snapshot = rows.toList()
        val cb = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = snapshot.size
            override fun getNewListSize(): Int = newRows.size
            // Rows count as the same item when their keys match. areContentsTheSame then compares
            // every field through data-class equality.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                snapshot[oldItemPosition].key == newRows[newItemPosition].key
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                snapshot[oldItemPosition] == newRows[newItemPosition]
            // This is consulted for same-key pairs whose contents differ. A change to name, stat
            // lines or code returns null, which forces a full bind.
            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                val old = snapshot[oldItemPosition]
                val new = newRows[newItemPosition]
                // 仅"价格类字段不同"时标记 QUOTE_ONLY；其它情形返回 null
                val priceSame = old.priceText == new.priceText &&
                    old.changeText == new.changeText &&
                    old.pctText == new.pctText &&
                    old.trend == new.trend
                val identitySame = old.key == new.key &&
                    old.name == new.name &&
                    old.boardStatMainText == new.boardStatMainText &&
                    old.boardStatSubText == new.boardStatSubText &&
                    old.code == new.code
                return if (identitySame && !priceSame) PAYLOAD_QUOTE_ONLY else null
            }
        }
        // calculateDiff runs on the calling thread with move detection. rows is swapped before
        // dispatch so that binds triggered by the notifications read the new rows.
        val result = DiffUtil.calculateDiff(cb)
        rows.clear()
        rows.addAll(newRows)
        result.dispatchUpdatesTo(this)
    }

    companion object {
        /**
         * Payload entries are matched against this string with equals.
         */
        private const val PAYLOAD_QUOTE_ONLY = "payload_quote_only"
    }
}
