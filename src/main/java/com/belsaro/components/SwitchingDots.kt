/*
 * Moves a highlight across three child dots with a Runnable that posts itself again on the view's
 * own queue. Attaching the view to a window starts the loop. Detaching it or calling stopAnimation
 * removes the pending step and resets to the first dot.
 */
package com.belsaro.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.belsaro.R

/** Three dots in a row; while attached the bright dot moves along them until stopAnimation(). */
class SwitchingDots(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val dots: List<View>
    private var current = 0
    private var animating = false

    init {
        orientation = HORIZONTAL
        inflate(context, R.layout.arg_switching_dots, this)
        dots = listOf(
            findViewById(R.id.switchingDot1),
            findViewById(R.id.switchingDot2),
            findViewById(R.id.switchingDot3)
        )
        showCurrent()
    }

    private val step = object : Runnable {
        override fun run() {
            // The index wraps 0 → 1 → 2 → 0 for the three dots.
            current = (current + 1) % dots.size
            showCurrent()
            postDelayed(this, STEP_MS)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The flag keeps a second chain of posts from starting while one is already running.
        if (!animating) {
            animating = true
            postDelayed(step, STEP_MS)
        }
    }

    override fun onDetachedFromWindow() {
        // Removes the pending step before the view leaves the window, so no step runs once it is
        // detached.
        stopAnimation()
        super.onDetachedFromWindow()
    }

    /** Stops the animation and brightens the first dot again. */
    fun stopAnimation() {
        removeCallbacks(step)
        animating = false
        current = 0
        showCurrent()
    }

    private fun showCurrent() {
        dots.forEachIndexed { i, dot -> dot.alpha = if (i == current) 1f else 0.3f }
    }

    private companion object {
        const val STEP_MS = 400L
    }
}
