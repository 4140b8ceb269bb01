package com.belsaro.fragments.PDSSplitBanks

import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.BankListItem

/**
 * The split screen's rules. Items are found by their own position field; a value that is not a
 * number (blank, "remainder") counts as 0.
 */
object BankAllocationUtils {

    /** The sum of the values of all non-primary items except the one at [position]. */
    fun sumAmountsExcept(position: Int, list: List<BankListItem>): Float =
        list.filter { !it.isPrimary && it.position != position }.sumOf { valueOf(it).toDouble() }.toFloat()

    /** The sum of the values of the items whose position is smaller than [position]. */
    fun sumAmountsBefore(position: Int, list: List<BankListItem>): Float =
        list.filter { it.position < position }.sumOf { valueOf(it).toDouble() }.toFloat()

    /**
     * Whether the bank at [position] may be made the primary one (its options button is shown):
     * it exists, is not the new bank (position 0), is not primary already, and, in percent mode,
     * the other non-primary banks leave it something of 100% (their sum is below 100). In amount
     * mode the primary takes whatever the amounts leave, so any other bank may become primary.
     */
    fun canSelectBank(position: Int, list: List<BankListItem>, isAmountSelected: Boolean): Boolean {
        val item = list.find { it.position == position } ?: return false
        if (position == 0 || item.isPrimary) return false
        return isAmountSelected || sumAmountsExcept(position, list) < 100f
    }

    private fun valueOf(item: BankListItem): Float = item.value.toFloatOrNull() ?: 0f
}
