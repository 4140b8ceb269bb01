package com.belsaro.components

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.belsaro.R
import com.belsaro.viewmodel.AnimationModel

/**
 * The connecting screen's animation: a pulsing circle over progress bars that fill during the
 * 240000 ms run. The fragment owns the animators; the nested listeners drive this view.
 */
class LoadingCircle(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    var model: AnimationModel? = null

    /** Called with phase 2..5 whenever the run enters another quarter. */
    var phaseCallback: ((Int) -> Unit)? = null

    /** Called with each value of the dot animator. */
    var dotSetCallback: ((Int) -> Unit)? = null

    /** Milliseconds of the run elapsed so far. */
    var savedElapsed: Int = 0

    var mainAnimator: ValueAnimator? = null
    var pulseAnimator: ValueAnimator? = null
    var dotAnimator: ValueAnimator? = null

    /** Setting true stops every animator and shows the bars full. */
    var finished: Boolean = false
        set(value) {
            field = value
            if (value) {
                cancelAnimators()
                bars.forEach { it.progress = it.max }
                solo.progress = solo.max
            }
        }

    private val bars: List<ProgressBar>
    private val solo: ProgressBar
    private val pulse: View
    private var lastPhase = 0

    init {
        inflate(context, R.layout.arg_loading_circle, this)
        bars = listOf(findViewById(R.id.progressBar1), findViewById(R.id.progressBar2), findViewById(R.id.progressBar3))
        solo = findViewById(R.id.progressBarSolo)
        pulse = findViewById(R.id.pulse)
    }

    /** Resets the bars, the pulse and the phase for a new run. */
    fun startLoading() {
        finished = false
        lastPhase = 0
        bars.forEach { it.progress = 0 }
        solo.progress = 0
        pulse.scaleX = 1f
        pulse.scaleY = 1f
    }

    override fun onDetachedFromWindow() {
        cancelAnimators()
        super.onDetachedFromWindow()
    }

    private fun cancelAnimators() {
        mainAnimator?.cancel()
        pulseAnimator?.cancel()
        dotAnimator?.cancel()
    }

    /** Stores the elapsed time, fills the bars (solo over the run, each of the three over a third) and reports a new phase. */
    private fun showElapsed(elapsed: Int) {
        savedElapsed = elapsed
        solo.progress = (elapsed.toLong() * solo.max / RUN_MS).toInt().coerceIn(0, solo.max)
        val third = RUN_MS / 3
        bars.forEachIndexed { i, bar ->
            bar.progress = ((elapsed - i * third).toLong() * bar.max / third).toInt().coerceIn(0, bar.max)
        }
        val phase = 2 + (elapsed / (RUN_MS / 4)).coerceIn(0, 3)
        if (phase != lastPhase) {
            lastPhase = phase
            phaseCallback?.invoke(phase)
        }
    }

    /** Grows the pulse from its own size towards expand px (at most this view's size) as value goes 0..30. */
    private fun showPulse(value: Int, expand: Float) {
        val base = pulse.width
        if (base <= 0) return
        val target = if (width > 0) minOf(expand, width.toFloat()) else expand
        val scale = (base + (target - base) * value / PULSE_MAX) / base
        pulse.scaleX = scale
        pulse.scaleY = scale
    }

    /** Progress of a first run, shown on the solo bar. */
    class SoloProgressListener(private val circle: LoadingCircle) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            circle.showElapsed(animation.animatedValue as Int)
        }
    }

    /** Progress of a resumed run, shown on the three bars. */
    class ResumeProgressListener(private val circle: LoadingCircle) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            circle.showElapsed(animation.animatedValue as Int)
        }
    }

    class PulseListener(private val circle: LoadingCircle, private val expand: Float) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            circle.showPulse(animation.animatedValue as Int, expand)
        }
    }

    class ResumePulseListener(private val circle: LoadingCircle, private val expand: Float) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            circle.showPulse(animation.animatedValue as Int, expand)
        }
    }

    class DotListener(private val circle: LoadingCircle) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            circle.dotSetCallback?.invoke(animation.animatedValue as Int)
        }
    }

    private companion object {
        const val RUN_MS = 240000
        const val PULSE_MAX = 30f
    }
}
