package com.belsaro.components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import com.belsaro.R
import com.belsaro.adapters.CountryListAdapter
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.ImageLoader
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.CountryViewModel

/** Phone number field: the chosen country's flag and calling code, then the number itself. */
class PhoneInput(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var accountModel: AccountViewModel? = null
    var countryModel: CountryViewModel? = null
    var activity: FragmentActivity? = null

    private val flag: AppCompatImageView
    private val code: AppCompatTextView
    private var valueChangedListener: ((String) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        inflate(context, R.layout.arg_phone_input, this)
        flag = findViewById(R.id.phoneFlag)
        code = findViewById(R.id.phoneCode)
        // Until a country is chosen the field shows the United States (+1, the layout's text).
        if (!isInEditMode) ImageLoader.load(FlagUrlProvider.urlFor("US"), flag, null, null)
    }

    /** Runs the listener when the flag or the calling code is tapped. */
    fun setOnFlagClickListener(listener: () -> Unit) {
        flag.setOnClickListener { listener() }
        code.setOnClickListener { listener() }
    }

    /** Shows the country's flag and its calling code, e.g. "+44". */
    fun setSelectedCountry(country: CountryListAdapter.Country) {
        code.text = "+${country.callingCode}"
        ImageLoader.load(FlagUrlProvider.urlFor(country.code), flag, null, null)
    }

    /** Sets the one listener that gets the entered number on each change. */
    fun setOnValueChangedListener(listener: (String) -> Unit) {
        valueChangedListener = listener
    }

    /**
     * Reports the number as typed, without the formatting a formatting watcher adds, after the
     * selected country's calling code: "(555) 123-4567" is reported as "+15551234567"; a number
     * typed with a leading "+" is reported as typed.
     */
    class PhoneTextWatcher(
        private val phoneInput: PhoneInput,
        private val countryModel: CountryViewModel
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            val number = s?.toString().orEmpty().filter { it.isDigit() || it == '+' }
            // With no country selected, the shown +1 is the calling code, as in validate().
            val code = countryModel.selectedCountry.value?.callingCode ?: 1
            phoneInput.valueChangedListener?.invoke(if (number.isEmpty() || number.startsWith("+")) number else "+$code$number")
        }
    }
}
