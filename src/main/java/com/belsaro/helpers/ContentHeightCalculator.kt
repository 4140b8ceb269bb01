/*
 * Computes the px height left for content as the window height less the theme's action bar size,
 * never below 0.
 */
package com.belsaro.helpers

import android.app.Activity
import android.content.Context
import android.util.TypedValue

/** Height in px left for a screen's content below the toolbar. */
object ContentHeightCalculator {
    fun calculateContentHeight(activity: Activity, context: Context): Int {
        // The decor view is 0 high before its first layout, so the display height is used then.
        val windowHeight = activity.window?.decorView?.height?.takeIf { it > 0 }
            ?: context.resources.displayMetrics.heightPixels
        val toolbar = TypedValue()
        val toolbarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, toolbar, true)) {
            TypedValue.complexToDimensionPixelSize(toolbar.data, context.resources.displayMetrics)
        } else {
            0
        }
        // For example, 2000 px less a 168 px toolbar gives 1832.
        return (windowHeight - toolbarHeight).coerceAtLeast(0)
    }
}
