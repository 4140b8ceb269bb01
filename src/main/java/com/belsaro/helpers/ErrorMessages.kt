package com.belsaro.helpers

import com.belsaro.api.response.AccountError
import com.belsaro.api.response.PartnerResponse

/** Builds the text shown for an error, filling the %company% and %partner% placeholders. */
object ErrorMessages {

    fun buildMessage(error: AccountError, company: String, partner: PartnerResponse.PartnerDetails?): String =
        replacePlaceholders(error.message ?: "", company, partner)

    fun replacePlaceholders(text: String, company: String, partner: PartnerResponse.PartnerDetails?): String =
        text.replace("%company%", company).replace("%partner%", partner?.name ?: "")
}
