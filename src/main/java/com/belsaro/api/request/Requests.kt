package com.belsaro.api.request

/** Creates a user and its token for the plugin's client. */
class TokenRequest(val clientId: String?)

/** Credentials entered for a link item; creates or updates an account. */
class AccountRequest(
    val userId: String,
    val credentials: Map<String, String>,
    val itemId: String?,
    val permissions: List<String>,
    val payDistributionConfig: String?,
)

class MfaCodeRequest(val code: String?, val type: String)

class MfaRequest(val code: String?)

class PayDistributionRequest(val allocations: List<com.belsaro.api.models.BankAllocation>)

class PayDistributionUpdateRequest(val payDistributionConfig: String)
