package com.belsaro.helpers

import android.view.View
import com.belsaro.Belsaro
import com.belsaro.fragments.ListFragment.ListCategory

/** Country flag urls on the API host, and the config's category flags applied to the category tabs. */
object FlagUrlProvider {

    fun urlFor(countryCode: String): String =
        "${Belsaro.instance.config.apiHost}link/v1/flags/${countryCode.lowercase()}.png"

    /**
     * Hides the tab container when categories are not shown, and each tab whose kind the config
     * excludes.
     */
    fun setupFlags(container: View, employers: View, gig: View, payroll: View) {
        val config = Belsaro.instance.config
        container.visibility = if (config.showCategories) View.VISIBLE else View.GONE
        fun visibility(category: ListCategory) =
            if (config.excludeCategories.contains(category.string)) View.GONE else View.VISIBLE
        employers.visibility = visibility(ListCategory.EMPLOYERS)
        gig.visibility = visibility(ListCategory.GIG)
        payroll.visibility = visibility(ListCategory.PAYROLL)
    }
}
