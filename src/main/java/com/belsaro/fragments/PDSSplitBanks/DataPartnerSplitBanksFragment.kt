/*
 * Builds editable bank shares from PdsViewModel.current, capped at maxAllocations, and keeps them
 * in bankValueList, whose items are looked up by their position field. fillValues derives each
 * row's text from its allocation in the current mode, and updatePrimaryValue derives the primary's
 * percent from the others. Typing goes through onValueChanged and refreshRows without rebinding,
 * while mode switches and primary changes rebuild the adapter through showList. save writes
 * PdsViewModel.split only when no non-primary row is unfilled.
 */
package com.belsaro.fragments.PDSSplitBanks

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.BankDivisionAdapter
import com.belsaro.api.models.BankAllocation
import com.belsaro.fragments.PdsViewModel
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import java.math.BigDecimal

/**
 * Splits the pay between the banks kept within the limit, by amount or by percent. One bank is
 * primary and takes the rest (in percent mode, 100 less the others); Save hands the shares to the
 * pay distribution screen through PdsViewModel, back discards them.
 */
class DataPartnerSplitBanksFragment : Fragment() {

    /**
     * One bank's row. value is the share typed for it ("remainder" for the primary); position is
     * its row; isUnfilled marks a row still waiting for a share; primaryValue is the primary's
     * percent.
     */
    class BankListItem(
        val allocation: BankAllocation,
        var value: String,
        var isPrimary: Boolean,
        var isUnfilled: Boolean?,
        val position: Int,
        var primaryValue: Float?,
    )

    private lateinit var appModel: AppModel
    private lateinit var accountModel: AccountViewModel
    private lateinit var pdsModel: PdsViewModel
    /**
     * Assigned only after fillValues has run in onActivityCreated; showList and refreshRows read
     * it, so they must not be reached before the list view is looked up.
     */
    private lateinit var recyclerView: RecyclerView

