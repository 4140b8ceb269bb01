package com.belsaro.api.models

/**
 * One bank account's share of a pay distribution: a fixed amount, a percent, or (neither) the remainder.
 * previousAmount, previousPercent and showOptions only serve the split screen (the allocation's share
 * before the split, "remainder" for the primary, and a forced options button); they stay null, and so
 * out of the JSON, in what is sent and received.
 */
class BankAllocation(
    val bank: Bank,
    val amount: Value?,
    val percent: Value?,
    val previousAmount: String? = null,
    val previousPercent: String? = null,
    val showOptions: Boolean? = null,
) {
    class Bank(
        val name: String,
        val routingNumber: String?,
        val accountNumber: String?,
        val accountType: String?,
        val isManual: Boolean?,
    )

    class Value(val value: String?)
}
