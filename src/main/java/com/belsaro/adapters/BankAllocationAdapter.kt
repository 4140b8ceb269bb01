/*
 * Shows each bank allocation as a row with the bank name and either a dollar amount or a
 * percentage, picked once for the whole adapter by amountValues. onBindViewHolder first resets
 * colours and visibility, then writes the value text, and then applies two overrides in order:
 * rows at or past maxAllocationCount are marked removed, and later rows lose their value until
 * suggestions are calculated.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.api.models.BankAllocation

/**
 * maxAllocationCount is compared with the zero-based position, so a count of 2 leaves positions 0
 * and 1 untouched and marks every later row removed.
 */
internal class BankAllocationAdapter(
    private val bankAllocations: List<BankAllocation>,
    private val maxAllocationCount: Int,
    private val amountValues: Boolean,
    private val suggestedAllocationsCalculated: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal class BankAllocationViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.bankAllocationTitle)
        val amount: TextView = itemView.findViewById(R.id.bankAmount)
        val allocationLabel: TextView = itemView.findViewById(R.id.bankAllocationLabel)
        val labelBackground: View = itemView.findViewById(R.id.labelBackground)

        companion object {
            // Parses the string as a Float and rounds it to no decimal places, so "12.6" becomes
            // "13" and a null value becomes "0".
            fun formatWholeNumber(value: String?) : String {
                return String.format("%.0f", (value?.toFloat() ?: 0.0f))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.arg_allocation_list_item, parent, false)
        return BankAllocationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as BankAllocationViewHolder
        val bankItem = bankAllocations[position]

        // Handle first item
        if (position == 0) {
            // The label and its background are set on every bind, visible at position 0 and gone
            // elsewhere, so a recycled first-row view does not carry the label to another
            // position.
            viewHolder.allocationLabel.visibility = View.VISIBLE
            viewHolder.labelBackground.visibility = View.VISIBLE
            val allocationLabel = viewHolder.allocationLabel
            allocationLabel.text = viewHolder.itemView.resources.getText(R.string.arg_label_new)
        } else {
            viewHolder.allocationLabel.visibility = View.GONE
            viewHolder.labelBackground.visibility = View.GONE
        }

        // Null when the chosen field or its value is missing; that case is shown as "Primary"
        // below.
        val amountText = if (amountValues) {
            bankItem.amount?.value
        } else {
            bankItem.percent?.value
        }

        // Set title
        val title = viewHolder.title
        title.text = bankItem.bank.name
        // Recycled rows may be greyed or hidden from another position.
        title.setTextColor(viewHolder.itemView.resources.getColor(R.color.arg_colorBlack))
        viewHolder.amount.setTextColor(viewHolder.itemView.resources.getColor(R.color.arg_colorBlack))
        // An earlier bind may have hidden the amount under the suggested-allocations rule, so it
        // is shown again before the rules below decide.
        viewHolder.amount.visibility = View.VISIBLE

        if (amountValues) {
            // Set amount
            if (amountText == null) {
                // In amount mode "Primary" keeps the black colour set above, while percent mode
                // colours it purple.
                viewHolder.amount.text = "Primary"
            } else {
                viewHolder.amount.text = "$${BankAllocationViewHolder.formatWholeNumber(amountText)}"
            }
        } else {
            if (amountText == null) {
                viewHolder.amount.text = "Primary"
                viewHolder.amount.setTextColor(
                    viewHolder.itemView.resources.getColor(
                        R.color.arg_colorPurple
                    )
                )
            } else {
                viewHolder.amount.text = "${BankAllocationViewHolder.formatWholeNumber(amountText)}%"
                viewHolder.amount.setTextColor(
                    viewHolder.itemView.resources.getColor(
                        R.color.arg_colorBlack
                    )
                )
            }
        }

        // Runs after the value text is written, so it replaces the dollar, percent or "Primary"
        // text with the removed string and greys both texts.
        if (position >= maxAllocationCount) {
            viewHolder.amount
                .text = viewHolder.itemView
                .resources.getText(R.string.arg_pd_allocation_removed)
            viewHolder.title
                .setTextColor(viewHolder.itemView.resources.getColor(R.color.arg_colorGrey40))
            viewHolder.amount
                .setTextColor(viewHolder.itemView.resources.getColor(R.color.arg_colorGrey40))
        }

        // Handle suggest allocations
        if (!suggestedAllocationsCalculated && position > 0) {
            // Checked last, so it also hides the removed text on those rows; position 0 keeps its
            // value whatever this flag is.
            viewHolder.amount.visibility = View.GONE
            viewHolder.title
                .setTextColor(viewHolder.itemView.resources.getColor(R.color.arg_colorGrey40))
        }
    }

    override fun getItemCount(): Int {
        return bankAllocations.size
    }
}
