/*
 * Holds the account flow's state and turns Api callbacks into LiveData updates and host listener
 * calls. Each action passes Api.instance a success and a failure lambda. Successes usually store
 * the returned Account in accountLiveData, and failures usually post an Event to failureLiveData.
 * loadAccount compares each fetched account with the stored one to decide when to tell the host
 * that a connection or pay distribution finished or failed. payDistributionSent, set by submitPd
 * and updatePd, picks which listener method fires. The callbacks assign LiveData.value, which
 * LiveData allows only on the main thread.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belsaro.Belsaro
import com.belsaro.api.Api
import com.belsaro.api.models.ResultAccount
import com.belsaro.api.request.AccountRequest
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.request.MfaCodeRequest
import com.belsaro.api.request.MfaRequest
import com.belsaro.api.request.PayDistributionRequest
import com.belsaro.api.request.PayDistributionUpdateRequest
import com.belsaro.api.response.Account
import com.belsaro.api.response.AccountError
import com.belsaro.api.response.AccountList
import com.belsaro.api.response.ClientConfig
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.SyncStatus
import com.belsaro.helpers.Event
import com.belsaro.helpers.TrackEvents

class AccountViewModel : ViewModel() {

    /**
     * Latest known account; updateAccountState also uses it as the previous state, so it must be
     * replaced only after that comparison.
     */
    val accountLiveData = MutableLiveData<Account>()
    /**
     * Set to Event(true) only after a deletion succeeds and the host has been told.
     */
    val removedLiveData = MutableLiveData<Event<Boolean>>()
    val failureLiveData = MutableLiveData<Event<Boolean>>()
    val errorLiveData = MutableLiveData<AccountError>()
    val accountsLiveData = MutableLiveData<AccountList?>()
    val pdResultLiveData = MutableLiveData<ResultAccount?>()
    val updatePdResultLiveData = MutableLiveData<ResultAccount?>()

    var isPending = false
    var linkConfig: ClientConfig? = null
    var mfaType: String? = null
    /**
     * True from submitPd or updatePd until updateAccountState reports a final state, so that
     * report goes to the pay-distribution callbacks instead of the connection ones.
     */
    private var payDistributionSent = false

    /**
     * With accountLiveData cleared, the next loadAccount compares against null, so a final state
     * it finds is reported again.
     */
    fun resetState() {
        removedLiveData.value = null
        accountLiveData.value = null
        clearError()
    }

    fun clearError() {
        // LiveData notifies observers on every assignment, so the check avoids pushing a redundant
        // null.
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

    fun setPdResult(e: ResultAccount?) {
        pdResultLiveData.value = e
    }

    fun setUpdatePdResult(e: ResultAccount?) {
        updatePdResultLiveData.value = e
    }

    /**
     * updateAccountState runs before the assignment so it still sees the old account as previous.
     */
    fun loadAccount(accountId: String) {
        Api.instance.getAccount(accountId, { account ->
            updateAccountState(account, accountLiveData.value)
            accountLiveData.value = account
        }, {
            signalFailure()
        })
    }

    fun deleteAccount(accountId: String) {
        // The itemId comes from whatever account is currently loaded, falling back to an empty
        // string, as userId does.
        Api.instance.deleteAccount(accountId, {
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

    /**
     * The flag is set before the call so the reload's updateAccountState routes the outcome to the
     * pay-distribution callbacks. Both success and failure reload, so the result is learned from
     * the polled account, not the post reply.
     */
    fun submitPd(accountId: String, request: PayDistributionRequest) {
        payDistributionSent = true
        Api.instance.postPd(accountId, request, {loadAccount(accountId)}, {loadAccount(accountId)})
    }

    /**
     * Unlike submitPd, a failed call signals failure instead of reloading, and payDistributionSent
     * stays true.
     */
    fun updatePd(accountId: String, request: PayDistributionUpdateRequest) {
        payDistributionSent = true
        Api.instance.postUpdatePd(accountId, request, {
            loadAccount(accountId)
        }, {
            signalFailure()
        })
    }

    fun postAccount(request: AccountRequest) {
        Api.instance.postAccount(request, CreateAccountCallback(this), CreateFailureCallback(this))
    }

    fun putAccount(accountId: String, request: AccountRequest) {
        Api.instance.putAccount(accountId, request, { account ->
            accountLiveData.value = account
            // Falls back to the passed accountId when the reply has no id.
            Belsaro.instance.config.onBelsaroResultListener.onAccountUpdated(account.id ?: accountId, request.userId, account.itemId)
        }, CreateFailureCallback(this))
    }

    fun postMfa(accountId: String, request: MfaCodeRequest) {
        // The reply bypasses updateAccountState and becomes the previous value, so a later
        // loadAccount with the same status and sync reports nothing.
        Api.instance.postMfa(accountId, request, { accountLiveData.value = it }, CreateFailureCallback(this))
    }

    /** The reply is the account whose sync asked for the user action. */
    fun postUserAction(accountId: String, userActionId: String, request: MfaRequest) {
        // The call is keyed by userActionId, and on failure it reloads accountId instead of
        // signalling failure.
        Api.instance.postUserAction(userActionId, request, { accountLiveData.value = it }, { loadAccount(accountId) })
    }

    /**
     * Tells the host when a polled account reaches a final state: connected or in error, and
     * for a pay distribution sent from this flow, its success or error.
     */
    private fun updateAccountState(account: Account, previous: Account?) {
        val status = account.partner?.status
        val sync = account.accountDetails?.syncStatus
        // Only a change in partner status or sync status is reported. For example, two polls both
        // CONNECTED and IDLE notify once.
        if (status == previous?.partner?.status && sync == previous?.accountDetails?.syncStatus) return
        val listener = Belsaro.instance.config.onBelsaroResultListener
        // Without an id nothing is reported, and payDistributionSent is left as it was.
        val id = account.id ?: return
        val userId = account.userId ?: Api.instance.userId ?: ""
        // For example, CONNECTED with sync SUCCESS, IDLE or UPDATE_SCHEDULED counts as done, but
        // CONNECTED with sync ERROR counts as failed, so done and failed never hold together.
        val done = status == ConnectionStatus.CONNECTED &&
            (sync == SyncStatus.SUCCESS || sync == SyncStatus.IDLE || sync == SyncStatus.UPDATE_SCHEDULED)
        val failed = status == ConnectionStatus.ERROR || sync == SyncStatus.ERROR
        // For example, CONNECTED and IDLE with payDistributionSent true calls
        // onPayDistributionSuccess and then clears the flag.
        when {
            done && payDistributionSent -> listener.onPayDistributionSuccess(id, userId, account.itemId)
            done -> listener.onAccountConnected(id, userId, account.itemId)
            failed && payDistributionSent -> listener.onPayDistributionError(id, userId, account.itemId)
            failed -> listener.onAccountError(id, userId, account.itemId)
            else -> return
        }
        // Reached only after a listener call, since every other case returned earlier.
        payDistributionSent = false
    }

    private fun signalFailure() {
        failureLiveData.value = Event(true)
    }

    /**
     * Requires the created account to carry id, userId and itemId, because each !! throws on null.
     * Tracking is skipped when segment is null.
     */
    private class CreateAccountCallback(
        private val viewModel: AccountViewModel
    ) : (Account) -> Unit {

        override fun invoke(newAccount: Account) {
            viewModel.accountLiveData.value = newAccount
            Belsaro.instance.segment?.track(TrackEvents.ACCOUNT_CREATED, AnalyticsEvent(accountId = newAccount.id))
            Belsaro.instance.config.onBelsaroResultListener.onAccountCreated(
                newAccount.id!!,
                newAccount.userId!!,
                newAccount.itemId!!
            )
        }
    }

    /**
     * Ignores the throwable and only posts the failure event.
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
