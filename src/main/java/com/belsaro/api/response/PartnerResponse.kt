/*
 * Gson models of the search and link item replies, filled through Api's snake_case Gson, so
 * logoUrl is read from logo_url. The nested classes describe one link item: its platform, login
 * fields, consent switch and feature flags. Api.getLinkItemsList builds a new PartnerResponse from
 * a reply, dropping a prefix of partners and keeping nextCursor.
 */
package com.belsaro.api.response

/** A page of link items (employers, gig platforms, payroll platforms) from the search endpoint. */
class PartnerResponse(
    val partners: List<PartnerDetails>?,
    val nextCursor: String?,
) {
    class PartnerDetails(
        val id: String,
        val name: String,
        val kind: String?,
        val tag: String?,
        val slug: String?,
        val logoUrl: String?,
        val platform: Platform?,
        val isSinglePlatform: Boolean,
        val isSelectable: Boolean,
        val disabled: Boolean,
        val disabledTitle: String?,
        val disabledText: String?,
        val loginType: String?,
        val loginHelpUrl: String?,
        val fields: Map<String, AuthFieldSpec>?,
        val distribution: Distribution?,
        val features: Features?,
    ) {
        class Platform(val id: String?, val name: String, val logoUrl: String?)

        /**
         * options is keyed by option key. FieldSelectionListener turns a spinner position into the
         * key at that index in this map's iteration order.
         */
        class AuthFieldSpec(
            val type: String?,
            val label: String?,
            val options: Map<String, SelectOption>?,
            val conditions: Map<String, List<String>>?,
        )

        class SelectOption(val label: String, val imageId: String?)

        class Distribution(val consent: Consent?) {
            class Consent(val enabled: Boolean)
        }

        class Features(val payDistributionUpdate: Feature?) {
            class Feature(val supported: Boolean)
        }
    }
}
