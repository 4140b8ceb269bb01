/*
 * Sends an account update again through Api.putAccount and reports the outcome as one-time events.
 * resent follows the host listener's call, and resendFailed marks any failure.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.api.Api
import com.belsaro.api.request.AccountRequest
import com.belsaro.helpers.Event

/** The MFA screen's resend: resent when the account was sent again, resendFailed on failure. */
class StatusViewModel : ViewModel() {
    val resendFailed = MutableLiveData<Event<Boolean>>()
    val resent = MutableLiveData<Event<Boolean>>()

    fun putAccount(accountId: String, request: AccountRequest) {
        Api.instance.putAccount(accountId, request, {
            // Falls back to the requested accountId when the response carries no id.
            Belsaro.instance.config.onBelsaroResultListener.onAccountUpdated(it.id ?: accountId, request.userId, it.itemId)
            resent.value = Event(true)
        }, { resendFailed.value = Event(true) })
    }
}
