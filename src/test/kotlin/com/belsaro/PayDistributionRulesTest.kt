/*
 * Checks the rules for splitting pay across banks. These cover BankAllocationUtils' sums and
 * canSelectBank over BankListItem rows, how BankDivisionAdapter clamps a typed share and routes it
 * to a row, and how BankAllocationAdapter labels each row. Rows are built by items, where each
 * string is the row's value and "remainder" marks the row that takes what is left. The adapters
 * are driven by creating and binding view holders by hand, with no RecyclerView.
 */
package com.belsaro

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import com.belsaro.adapters.BankAllocationAdapter
import com.belsaro.adapters.BankDivisionAdapter
import com.belsaro.adapters.BankDivisionAdapter.BankDivisionViewHolder
import com.belsaro.api.models.BankAllocation
import com.belsaro.fragments.PDSSplitBanks.BankAllocationUtils
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.BankListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Pay distribution rules: what each bank may take in a split, where a typed share goes, which rows are removed. */
@RunWith(RobolectricTestRunner::class)
class PayDistributionRulesTest {

    private fun items(vararg values: String) = values.mapIndexed { i, value ->
        val bank = BankAllocation.Bank("Bank $i", "011000015", "12345678", "checking", false)
        // The remainder flag is set from the value, and the row's position is its index.
        BankListItem(BankAllocation(bank, null, null), value, value == "remainder", false, i, null)
    }

    /** A row's parent, themed as the SDK's activity is. */
    private fun parent() =
        FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar))

    private fun holder(adapter: BankDivisionAdapter) = adapter.onCreateViewHolder(parent(), 0) as BankDivisionViewHolder

    @Test
    fun percentsAreCappedAtWhatTheOtherBanksLeave() {
        val list = items("30", "remainder", "50", "x")
        // Adds the numeric values of every row except row 0. Only row 2 gives a number, 50,
        // because "remainder" and "x" add nothing.
        assertEquals(50f, BankAllocationUtils.sumAmountsExcept(0, list))
        // Adds rows 0 and 1: 30, plus nothing for the remainder row, gives 30.
        assertEquals(30f, BankAllocationUtils.sumAmountsBefore(2, list))
        assertFalse(BankAllocationUtils.canSelectBank(0, list, true))
        // The remainder row can't be selected. In the 60/remainder/20/40 percent split the other
        // rows already take 100, so row 2 can't be selected, but with the flag set to true it can.
        assertFalse(BankAllocationUtils.canSelectBank(1, list, false))
        assertTrue(BankAllocationUtils.canSelectBank(2, list, false))
        assertFalse(BankAllocationUtils.canSelectBank(2, items("60", "remainder", "20", "40"), false))
        assertTrue(BankAllocationUtils.canSelectBank(2, items("60", "remainder", "20", "40"), true))

        // The callback writes each typed value into the row at its position, so list holds what
        // the adapter accepted. false gives percent formatting here, while the next test passes
        // true and gets dollar text.
        val adapter = BankDivisionAdapter(list, { v, p -> list[p].value = v }, false, {}, 4, {})
        val holder = holder(adapter)
        adapter.onBindViewHolder(holder, 0)
        // 80 is more than the other rows leave, 100 − 50 = 50, so the field is rewritten to 50%
        // and 50 is stored.
        holder.splitInput.setText("80")
        assertEquals("50%", holder.splitInput.text.toString())
        assertEquals("50", list[0].value)
    }

    @Test
    fun aRecycledRowWritesOnlyIntoItsOwnBank() {
        val list = items("10", "remainder", "20")
        val typed = mutableListOf<Pair<String, Int>>()
        val adapter = BankDivisionAdapter(list, { v, p -> typed += v to p }, true, {}, 3, {})
        val holder = holder(adapter)
        adapter.onBindViewHolder(holder, 0)
        // Rebinding the same holder to row 2 must move its input to row 2. No callback may report
        // position 0, not even during the rebind.
        adapter.onBindViewHolder(holder, 2)
        holder.splitInput.setText("35")
        // In amount mode the field shows a dollar sign.
        assertEquals("$35", holder.splitInput.text.toString())
        assertEquals(listOf(2), typed.map { it.second }.distinct())
        assertEquals("35", typed.last().first)
    }

    @Test
    fun rowsPastTheLimitAreShownRemoved() {
        val amounts = listOf("100", null, "250")
        // Only the banks are taken from items, named "Bank 0" to "Bank 2". The values passed there
        // are unused.
        val banks = items("", "", "").map { it.allocation.bank }
        val adapter = BankAllocationAdapter(banks.zip(amounts) { bank, a -> BankAllocation(bank, a?.let { BankAllocation.Value(it) }, null) }, 2, true, true)
        val shown = (0..2).map { position ->
            val holder = adapter.onCreateViewHolder(parent(), 0) as BankAllocationAdapter.BankAllocationViewHolder
            adapter.onBindViewHolder(holder, position)
            "${holder.title.text} ${holder.amount.text} ${holder.allocationLabel.visibility == View.VISIBLE}"
        }
        // Row 0 shows its amount and the allocation label. The row with no amount shows Primary,
        // and row 2, past the limit of 2, shows Removed in place of its $250.
        assertEquals(listOf("Bank 0 $100 true", "Bank 1 Primary false", "Bank 2 Removed false"), shown)
    }
}
