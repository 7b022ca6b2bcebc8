package com.talnotec.quotes.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow

/**
 * A two-line list of [ListRow]s (title, and subtitle when not blank). [onClick] gets the row,
 * [onItemClick] and [onItemLongClick] its position and the row; [isClickable] limits which rows
 * take clicks. Like AccessibleLineAdapter it holds the caller's list and replaces it in [update].
 */
class SimpleRowAdapter(
    private val rows: MutableList<ListRow>,
    private val onClick: ((ListRow) -> Unit)? = null,
    private val onItemClick: ((Int, ListRow) -> Unit)? = null,
    private val onItemLongClick: ((Int, ListRow) -> Unit)? = null,
    private val isClickable: ((ListRow) -> Boolean)? = null
) : RecyclerView.Adapter<SimpleRowAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_simple_row, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        holder.subtitle.text = row.subtitle
        holder.subtitle.visibility = if (row.subtitle.isBlank()) View.GONE else View.VISIBLE
        // Blank parts are left out, so a row without a subtitle is read as its title alone.
        holder.itemView.contentDescription = listOf(row.title, row.subtitle).filter { it.isNotBlank() }.joinToString(" ")
        // A null isClickable lets every row take clicks. Without a click callback no row does.
        val clickable = (onClick != null || onItemClick != null) && isClickable?.invoke(row) != false
        // The listener is set to null on unclickable rows, so a recycled holder never keeps the
        // click of its previous row.
        holder.itemView.setOnClickListener(if (!clickable) null else View.OnClickListener {
            // The position is read at click time, as the bound one goes stale after updates.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                onClick?.invoke(rows[pos])
                onItemClick?.invoke(pos, rows[pos])
            }
        })
        holder.itemView.setOnLongClickListener(onItemLongClick?.let { longClick ->
            View.OnLongClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) longClick(pos, rows[pos])
                // The long click counts as handled only when the holder still has a position.
                pos != RecyclerView.NO_POSITION
            }
        })
        holder.itemView.isClickable = clickable
        holder.itemView.isLongClickable = onItemLongClick != null
        // Rows with neither action are not focusable, so they are not focus stops.
        holder.itemView.isFocusable = clickable || onItemLongClick != null
    }

    override fun getItemCount(): Int = rows.size

    fun update(newRows: List<ListRow>) {
        // The caller's list is changed in place.
        rows.clear()
        rows.addAll(newRows)
        notifyDataSetChanged()
    }
}
