package com.belsaro.api.request

/** Properties sent with a tracked event; each caller fills the ones it knows. */
data class AnalyticsEvent(
    val accountId: String? = null,
    val sessionId: String? = null,
    val partnerId: String? = null,
    val partnerPn: String? = null,
    val partnerName: String? = null,
    val partnerSlug: String? = null,
    val dataPartner: String? = null,
    val dataPartnerTypeId: String? = null,
    val selectedOptionId: String? = null,
    val connectionStatus: String? = null,
    val syncStatus: String? = null,
    val errorMessage: String? = null,
    val err: String? = null,
    val well: String? = null,
    val option: String? = null,
    val origin: String? = null,
    val flow: String? = null,
    val source: String? = null,
    val sourcePage: String? = null,
    val viewName: String? = null,
    val searchQueryText: String? = null,
    val linkItemOpened: String? = null,
    val eventEditMode: Boolean? = null,
)
