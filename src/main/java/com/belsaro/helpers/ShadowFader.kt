package com.belsaro.helpers

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Fades a shadow line in as the scroll view moves away from its top, and out when it is back at
 * the top.
 */
class ShadowFader(private val scrollView: View, private val shadowLine: View) {

    /** Scroll distance in px over which the shadow goes from invisible to fully shown. */
    private val fadeDistance = 16 * scrollView.resources.displayMetrics.density

    init {
        shadowLine.alpha = 0f
        if (scrollView is RecyclerView) {
            scrollView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    updateShadow(recyclerView.computeVerticalScrollOffset())
                }
            })
        } else {
            // View.setOnScrollChangeListener needs API 23; the tree observer works from API 21.
            scrollView.viewTreeObserver.addOnScrollChangedListener { updateShadow(scrollView.scrollY) }
        }
    }

    /** Shows the shadow for a scroll offset in px: 0 hides it. */
    fun updateShadow(offset: Int) {
        shadowLine.alpha = (offset / fadeDistance).coerceIn(0f, 1f)
    }
}
