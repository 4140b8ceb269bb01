/*
 * Shows a list of countries with flag, name and calling code, and reports a tapped Country through
 * onCountryClicked. Callers fill items and, for a search, filteredCountries. A non-null
 * filterQuery switches both getItemCount and onBindViewHolder to the filtered list, and an empty
 * query string still counts as filtering. Flags are fetched from a URL built from the country
 * code, and either load outcome hides the row's progress bar.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.ImageLoader

class CountryListAdapter (
    private val onCountryClicked: (country: Country) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only whether it is null is read here; its text is not used for matching in this class.
     */
    var filterQuery: String? = null

    /**
     * Must stay consistent with filteredCountries: getItemCount and onBindViewHolder choose
     * between the two lists by the same null check.
     */
    var items = ArrayList<Country>()

    var filteredCountries = ArrayList<Country>()

    class CountryClickListener (private val onCountryClicked: (country: Country) -> Unit, private val country: Country) : View.OnClickListener {
        override fun onClick(view: View?) {
            onCountryClicked(country)
        }
    }

    class FlagLoadSuccess (private val holder: CountryViewHolder) : () -> Unit {
        override fun invoke() {
            holder.flagProgressBar.visibility = View.GONE
        }
    }

    class FlagLoadFailure (private val holder: CountryViewHolder) : () -> Unit {
        override fun invoke() {
            holder.flagProgressBar.visibility = View.GONE
        }
    }

    class CountryViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val countryFlagImageView: AppCompatImageView = itemView.findViewById(R.id.countryFlagImageView)
        val countryNameTextView: AppCompatTextView = itemView.findViewById(R.id.countryNameTextView)
        val countryPhoneCodeTextView: AppCompatTextView = itemView.findViewById(R.id.phoneCodeTextView)
        val flagProgressBar: ProgressBar = itemView.findViewById(R.id.countryFlagProgressBar)
    }

    class Country(
        val name: String,
        val code: String,
        val callingCode: Int
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.arg_country_list_cell, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as CountryViewHolder
        var country = this.items[position]
        if (this.filterQuery != null) {
            country = this.filteredCountries[position]
        }

        viewHolder.countryNameTextView.text = country.name
        // The calling code is shown with a plus sign, e.g. 44 as "+44".
        viewHolder.countryPhoneCodeTextView.text = "+${country.callingCode}"

        val url = FlagUrlProvider.urlFor(country.code)
        // Success and failure both hide the spinner, so it disappears whether or not the flag
        // arrives.
        ImageLoader.load(url, viewHolder.countryFlagImageView, FlagLoadSuccess(viewHolder), FlagLoadFailure(viewHolder))
        // A new listener per bind captures the country shown now, so a recycled row reports its
        // current country.
        viewHolder.itemView.setOnClickListener(CountryClickListener(onCountryClicked, country))
    }

    override fun getItemCount(): Int {
        return if (filterQuery == null) items.count() else filteredCountries.count()
    }
}
