package com.belsaro.viewmodel

import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.PartnerResponse.PartnerDetails
import com.belsaro.api.response.SyncStatus

/** The chosen link item with the state of the user's account on it, if any. */
class PartnerConfig(
    val dataPartner: PartnerDetails,
    val status: ConnectionStatus?,
    val statusDetail: String?,
    val id: String?,
    val syncStatus: SyncStatus?,
    val note: String?,
)
