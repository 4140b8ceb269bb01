package com.belsaro.helpers

import com.belsaro.api.response.PartnerResponse

/** Decides whether an auth form field is active, from its conditions on the other fields' values. */
object SmartStringInput {

    /**
     * A field without conditions is always active; with conditions it is active when any of them
     * allows the current value of the field it refers to.
     */
    fun isFieldActive(
        field: Pair<String, PartnerResponse.PartnerDetails.AuthFieldSpec>,
        values: Map<String, String>
    ): Boolean =
        field.second.conditions?.any { (key, allowed) -> allowed.contains(values[key]) } ?: true
}
