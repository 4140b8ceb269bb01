package com.belsaro.api.models

/** A bank account entered on the add-bank screen. */
class ResultAccount(
    val accountName: String,
    val routingNumber: String,
    val accountNumber: String,
    val accountType: String,
    val isActive: Boolean = false,
)
