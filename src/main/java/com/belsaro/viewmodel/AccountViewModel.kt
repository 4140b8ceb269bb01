package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belsaro.Belsaro
import com.belsaro.api.Api
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.request.PayDistributionRequest
import com.belsaro.api.request.PayDistributionUpdateRequest
import com.belsaro.api.response.Account
import com.belsaro.api.response.AccountError
import com.belsaro.api.response.AccountList
import com.belsaro.api.response.ActionResult
import com.belsaro.api.response.ClientConfig
import com.belsaro.helpers.Event
import com.belsaro.helpers.TrackEvents

class AccountViewModel : ViewModel() {

    val accountLiveData = MutableLiveData<Account?>()
    val removedLiveData = MutableLiveData<Event<Boolean>?>()
    val failureLiveData = MutableLiveData<Event<Boolean>?>()
    val errorLiveData = MutableLiveData<AccountError?>()
    val accountsLiveData = MutableLiveData<AccountList?>()
    val pdResultLiveData = MutableLiveData<ActionResult?>()
    val updatePdResultLiveData = MutableLiveData<ActionResult?>()

    var isPending = false
    var linkConfig: ClientConfig? = null
    var lastAccountId: String? = null

    /**
     * Leaves accountsLiveData and both PD results as they are.
     */
    fun resetState() {
        removedLiveData.value = null
        accountLiveData.value = null
        clearError()
    }

    /**
     * Setting a LiveData value notifies observers even when it does not change, so this check
     * avoids a redundant null dispatch.
     */
    fun clearError() {
        if (errorLiveData.value != null) {
            errorLiveData.value = null
        }
    }

    fun setError(error: AccountError) {
        errorLiveData.value = error
    }

    fun setAccounts(value: AccountList) {
        accountsLiveData.value = value
    }

    fun setPdResult(e: ActionResult?) {
        pdResultLiveData.value = e
    }

    fun setUpdatePdResult(e: ActionResult?) {
        updatePdResultLiveData.value = e
    }

    fun loadAccount(currentUserId: String) {
        Api.instance.getAccount(currentUserId, { account ->
            updateAccountState(account, accountLiveData.value)
            accountLiveData.value = account
        }, {
            signalFailure()
        })
    }

    fun deleteAccount(accountId: String) {
        Api.instance.deleteAccount(accountId, {
            // Empty strings are passed when the user id or the current account's itemId is
            // unknown.
            Belsaro.instance.config.onBelsaroResultListener.onAccountRemoved(
                accountId,
                Api.instance.userId ?: "",
                accountLiveData.value?.itemId ?: ""
            )
            removedLiveData.value = Event(true)
        }, {
            signalFailure()
        })
    }

    fun submitPd(accountId: String, request: PayDistributionRequest) {
        // Success and failure both reload the account, so a failed submit refreshes state instead
        // of signalling failure. updatePd signals failure instead.
        Api.instance.postPd(accountId, request, {loadAccount(accountId)}, {loadAccount(accountId)})
    }

    fun updatePd(accountId: String, request: PayDistributionUpdateRequest) {
        Api.instance.postUpdatePd(accountId, request, {
            loadAccount(accountId)
        }, {
            signalFailure()
        })
    }

    private fun signalFailure() {
        failureLiveData.value = Event(true)
    }

    /**
     * accountLiveData is set before the listener call. The !! checks throw if the reply lacks id,
     * userId or itemId, and the LiveData has already changed by then.
     */
    private class CreateAccountCallback(
        private val viewModel: AccountViewModel
    ) : (Account) -> Unit {

        override fun invoke(newAccount: Account) {
            viewModel.accountLiveData.value = newAccount
            // Tracking is skipped when segment is null.
            Belsaro.instance.segment?.track(TrackEvents.ACCOUNT_CREATED, AnalyticsEvent(accountId = newAccount.id))
            Belsaro.instance.config.onBelsaroResultListener.onAccountCreated(
                newAccount.id!!,
                newAccount.userId!!,
                newAccount.itemId!!
            )
        }
    }

    /**
     * This and the other failure callbacks ignore the Throwable and only post a failure Event.
     */
    private class CreateFailureCallback(
        private val viewModel: AccountViewModel
    ) : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            viewModel.signalFailure()
        }
    }

    private class PdFailureCallback(
        private val viewModel: AccountViewModel
    ) : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            viewModel.signalFailure()
        }
    }

    private class UpdatePdFailureCallback(
        private val viewModel: AccountViewModel
    ) : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            viewModel.signalFailure()
        }
    }

    private class DeleteFailureCallback(
        private val viewModel: AccountViewModel
    ) : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            viewModel.signalFailure()
        }
    }
}
