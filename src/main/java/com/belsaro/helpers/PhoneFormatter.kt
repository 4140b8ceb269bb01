/*
 * Validates a number by mapping the calling code to a region, parsing against it, and counting a
 * parse error as invalid.
 */
package com.belsaro.helpers

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/** Checks phone numbers against a country calling code with libphonenumber. */
object PhoneFormatter {

    fun isValid(number: String, callingCode: Int): Boolean {
        val util = PhoneNumberUtil.getInstance()
        // For a code shared by several regions this is the main one, e.g. 1 gives US.
        val region = util.getRegionCodeForCountryCode(callingCode)
        return try {
            util.isValidNumber(util.parse(number, region))
        } catch (e: NumberParseException) {
            false
        }
    }
}
