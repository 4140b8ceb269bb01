package com.belsaro.api.response

import com.google.gson.annotations.SerializedName

/** A linked account of the user, as the accounts endpoints return it. */
class Account(
    val id: String?,
    val userId: String?,
    val itemId: String?,
    val active: Boolean?,
    val note: String?,
    val statusIconsEnabled: Boolean?,
    val mfaType: String?,
    val mfaMessage: String?,
    val partner: AccountPartner?,
    val accountDetails: AccountDetails?,
)

/** The connection state of an account with its link item. */
class AccountPartner(
    val name: String?,
    val status: ConnectionStatus?,
    val statusDetail: String?,
    val errorCode: String?,
)

/** The sync state of a connected account. */
class AccountDetails(
    val syncStatus: SyncStatus?,
    val errorCode: String?,
    val well: String?,
    val clientConfig: ClientConfig?,
    val payDistribution: PayDistribution?,
)

/** The account's pay distribution at the employer: its allocations and how many it may hold. */
class PayDistribution(
    val allocations: List<com.belsaro.api.models.BankAllocation>?,
    val maxAllocations: Int?,
)

/** A pending user action (MFA requested during a sync). */
class ClientConfig(
    val type: String?,
    val userActionId: String,
    val content: Content?,
) {
    class Content(val message: String?)
}

class AccountList(val accounts: List<Account>?)

/** An error shown to the user: from the app config's error mapping, or set by the SDK. */
class AccountError(
    val message: String?,
    val type: String?,
    val code: String? = null,
    val nextStep: String? = null,
    val mfaResendLabel: String? = null,
)

enum class ConnectionStatus(val string: String) {
    @SerializedName("pending") PENDING("pending"),
    @SerializedName("authenticating") AUTHENTICATING("authenticating"),
    @SerializedName("submitting_mfa") SUBMITTING_MFA("submitting_mfa"),
    @SerializedName("awaiting_mfa") AWAITING_MFA("awaiting_mfa"),
    @SerializedName("connected") CONNECTED("connected"),
    @SerializedName("error") ERROR("error"),
}

enum class SyncStatus(val string: String) {
    @SerializedName("awaiting_connection") AWAITING_CONNECTION("awaiting_connection"),
    @SerializedName("scanning") SCANNING("scanning"),
    @SerializedName("updating") UPDATING("updating"),
    @SerializedName("user_action_required") USER_ACTION_REQUIRED("user_action_required"),
    @SerializedName("awaiting_confirmation") AWAITING_CONFIRMATION("awaiting_confirmation"),
    @SerializedName("success") SUCCESS("success"),
    @SerializedName("idle") IDLE("idle"),
    @SerializedName("update_scheduled") UPDATE_SCHEDULED("update_scheduled"),
    @SerializedName("error") ERROR("error"),
}
