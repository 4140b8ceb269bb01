package com.belsaro.helpers

import android.view.View
import com.belsaro.api.Api

/** Shows a pay distribution control only when the link item supports pay distribution. */
object PdSupportVisibility {

    /** Hides the view at once, then shows it when asked to and the server reports support. */
    fun showIfPdSupported(show: Boolean, view: View, linkItemId: String?) {
        view.visibility = View.GONE
        if (!show || linkItemId == null) return
        Api.instance.checkPDSupport(linkItemId) { supported ->
            if (supported) view.visibility = View.VISIBLE
        }
    }
}
