/*
 * Binds each bank allocation row of a split screen: bank name, a "Previously" line, an editable
 * share shown as "$N" or "N%", a primary tag and an options button. onBindViewHolder looks up the
 * item whose position field matches the adapter position and fills the views. It then attaches a
 * new SplitInputWatcher to the row's field, first removing the one kept from the previous bind.
 * While the user types, the watcher rewrites the text into its formatted form and clamps
 * percentages to what the other banks leave of 100. It then reports the bare number with the row
 * position through onValueChangedCallback. The items in bankValueList are shared with the caller,
 * and the watcher changes their isUnfilled flag.
 */
package com.belsaro.adapters

import android.graphics.PorterDuff
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.fragments.PDSSplitBanks.BankAllocationUtils
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment
import java.util.Locale

class BankDivisionAdapter(
    private val bankValueList: List<DataPartnerSplitBanksFragment.BankListItem>,
    private val onValueChangedCallback: (String, Int) -> Unit,
    private val isAmountSelected: Boolean,
    private val onOptionsClick: (Int) -> Unit,
    private val allocationLimit: Int,
    private val setFocusListener: (View) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Captures the row position at bind time, so a click reports the position the row had when it
     * was last bound.
     */
    class OptionsClickListener(private val onOptionsClick: (Int) -> Unit, private val position: Int) : View.OnClickListener {
        override fun onClick(view: View?) {
            onOptionsClick(position)
        }
    }

    class BankDivisionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById<TextView>(R.id.bankTitle)
        val secondLineText: TextView = itemView.findViewById<TextView>(R.id.bankSecondLine)
        val primaryTagText: TextView = itemView.findViewById<TextView>(R.id.primaryTag)
        val primaryTagPercentText: TextView = itemView.findViewById<TextView>(R.id.primaryTagPercent)
        val splitInput: EditText = itemView.findViewById<EditText>(R.id.textInput)
        val optionsButton: AppCompatImageButton = itemView.findViewById<AppCompatImageButton>(R.id.optionsButton)
        /**
         * The watcher attached during the latest bind. The next bind uses it to detach that
         * watcher before setting text and attaching its own; otherwise a recycled row would report
         * edits for two positions.
         */
        var inputWatcher: TextWatcher? = null

        companion object {
            /**
             * Trims a numeric string for display: a trailing ".0" is dropped, and more than two
             * decimals are rounded to two, with a resulting ".00" removed. For example "25.0"
             * gives "25", "33.3333" gives "33.33", "12.999" rounds to "13.00" and then "13", and
             * "12.5" is returned as is.
             */
            fun formatPercent(allocationSplit: String): String {
                var split = allocationSplit
                if (split.endsWith(".0"))
                    split = split.replace(".0", "")

                val decimal = split.substringAfter(".", "")
                if (decimal.length > 2) {
                    split = String.format(Locale.US, "%.2f", split.toFloat()).replace(".00", "")
                }
                return split
            }

            /**
             * Builds the caption text. The marker "remainder" reads as "Primary"; any other value
             * is trimmed by formatPercent and given a "$" prefix in amount mode or a "%" suffix
             * otherwise, so "40.0" in percent mode gives "Previously: 40%".
             */
            fun formatPrevious(isAmount: Boolean, previousValue: String): String {
                val valString = if (previousValue == "remainder") "Primary" else {
                    val formatted = formatPercent(previousValue)
                    if (isAmount) "$$formatted" else "$formatted%"
                }
                return "Previously: $valString";
            }

            /**
             * Passed to SplitInputWatcher, where it decides whether the percentage cap counts all
             * other rows or only earlier ones.
             */
            fun hasPrimaryItem(bankValueList: List<DataPartnerSplitBanksFragment.BankListItem>): Boolean {
                return bankValueList.any { it.isPrimary }
            }
        }

        /**
         * Tints the input background only when isUnfilled is true. A null or false value clears
         * the tint, which a recycled row may still carry from another item.
         */
        fun applyUnfilledHighlight(bankItem: DataPartnerSplitBanksFragment.BankListItem) {
            if (bankItem.isUnfilled == true) {
                splitInput.background.setColorFilter(
                    itemView.context.resources.getColor(R.color.arg_colorOminous10),
                    PorterDuff.Mode.SRC_ATOP
                )
            } else {
                splitInput.background.clearColorFilter()
            }
        }

        /**
         * Each instance is tied to one row's position and item. It is where typed text is
         * reformatted and values are reported.
         */
        class SplitInputWatcher(
            private val holder: BankDivisionViewHolder,
            private val onValueChangedCallback: (String, Int) -> Unit,
            private val amountSelected: Boolean,
            private val position: Int,
            private val isPrimarySelected: (bankValueList: List<DataPartnerSplitBanksFragment.BankListItem>) -> Boolean,
            private val bankValueList: List<DataPartnerSplitBanksFragment.BankListItem>,
            private val bankItem: DataPartnerSplitBanksFragment.BankListItem
        ) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            /**
             * Writes formatted percent text and puts the cursor just before the "%", so further
             * digits land in the number. For "0%" it selects everything instead, so the first
             * digit typed replaces the zero.
             */
            class PercentInputReference (private val holder: BankDivisionViewHolder) : (String) -> Unit {
                override fun invoke(percentInput: String) {
                    holder.splitInput.setText(percentInput)

                    if (holder.splitInput.text.length > 0) {
                        Selection.setSelection(holder.splitInput.text, holder.splitInput.text.length - 1);
                    }
                    if (holder.splitInput.text.toString() == "0%") {
                        Selection.selectAll(holder.splitInput.text);
                    }
                }
            }

            /**
             * The watcher stays attached, so every setText below runs afterTextChanged again on
             * the new text. That text is already in final form, so the second pass reports the
             * value without rewriting, and one keystroke can reach onValueChangedCallback from
             * both passes.
             */
            override fun afterTextChanged(s: Editable?) {
                val input = getTextInput(holder)
                val percentInputReference = PercentInputReference(holder)

                var inputString = s.toString()
                // Amount mode keeps a leading "$". Empty text becomes "$0", fully selected so the
                // next digit replaces it. A typed "7" without the sign becomes "$7", with the
                // cursor moved to the end.
                if (amountSelected) {
                    if (!inputString.startsWith("$")) {
                        if (input.text.isNullOrBlank()) {
                            onValueChangedCallback("0", position)
                            input.setText("$0")
                            input.selectAll()
                        } else {
                            val wholeNumber = inputString
                            input.setText("$$wholeNumber")
                            Selection.setSelection(input.text, input.text.length)
                            onValueChangedCallback(wholeNumber, position)
                        }
                    } else {
                        // The value is reported without "$". If only the sign is left, an empty
                        // string is reported first, and the re-entered pass for "$0" then reports
                        // "0".
                        onValueChangedCallback(inputString.replace("$", ""), position)
                        if (inputString.length == 1) {
                            input.setText("$0")
                            input.selectAll()
                        }
                    }
                } else {
                    // Percent mode works on the bare number: the "%" is stripped here and added
                    // back before the text is compared.
                    if (inputString.endsWith("%")) {
                        inputString = inputString.replace("%", "")
                    }
                    // With a primary row in the list, the cap subtracts every other row's share;
                    // without one, only rows before this position are subtracted.
                    val shouldReduce = isPrimarySelected(bankValueList)
                    // Turn empty or partial input into a parseable number
                    inputString = when (inputString) {
                            "" -> "0"
                            "." -> "0."
                            "00" -> "0"
                            else -> inputString
                    }

                    // The value may not exceed what the other banks leave of 100%
                    val percentUsed = if (shouldReduce) BankAllocationUtils.sumAmountsExcept(position, bankValueList) else BankAllocationUtils.sumAmountsBefore(position, bankValueList)
                    // Worked example: if the counted rows sum to 60, maxValue is 40.0 and maxInput
                    // is "40", so typing "55" is replaced by "40".
                    val maxValue = 100f - percentUsed
                    val maxInput = maxValue.toString().let { if (it.endsWith(".0")) it.replace(".0", "") else it }
                    if (inputString.toFloat() > maxValue) {
                        inputString = maxInput
                    }

                    // More than two decimals are rounded, e.g. "33.333" becomes "33.33", with
                    // Locale.US keeping the dot as separator. A whole result such as "7.00" loses
                    // its ".00".
                    val decimal = inputString.substringAfter(".", "")
                    if (decimal.length > 2) {
                        inputString = String.format(Locale.US, "%.2f", inputString.toFloat()).replace(".00", "")
                    }
                    val percentString = "$inputString%"
                    // Only text that differs from what is shown gets rewritten, so clearing a
                    // field turns "" into "0%", and the re-entered pass for "0%" matches and
                    // leaves the text alone.
                    if (percentString != s.toString()) {
                        percentInputReference(percentString)
                    }
                    onValueChangedCallback(inputString, position)
                }
                // Any edit clears the shared item's unfilled mark and removes the highlight at
                // once, without waiting for a rebind.
                bankItem.isUnfilled = false
                refreshInput(holder, bankItem)
            }

            companion object {
                fun getTextInput (holder: BankDivisionViewHolder): EditText {
                    return holder.splitInput
                }
                fun refreshInput (holder: BankDivisionViewHolder, bankItem: DataPartnerSplitBanksFragment.BankListItem) {
                    holder.applyUnfilledHighlight(bankItem)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.arg_bank_division_input, parent, false)
        return BankDivisionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return bankValueList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as BankDivisionViewHolder
        // Rows are matched by each item's position field rather than by list index. If no item
        // carries this position, the holder keeps whatever it showed before.
        val bankItem = bankValueList.find { it.position == position }
        if (bankItem != null) {
            viewHolder.titleText.text = bankItem.allocation.bank.name
            viewHolder.secondLineText.visibility = View.VISIBLE
            viewHolder.secondLineText.setTextColor(viewHolder.itemView.resources.getColor(R.color.arg_colorGrey60))

            // A non-blank previousAmount selects the amount style; otherwise previousPercent is
            // used, and a missing one shows "Previously: 0%". Manual rows and the first row
            // overwrite this text below.
            if (!bankItem.allocation.previousAmount.isNullOrBlank()) {
                viewHolder.secondLineText.text = BankDivisionViewHolder.formatPrevious(true, bankItem.allocation.previousAmount!!)
            } else {
                viewHolder.secondLineText.text = BankDivisionViewHolder.formatPrevious(false, bankItem.allocation.previousPercent ?: "0")
            }

            // Stored values lose ".00" and the "remainder" marker displays as 0, e.g. "150.00"
            // shows as "$150" in amount mode or "150%" in percent mode.
            val amount = bankItem.value.replace(".00", "").let { if (it == "remainder") "0" else it }
            val displayValue = if (isAmountSelected) "$$amount" else "$amount%"

            // Unfilled rows show an empty field rather than "$0" or "0%". This text is set before
            // this bind's watcher is added, and after the previous bind's one is removed.
            viewHolder.splitInput.removeTextChangedListener(viewHolder.inputWatcher)
            viewHolder.splitInput.setText(if (bankItem.isUnfilled == true) "" else displayValue)


            // Primary rows hide the input and show the tag instead; only editable rows are handed
            // to setFocusListener.
            if (bankItem.isPrimary) {
                viewHolder.splitInput.visibility = View.GONE
                viewHolder.primaryTagText.visibility = View.VISIBLE
            } else {
                viewHolder.splitInput.visibility = View.VISIBLE
                viewHolder.primaryTagText.visibility = View.GONE
                setFocusListener(viewHolder.splitInput)
            }

            val allocation = bankItem.allocation
            // Equals the adapter position, since the item was found by it.
            val position = bankItem.position
            viewHolder.optionsButton.setOnClickListener(OptionsClickListener(onOptionsClick, position))
            // Manual banks always show options. Other rows after the first show them when
            // canSelectBank allows it or showOptions is true, and the first row is labelled "New"
            // with no options. INVISIBLE, unlike GONE, keeps the button's layout space.
            if (allocation.bank.isManual == true) {
                viewHolder.optionsButton.visibility = View.VISIBLE
                viewHolder.secondLineText.text = "Added manually"
            } else if (position != 0) {
                var shouldShowOptions = BankAllocationUtils.canSelectBank(position, bankValueList, isAmountSelected)
                if (allocation.showOptions == true) shouldShowOptions = true;
                viewHolder.optionsButton.visibility = if (shouldShowOptions) View.VISIBLE else View.INVISIBLE
            } else {
                viewHolder.secondLineText.setTextColor(viewHolder.itemView.resources.getColor(R.color.arg_colorYellow))
                viewHolder.secondLineText.text = "New"
                viewHolder.optionsButton.visibility = View.INVISIBLE
                viewHolder.secondLineText.visibility = View.VISIBLE
            }
            // Created after the text above is set, so binding does not trigger it. It captures
            // this item and the shared list, and calls hasPrimaryItem on each edit.
            viewHolder.inputWatcher = BankDivisionViewHolder.SplitInputWatcher(
                    viewHolder,
                    onValueChangedCallback,
                    isAmountSelected,
                    position,
                    BankDivisionViewHolder::hasPrimaryItem,
                    bankValueList,
                    bankItem,
                )
            viewHolder.splitInput.addTextChangedListener(viewHolder.inputWatcher)
            // The percentage beside the primary tag appears only in percent mode and when
            // primaryValue is set. It is trimmed by formatPercent, so a value whose text is "40.0"
            // shows "40%".
            if (bankItem.isPrimary && !isAmountSelected && bankItem.primaryValue != null) {
                viewHolder.primaryTagPercentText.visibility = View.VISIBLE
                viewHolder.primaryTagPercentText.text = BankDivisionViewHolder.formatPercent((bankItem.primaryValue).toString()) + "%"
            } else {
                viewHolder.primaryTagPercentText.visibility = View.GONE
            }

            // Applied last so a recycled holder drops a tint left by another item.
            viewHolder.applyUnfilledHighlight(bankItem)
        }
    }
}
