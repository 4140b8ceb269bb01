/*
 * Reads six button colours once, at construction, from the SDK's colour resources, for screens to
 * tint their buttons.
 */
package com.belsaro.helpers

import android.content.Context
import androidx.core.content.ContextCompat
import com.belsaro.Belsaro
import com.belsaro.R

/** Button colours of the flow's screens, from the SDK's colour resources. */
class ColorThemes(context: Context = Belsaro.instance.context!!) {
    val primaryButtonColor = ContextCompat.getColor(context, R.color.arg_primaryButton)
    val primaryButtonTextColor = ContextCompat.getColor(context, R.color.arg_primaryButtonText)
    val secondaryButtonColor = ContextCompat.getColor(context, R.color.arg_secondaryButton)
    val secondaryButtonTextColor = ContextCompat.getColor(context, R.color.arg_secondaryButtonText)
    val removeButtonColor = ContextCompat.getColor(context, R.color.arg_removeButton)
    val removeButtonTextColor = ContextCompat.getColor(context, R.color.arg_removeButtonText)
}
