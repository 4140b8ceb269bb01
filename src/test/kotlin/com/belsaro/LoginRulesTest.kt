/*
 * Checks two helpers without an activity. PhoneFormatter.isValid is tested against a country
 * calling code, and SmartStringInput.isFieldActive against the current values of other fields.
 */
package com.belsaro

import com.belsaro.api.response.PartnerResponse.PartnerDetails.AuthFieldSpec
import com.belsaro.helpers.PhoneFormatter
import com.belsaro.helpers.SmartStringInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** The login form's rules: phone numbers checked against the chosen country, fields shown by their conditions. */
class LoginRulesTest {

    @Test
    fun phoneIsCheckedAgainstTheCountryCallingCode() {
        assertEquals(true, PhoneFormatter.isValid("(415) 555-0123", 1))
        // The same kind of digits pass for one calling code and fail for another. Input that is
        // too short or empty fails.
        assertEquals(false, PhoneFormatter.isValid("4155550123", 44))
        assertEquals(true, PhoneFormatter.isValid("020 7946 0958", 44))
        assertEquals(false, PhoneFormatter.isValid("12", 1))
        assertEquals(false, PhoneFormatter.isValid("", 1))
    }

    @Test
    fun fieldIsActiveWithoutConditionsOrWhenAReferencedFieldHoldsAnAllowedValue() {
        // A spec with null conditions is active even with no values. A conditions map needs a
        // referenced field holding one of its listed values; a missing or different value makes
        // the field inactive.
        val plain = "password" to AuthFieldSpec("password", "Password", null, null)
        val byMethod = "employee_id" to AuthFieldSpec("number", "Employee ID", null, mapOf("login_method" to listOf("employee_id", "badge")))
        assertEquals(true, SmartStringInput.isFieldActive(plain, emptyMap()))
        assertEquals(false, SmartStringInput.isFieldActive(byMethod, emptyMap()))
        assertEquals(false, SmartStringInput.isFieldActive(byMethod, mapOf("login_method" to "email")))
        assertEquals(true, SmartStringInput.isFieldActive(byMethod, mapOf("login_method" to "badge")))
    }
}
