package com.talnotec.quotes.ui.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R

/**
 * The member center's plan cards: label, price, description and a pay button that calls
 * [onPayClick] with the plan; [setActionsEnabled] turns every pay button off while an order runs.
 */
class MemberPlanAdapter(
    private val onPayClick: (MembershipPlan) -> Unit
) : RecyclerView.Adapter<MemberPlanAdapter.VH>() {

    private val plans = mutableListOf<MembershipPlan>()
    /**
     * One flag covers every card; it is not stored per plan.
     */
    private var actionsEnabled = true

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.plan_label)
        val amount: TextView = itemView.findViewById(R.id.plan_amount)
        val description: TextView = itemView.findViewById(R.id.plan_description)
        val payButton: MaterialButton = itemView.findViewById(R.id.plan_pay_btn)
    }

    fun submit(list: List<MembershipPlan>) {
        plans.clear()
        plans.addAll(list)
        notifyDataSetChanged()
    }

    fun setActionsEnabled(enabled: Boolean) {
        actionsEnabled = enabled
        // This rebinds everything so that visible buttons pick up the flag at once.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_member_plan, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val plan = plans[position]
        holder.label.text = plan.label
        // The prefix is added once: "68" becomes "¥68", and "¥68" stays as it is.
        holder.amount.text = if (plan.amount.startsWith("¥")) plan.amount else "¥${plan.amount}"
        holder.description.text = plan.description
        // A blank description is hidden, so the card leaves no empty line.
        holder.description.visibility = if (plan.description.isBlank()) View.GONE else View.VISIBLE
        holder.payButton.isEnabled = actionsEnabled
        // This reads the amount text set above, so it always carries the ¥ form.
        holder.payButton.contentDescription = "${plan.label}，${holder.amount.text}，立即开通"
        holder.payButton.setOnClickListener {
            // The position is read at click time, as the bound one goes stale after updates.
            val pos = holder.bindingAdapterPosition
            // NO_POSITION means the row is being removed or is not yet laid out, so the click is
            // dropped.
            if (pos != RecyclerView.NO_POSITION) onPayClick(plans[pos])
        }
    }

    override fun getItemCount(): Int = plans.size
}