    private var allocations: List<BankAllocation> = emptyList()
    /**
     * The screen's working state. Every callback finds an item by its position field rather than
     * by list index.
     */
    private var bankValueList: List<BankListItem> = emptyList()
    /**
     * true means amount mode and false means percent mode; the value starts from
     * pdsModel.amountValues.
     */
    private var isAmountSelected = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_data_partner_split_banks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)
        accountModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AccountViewModel::class.java)
        // Activity scope makes this the same PdsViewModel instance the pay distribution screen
        // filled and will read back.
        pdsModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(PdsViewModel::class.java)
        // Makes the activity's back pop just this screen.
        accountModel.isPending = true

        // Rows past maxAllocations are left out. The pay distribution screen keeps their own
        // values because the split it applies has no entry for them.
        allocations = pdsModel.current.take(pdsModel.maxAllocations)
        isAmountSelected = pdsModel.amountValues
        // The primary is the (last) allocation with neither amount nor percent, else the last one.
        val primary = allocations.indexOfLast { it.amount == null && it.percent == null }
            .let { if (it < 0) allocations.lastIndex else it }
        // Each row's allocation carries the pre-split values from pdsModel.original at the same
        // index. The "0" and null given here are placeholders that fillValues overwrites.
        bankValueList = allocations.mapIndexed { index, allocation ->
            val original = pdsModel.original.getOrNull(index) ?: allocation
            BankListItem(
                BankAllocation(
                    allocation.bank, allocation.amount, allocation.percent,
                    previousAmount = original.amount?.value,
                    previousPercent = original.percent?.value
                        ?: if (original.amount == null) "remainder" else null
                ),
                "0", index == primary, null, index, null
            )
        }
        // Must run before showList so the first adapter gets computed values and the primary's
        // percent.
        fillValues()

        recyclerView = requireView().findViewById(R.id.splitBankList)
        recyclerView.layoutManager = LinearLayoutManager(context)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            // Nothing is written to pdsModel, so the pay distribution screen keeps any split saved
            // earlier.
            accountModel.isPending = false
            view?.findNavController()?.popBackStack()
        }
        requireView().findViewById<Button>(R.id.splitAmountButton).setOnClickListener { selectMode(true) }
        requireView().findViewById<Button>(R.id.splitPercentButton).setOnClickListener { selectMode(false) }
        val save = requireView().findViewById<Button>(R.id.splitSaveButton)
        save.background?.mutate()?.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        save.setTextColor(appModel.colorThemes.primaryButtonTextColor)
        save.setOnClickListener { save() }

        showList()
    }

    /**
     * Each non-primary row takes its allocation's share in the current mode, a percent capped at
     * what the rows before it leave of 100; a row without one is unfilled.
     */
    private fun fillValues() {
        for (item in bankValueList) {
            item.primaryValue = null
            if (item.isPrimary) {
                item.value = "remainder"
                item.isUnfilled = null
                continue
            }
            // A share that is missing or is not a number gives null, so the row is marked unfilled
            // and shown as 0.
            val share = (if (isAmountSelected) item.allocation.amount else item.allocation.percent)
                ?.value?.toFloatOrNull()
            item.isUnfilled = share == null
            var value = share ?: 0f
            if (!isAmountSelected) {
                // With percents 60, 50 and then the primary, the first row keeps 60 (cap 100), the
                // second is cut to 40 (cap 100 − 60), and the primary counts as 0.
                value = value.coerceIn(0f, 100f - BankAllocationUtils.sumAmountsBefore(item.position, bankValueList))
            }
            // The Float text is normalised, e.g. 60.0 becomes "60".
            item.value = plain(value.toString())
        }
        updatePrimaryValue()
    }

    private fun updatePrimaryValue() {
        // When the allocation list is empty, the primary index is −1, so no row is primary and
        // nothing is computed.
        val primary = bankValueList.find { it.isPrimary } ?: return
        // Other rows at 30 and 25 give the primary 45. Typed values are not capped, so others
        // summing to 120 give 0 rather than −20.
        primary.primaryValue = if (isAmountSelected) null else
            (100f - BankAllocationUtils.sumAmountsExcept(primary.position, bankValueList)).coerceAtLeast(0f)
    }

    /** A new adapter for the current mode and primary. */
    private fun showList() {
        styleToggle(requireView().findViewById(R.id.splitAmountButton), isAmountSelected)
        styleToggle(requireView().findViewById(R.id.splitPercentButton), !isAmountSelected)
        recyclerView.adapter = BankDivisionAdapter(
            bankValueList, ::onValueChanged, isAmountSelected, ::onOptionsClick,
            pdsModel.maxAllocations, ::setFocusListener
        )
    }

    private fun styleToggle(button: Button, selected: Boolean) {
        button.isSelected = selected
        if (selected) {
            // mutate() keeps the tint from reaching other views that share the same drawable
            // state.
            button.background?.mutate()?.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
            button.setTextColor(appModel.colorThemes.primaryButtonTextColor)
        } else {
            button.background?.mutate()?.clearColorFilter()
            button.setTextColor(resources.getColor(R.color.arg_colorBlack))
        }
    }

    private fun selectMode(amount: Boolean) {
        // Repeating the current mode does nothing, so values typed in it are kept.
        if (amount == isAmountSelected) return
        isAmountSelected = amount
        // Values are re-read from each allocation's share in the new mode, so text typed before
        // the switch is replaced.
        fillValues()
        showList()
    }

    private fun onValueChanged(value: String, position: Int) {
        val item = bankValueList.find { it.position == position } ?: return
        // The primary's "remainder" is derived and never set from input.
        if (item.isPrimary) return
        item.value = value
        item.isUnfilled = false
        updatePrimaryValue()
        // Updates the visible rows in place rather than rebinding them.
        refreshRows()
    }

    /**
     * Shows the primary's new percent and which banks may become primary without binding the rows
     * again (a bind would set their text while the user types).
     */
    private fun refreshRows() {
        for (item in bankValueList) {
            // Assumes an adapter position equals item.position. Rows with no bound holder, such as
            // those off screen, are skipped.
            val holder = recyclerView.findViewHolderForAdapterPosition(item.position)
                as? BankDivisionAdapter.BankDivisionViewHolder ?: continue
            if (item.isPrimary) {
                item.primaryValue?.let {
                    holder.primaryTagPercentText.visibility = View.VISIBLE
                    holder.primaryTagPercentText.text =
                        BankDivisionAdapter.BankDivisionViewHolder.formatPercent(it.toString()) + "%"
                }
            } else if (item.position != 0 && item.allocation.bank.isManual != true && item.allocation.showOptions != true) {
                // INVISIBLE rather than GONE keeps the row's layout from shifting while the user
                // types.
                holder.optionsButton.visibility =
                    if (BankAllocationUtils.canSelectBank(item.position, bankValueList, isAmountSelected)) View.VISIBLE
                    else View.INVISIBLE
            }
        }
    }

    /** Makes the bank at position the primary one; the former primary waits for a share. */
    private fun onOptionsClick(position: Int) {
        val item = bankValueList.find { it.position == position } ?: return
        if (item.isPrimary) return
        bankValueList.find { it.isPrimary }?.let {
            it.isPrimary = false
            // The demoted row must get a share typed for it before save accepts the split.
            it.value = "0"
            it.isUnfilled = true
            it.primaryValue = null
        }
        item.isPrimary = true
        item.value = "remainder"
        item.isUnfilled = null
        updatePrimaryValue()
        // Two rows change kind, so the whole adapter is rebuilt rather than refreshed in place.
        showList()
    }

    private fun setFocusListener(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val input = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                input.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    /** Unfilled rows keep the screen open (they are highlighted); else the shares go back. */
    private fun save() {
        // The primary's isUnfilled is null, so it never blocks saving.
        if (bankValueList.any { !it.isPrimary && it.isUnfilled == true }) {
            showList()
            return
        }
        // Sorting by position makes index i of the split match row i, which is how the pay
        // distribution screen applies it.
        pdsModel.split = bankValueList.sortedBy { it.position }.map { item ->
            val value = if (item.isPrimary) null else BankAllocation.Value(plain(item.value))
            BankAllocation(
                item.allocation.bank,
                if (isAmountSelected) value else null,
                if (isAmountSelected) null else value
            )
        }
        // This overrides the pay distribution screen's guess of the mode, which it otherwise takes
        // from the first row's amount.
        pdsModel.splitAmountValues = isAmountSelected
        accountModel.isPending = false
        view?.findNavController()?.popBackStack()
    }

    /**
     * The BigDecimal route avoids exponent text: "100.0" strips to 1E+2, and toPlainString turns
     * that back into "100".
     */
    companion object {
        /** "12.50" -> "12.5", "40.0" -> "40", "" or "." -> "0". */
        internal fun plain(value: String): String =
            value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()
                ?: value.toFloatOrNull()?.let { BigDecimal(it.toString()).stripTrailingZeros().toPlainString() }
                ?: "0"
    }
}
