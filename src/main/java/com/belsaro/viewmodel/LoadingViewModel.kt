package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.helpers.Event

/** The error screen's two actions: try again and close. */
class LoadingViewModel : ViewModel() {
    val tryAgain = MutableLiveData<Event<Boolean>>()
    val close = MutableLiveData<Event<Boolean>>()
}
