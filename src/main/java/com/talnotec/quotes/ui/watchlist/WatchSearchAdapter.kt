/*
 * Displays a list of stocks, each row showing a name and a code. A row tap is forwarded to onOpen
 * and an add-button tap to onAdd. The activity replaces the whole list through update, which
 * refills the same backing list and redraws every row.
 */
package com.talnotec.quotes.ui.watchlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.SearchStock

class WatchSearchAdapter(
    private val rows: MutableList<SearchStock>,
    private val onAdd: (SearchStock) -> Unit,
    private val onOpen: (SearchStock) -> Unit
) : RecyclerView.Adapter<WatchSearchAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_stock, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = rows[position]
        holder.title.text = item.name
        holder.subtitle.text = item.code
        holder.addBtn.contentDescription = "添加 ${item.name} 到自选"
        holder.itemView.contentDescription = "${item.name} ${item.code}，双击打开行情详情"
        // The listeners capture the bound item, so a recycled row reports the stock it currently
        // shows.
        holder.itemView.setOnClickListener { onOpen(item) }
        holder.addBtn.setOnClickListener { onAdd(item) }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Copies the given elements into the adapter's own list rather than keeping the caller's list,
     * so later changes to that list do not affect the rows. notifyDataSetChanged then redraws all
     * rows without animation.
     */
    fun update(items: List<SearchStock>) {
        rows.clear()
        rows.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Looks up the three child views once per holder so binding does not repeat findViewById.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.stock_title)
        val subtitle: TextView = itemView.findViewById(R.id.stock_subtitle)
        val addBtn: MaterialButton = itemView.findViewById(R.id.add_btn)
    }
}
