/*
 * Builds the country picker's list once, when the model is created, from every region
 * libphonenumber supports. It also holds the chosen country and a load-error event.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.adapters.CountryListAdapter
import com.belsaro.helpers.Event
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/** The country picker's list and the chosen country of the phone field. */
class CountryViewModel : ViewModel() {
    val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
    val selectedCountry = MutableLiveData<CountryListAdapter.Country>()
    val loadError = MutableLiveData<Event<Boolean>>()
    /**
     * Each region code becomes a country with its name in the default locale and its calling code,
     * sorted by name, e.g. FR gives 33.
     */
    val countries: List<CountryListAdapter.Country> = phoneUtil.supportedRegions
        .map { CountryListAdapter.Country(Locale("", it).displayCountry, it, phoneUtil.getCountryCodeForRegion(it)) }
        .sortedBy { it.name }
}
