package com.belsaro.viewmodel

import androidx.lifecycle.ViewModel

/** Progress of the connecting animation, kept across visits of the connecting screen. */
class AnimationModel : ViewModel() {
    var savedProgress = 0
    var isFirstRun = true
    var wasSolo = false
    var isNavigating = false
    var payDistributionUpdate = false
    var updateFlow = false
}
