package com.belsaro.components

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal carousel that scrolls itself slowly and continuously once startAutoScroll() is
 * called, starting over from the first item at the end. Scrolling stops while detached.
 */
class AutoScrollingRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /** True once startAutoScroll() was called; kept across detach so a reattach resumes. */
    private var autoScroll = false
    private var posted = false

    private val step = object : Runnable {
        override fun run() {
            if (canScrollHorizontally(1)) scrollBy(STEP_PX, 0) else scrollToPosition(0)
            postDelayed(this, STEP_MS)
        }
    }

    /** Prepares the carousel: no over-scroll glow and no nested scrolling with the page. */
    fun start() {
        overScrollMode = OVER_SCROLL_NEVER
        isNestedScrollingEnabled = false
    }

    /** Starts the continuous scroll; calling it again while scrolling changes nothing. */
    fun startAutoScroll() {
        autoScroll = true
        schedule()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoScroll) schedule()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(step)
        posted = false
        super.onDetachedFromWindow()
    }

    private fun schedule() {
        if (posted) return
        posted = true
        postDelayed(step, STEP_MS)
    }

    private companion object {
        const val STEP_PX = 2
        const val STEP_MS = 30L
    }
}
