package com.belsaro.helpers

import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/** The interpolator of the SDK's entrance animations. */
object InterpolatorHelper {
    fun interpolator(): Interpolator = DecelerateInterpolator()
}
