/*
 * Shows a list of strings in a RecyclerView where screen readers announce each row as one unit,
 * and rows become tappable only when a click callback is given. The adapter holds the caller's
 * mutable list rather than a copy. update replaces that list's contents in place and then redraws
 * every row.
 */
package com.talnotec.quotes.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnotec.quotes.R

class AccessibleLineAdapter(
    private val rows: MutableList<String>,
    private val onClickAt: ((position: Int, line: String) -> Unit)? = null
) : RecyclerView.Adapter<AccessibleLineAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.text)
        val arrow: ImageView = itemView.findViewById(R.id.action_arrow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_accessible_line, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val line = rows[position]
        holder.text.text = line
        // The inner text is hidden from accessibility so that the row's contentDescription set
        // below is announced once, not twice.
        holder.text.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // The arrow appears only when a callback exists, which matches the clickable and focusable
        // flags set at the end of binding.
        holder.arrow.visibility = if (onClickAt == null) View.GONE else View.VISIBLE

        // 无障碍描述
        holder.itemView.contentDescription = line
        holder.itemView.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // 点击
        holder.itemView.setOnClickListener(
            onClickAt?.let { click ->
                View.OnClickListener {
                    // The position is read when the click happens, not when the row is bound,
                    // because items may have shifted since binding. While the row is being
                    // removed, this gives NO_POSITION and the callback is skipped.
                    val pos = holder.bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) click(pos, rows[pos])
                }
            }
        )
        // Both flags are set on every bind because holders are recycled, so state from an earlier
        // bind must be overwritten.
        holder.itemView.isClickable = onClickAt != null
        holder.itemView.isLongClickable = false
        holder.itemView.isFocusable = onClickAt != null
    }

    override fun getItemCount(): Int = rows.size

    /**
     * notifyDataSetChanged rebinds all visible rows without per-item animations, whatever the size
     * of the change.
     */
    fun update(newRows: List<String>) {
        rows.clear()
        rows.addAll(newRows)
        notifyDataSetChanged()
    }
}
