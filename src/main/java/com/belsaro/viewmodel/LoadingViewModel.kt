package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.helpers.Event

/** The error screen's two actions: connecting is try again, verifying is close. */
class LoadingViewModel : ViewModel() {
    val connecting = MutableLiveData<Event<Boolean>>()
    val verifying = MutableLiveData<Event<Boolean>>()
}
