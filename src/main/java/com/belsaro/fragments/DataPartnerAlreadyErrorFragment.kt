/*
 * Shows an error screen for a data partner account that is already connected, and picks its
 * message from a disabled partner, an account error, or the connected account's error codes.
 * onActivityCreated gets the activity-scoped AppModel and AccountViewModel, binds LiveData
 * observers to the view lifecycle, themes the two buttons and logs a screen-open event.
 * ConnectionStateObserver and AccountErrorObserver write the dataPartner and accountError fields,
 * and both then call refreshErrorView. That method rebuilds the message and may rewire the buttons
 * into remove-connection and update-pay-distribution actions. Other observers consume one-shot
 * Events to navigate or to emulate a back press, and both revoke paths end in a confirm dialog
 * that calls deleteAccount.
 */
package com.belsaro.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.request.PayDistributionUpdateRequest
import com.belsaro.api.response.AccountError
import com.belsaro.api.response.PartnerResponse
import com.belsaro.api.response.SyncStatus
import com.belsaro.helpers.ErrorMessages
import com.belsaro.helpers.Event
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.PdSupportVisibility
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.PartnerConfig

/**
 * Listeners and observers are private nested classes that hold this fragment and read its private
 * fields and view models directly, so they rely on onActivityCreated having run first.
 */
class DataPartnerAlreadyErrorFragment : Fragment() {

    /**
     * Both lateinit models are assigned in onActivityCreated, before any listener or observer is
     * attached. Reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var accountModel: AccountViewModel
    private lateinit var appModel: AppModel

    /**
     * Written only by ConnectionStateObserver. Until the partner LiveData emits it stays null, so
     * analytics events carry a null partnerId and the generic message is formatted with a null
     * name.
     */
    private var dataPartner: PartnerResponse.PartnerDetails? = null

    /**
     * Written only by AccountErrorObserver. When it is non-null and the partner is not disabled,
     * it wins over the connected account's own error codes in refreshErrorView.
     */
    private var accountError: AccountError? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.arg_fragment_data_partner_already_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A translationZ of 1 makes this view draw above sibling views that have lower elevation
        // in the same container.
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to the activity shares these ViewModel instances with the other fragments of
        // that activity. The cast throws ClassCastException if the host is any other activity.
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)
        accountModel =
            ViewModelProviders.of(activity as BelsaroMainActivity).get(AccountViewModel::class.java)

        // The logo URL comes from the plugin name. The !! fails at once if the layout has no
        // alreadyErrorLoginHolder.
        ImageLoader.load(
            ImageLoader.logoUrl(appModel.pluginName.value), requireView()
                .findViewById(R.id.alreadyErrorLoginHolder)!!, null, null
        )

        // Observers are bound to the view's lifecycle and receive values only while it is
        // started.
        accountModel.failureLiveData.observe(viewLifecycleOwner, ErrorNavObserver(this))

        // Registered before the partner's observer, so accountError is set when the partner arrives.
        accountModel.errorLiveData.observe(viewLifecycleOwner, AccountErrorObserver(this))

        // When the host is not BelsaroMainActivity, or its viewModel or partner is null, no
        // partner observer is attached. In that case dataPartner stays null, and only
        // AccountErrorObserver triggers refreshErrorView.
        if(activity is BelsaroMainActivity) {
            ( activity as BelsaroMainActivity ).viewModel?.let {
                it.partner?.observe(viewLifecycleOwner, ConnectionStateObserver(this))
            }
        }

        // A removal event (for example after the revoke dialog deletes the account) leaves this
        // screen the same way the Cancel button does.
        accountModel.removedLiveData.observe(viewLifecycleOwner, BackPressObserver(this))

        // Api.instance is a process-wide singleton, but binding to viewLifecycleOwner removes this
        // observer when the view is destroyed.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver(this))

        requireView().findViewById<View>(R.id.cancelButton).setOnClickListener(
            CancelClickListener(this)
        )

        requireView().findViewById<View>(R.id.tryAgainButton).setOnClickListener(
            TryAgainClickListener(this)
        )

        // Label text and color are set inside each included button layout. refreshErrorView and
        // showLoginAgainState may overwrite these defaults later.
        requireView().findViewById<View>(R.id.tryAgainButton).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_try_again)
        requireView().findViewById<View>(R.id.tryAgainButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.primaryButtonTextColor)
        requireView().findViewById<View>(R.id.cancelButton).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_cancel)
        requireView().findViewById<View>(R.id.cancelButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.secondaryButtonTextColor)
        // SRC_ATOP tints only the drawable's non-transparent pixels, so the button shape is kept
        // while it is recolored.
        requireView().findViewById<View>(R.id.tryAgainButton).background.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<View>(R.id.cancelButton).background.setColorFilter(appModel.colorThemes.secondaryButtonColor, PorterDuff.Mode.SRC_ATOP)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener(
            BackClickListener(this))
        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener(
            CloseClickListener(this))

        // LOG EVENT: Screen open
        val dataPartner = (activity as? BelsaroMainActivity)?.viewModel?.partner?.value?.dataPartner
        // This is read once at screen open. If the account is not loaded yet, every
        // account-derived field of the event is null.
        val accountDetail = accountModel.accountLiveData.value

        // When segment is null, nothing is tracked. The same applies to every track call in this
        // file.
        Belsaro.instance.segment?.track(
            ScreenEvents.ACCOUNT_ERROR_OPEN, AnalyticsEvent(
                sessionId = accountDetail?.id,
                partnerId = dataPartner?.id,
                connectionStatus = accountDetail?.partner?.status?.string,
                partnerName = accountDetail?.partner?.name,
                syncStatus = accountDetail?.accountDetails?.syncStatus?.string,
                errorMessage = accountDetail?.accountDetails?.errorCode
            ))
    }

    // Hide Keyboard on resume
    override fun onResume() {
        super.onResume()
        // flags 0 hides the keyboard unconditionally for whatever window this view belongs to.
        view?.let {
            (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * No manual cleanup is needed here, because every observer was registered with
     * viewLifecycleOwner and is removed when the view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Tracks the retry, then navigates to the partner fragment. If the view is already gone, the
     * safe calls skip navigation without error.
     */
    private class TryAgainClickListener(val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // LOG EVENT: Retry partner account click
            Belsaro.instance.segment?.track(
                TrackEvents.UPDATE_CONNECTION_CLICK,
                AnalyticsEvent(
                    sessionId = fragment.accountModel.accountLiveData.value?.id,
                    partnerId = fragment.dataPartner?.id,
                    sourcePage = "error_screen"
                )
            )

            // Relaunch the connection flow
            fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadyErrorFragment_to_dataPartnerFragment)
        }
    }

    /**
     * This is the cancel button's default action. In the sync-error branch and the login-again
     * state its listener is replaced by a remove or revoke listener.
     */
    private class CancelClickListener(val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Go back to the previous screen
            fragment.activity?.onBackPressed()
        }
    }

    /**
     * The toolbar back action behaves like Cancel by dispatching a back press to the activity.
     */
    private class BackClickListener(val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Go back to the previous screen
            fragment.activity?.onBackPressed()
        }
    }

    /**
     * Unlike back, this finishes the whole activity. closeSource is set first so that the value is
     * already on the segment when the activity closes.
     */
    private class CloseClickListener(val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Close the sdk
            Belsaro.instance.segment?.closeSource = "x"
            fragment.activity?.finish()
        }
    }

    /**
     * The cast is unchecked, so any non-Event value throws ClassCastException. Navigation happens
     * whenever getContentIfNotHandled returns content, without checking whether that Boolean is
     * true or false.
     */
    private class ErrorNavObserver(val fragment: DataPartnerAlreadyErrorFragment) : Observer<Any> {
        override fun onChanged(t: Any?) {
            (t as Event<Boolean>).getContentIfNotHandled()?.let {
                fragment.view?.findNavController()
                    ?.navigate(R.id.action_dataPartnerAlreadyErrorFragment_to_errorFragment)
            }
        }
    }

    /**
     * The nullable cast makes a null value a no-op here.
     */
    private class BackPressObserver(val fragment: DataPartnerAlreadyErrorFragment) : Observer<Any> {

        override fun onChanged(o: Any?) {
            (o as Event<Boolean>?)?.getContentIfNotHandled()?.let {
                // Emulate the back press
                fragment.activity?.onBackPressed()
            }
        }
    }

    private class TokenExpireObserver(val fragment: DataPartnerAlreadyErrorFragment) : Observer<Any> {

        override fun onChanged(o: Any?) {
            (o as Event<Boolean>).getContentIfNotHandled()?.let {
                // Only a true value navigates. A false value is consumed but does nothing.
                if(it) {
                    fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadyErrorFragment_to_tokenExpireFragment)
                }
            }
        }
    }

    /**
     * This is attached only in the sync-error branch of refreshErrorView, which shows the button
     * only when the config has a payDistributionConfig.
     */
    private class UpdatePayDistributionListener(val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {

        /**
         * The !! on payDistributionConfig holds because this listener is only installed alongside
         * a PdSupportVisibility call that is passed whether the config exists.
         */
        override fun onClick(v: View?) {
            // The update is sent and the connecting page opens straight away; this listener does
            // not wait for the result of updatePd.
            fragment.accountModel.updatePd(
                fragment.accountModel.accountLiveData.value?.id.toString(),
                PayDistributionUpdateRequest(Belsaro.instance.config.payDistributionConfig!!)
            )

            // LOG EVENT: Update Pay Distribution Clicked
            Belsaro.instance.segment?.track(
                TrackEvents.UPDATE_PAY_ALLOCATION_CLICK,
                AnalyticsEvent(
                    sessionId = fragment.accountModel.accountLiveData.value?.id,
                    partnerId = fragment.dataPartner?.id,
                    sourcePage = "error_screen"
                )
            )

            // Open the connecting page
            fragment.view?.findNavController()
                ?.navigate(R.id.action_dataPartnerAlreadyErrorFragment_to_dataPartnerConnectingFragment)
        }
    }

    /**
     * The account id comes from the activity view model's sessionId. Without it, neither tracking
     * nor the dialog happens, and the dialog also needs a non-null Api userId.
     */
    private class RemoveConnectionClickListener(val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            // LOG EVENT: Remove Connection Clicked
            fragment.activity?.apply {
                (this as? BelsaroMainActivity)?.viewModel?.sessionId?.value?.let { accId ->
                    Belsaro.instance.segment?.track(
                        TrackEvents.REVOKE_ACCESS_CLICK,
                        AnalyticsEvent(
                            sessionId = accId,
                            partnerId = fragment.dataPartner?.id,
                            sourcePage = "error_screen"
                        )
                    )

                    // Raise the revoke dialog which deletes the account when confirmed
                    if(Api.instance.userId != null) {
                        showRevokeConfirmDialog(fragment, this, accId) }
                }
            }
        }
    }

    /**
     * Behaves the same as RemoveConnectionClickListener. showLoginAgainState installs this one,
     * while the sync-error branch installs the other.
     */
    private class RevokeAccessClickListener(val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            // LOG EVENT: User revoke access event
            fragment.activity?.apply {
                (this as? BelsaroMainActivity)?.viewModel?.sessionId?.value?.let { accId ->
                    Belsaro.instance.segment?.track(
                        TrackEvents.REVOKE_ACCESS_CLICK,
                        AnalyticsEvent(
                            sessionId = accId,
                            partnerId = fragment.dataPartner?.id,
                            sourcePage = "error_screen"
                        )
                    )

                    // Raise the revoke dialog which deletes the account when confirmed
                    if(Api.instance.userId != null) {
                        showRevokeConfirmDialog(fragment, this, accId) }
                }
            }
        }
    }

    // Update the error message for the current partner and account
    private fun refreshErrorView() {
        // Built up front but only used by the final fallback branch. A null dataPartner name is
        // formatted into the string as it is.
        val partnerErrorMsg = getString(R.string.arg_connection_error_message, dataPartner?.name)
        val companyName = Belsaro.instance.config.companyName
        // This requires the partner to be loaded already, and throws otherwise. That also applies
        // when AccountErrorObserver triggers the refresh.
        val dp = appModel.partner.value!!.dataPartner
        // This session id is read from AppModel, not from the activity view model that the revoke
        // listeners use.
        val sessionId = appModel.sessionId.value

        val allAccounts = accountModel.accountsLiveData.value
        // Picks the first account whose id matches the session. It is null when the accounts are
        // not loaded or none match, which leads to the generic message.
        val connected = allAccounts?.accounts?.find {
            it.id == sessionId
        }
        val errorView: AppCompatTextView =
            requireView().findViewById<AppCompatTextView>(R.id.errorViewErrorText)
        val errorText: CharSequence?

        if(dataPartner != null && dataPartner?.disabled == true) {
            requireView().findViewById<AppCompatImageView>(R.id.connectedPartnerImageView)
                .setImageResource(R.drawable.arg_ic_maintenance)
            // Disabled partners get GONE, so the layout closes the gap. The sync branch uses
            // INVISIBLE instead.
            requireView().findViewById<View>(R.id.tryAgainButton).visibility = View.GONE
            errorText = getString(R.string.arg_disabled_error_partner_label, dataPartner?.name)
        } else if(accountError != null) {
            errorText = ErrorMessages.buildMessage(accountError!!, companyName, dp)
        } else {
            val connectedErrorCode = connected?.partner?.errorCode
            if(connectedErrorCode != null) {
                // Looks up the code in errorMapping and falls back to the entry stored under the
                // empty key. getValue throws NoSuchElementException if that fallback entry is
                // missing, and the !! throws when errorMapping has no value.
                errorText = ErrorMessages.buildMessage(appModel.errorMapping.value?.let { it[connectedErrorCode] ?: it.getValue("") }!!, companyName, dp)
            } else if(connected?.accountDetails?.syncStatus == SyncStatus.ERROR && connected?.accountDetails?.errorCode != null) {
                // The sync error code is the key into the same error mapping as the account's
                // error code above.
                val syncErrorCode = connected?.accountDetails?.errorCode!!

                errorText = ErrorMessages.buildMessage(
                    appModel.errorMapping.value?.let {
                        it[syncErrorCode] ?: it.getValue("")
                    }!!, companyName, dp
                )

                // In the sync-error case, Cancel becomes a remove-connection button styled with
                // the remove colors, and its cancel listener is replaced.
                requireView().findViewById<View>(R.id.cancelButton).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_remove_connection)
                requireView().findViewById<View>(R.id.cancelButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.removeButtonTextColor)
                requireView().findViewById<View>(R.id.cancelButton).background.setColorFilter(appModel.colorThemes.removeButtonColor, PorterDuff.Mode.SRC_ATOP)
                requireView().findViewById<View>(R.id.cancelButton).setOnClickListener(RemoveConnectionClickListener(this))

                // INVISIBLE keeps the button's layout space. It stays hidden unless the
                // showIfPdSupported call below changes it.
                requireView().findViewById<View>(R.id.tryAgainButton).visibility = View.INVISIBLE
                requireView().findViewById<View>(R.id.tryAgainButton).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_update_pay_distribution)
                requireView().findViewById<View>(R.id.tryAgainButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.secondaryButtonTextColor)
                requireView().findViewById<View>(R.id.tryAgainButton).background.setColorFilter(appModel.colorThemes.secondaryButtonColor, PorterDuff.Mode.SRC_ATOP)
                requireView().findViewById<View>(R.id.tryAgainButton).setOnClickListener(UpdatePayDistributionListener(this))

                // Hide the update pd option according to pd support
                val tryAgainButton = requireView().findViewById<View>(R.id.tryAgainButton)
                val connId = dataPartner?.id
                // The id comes from the dataPartner field, not from the connected account. Shown
                // only with a pay distribution config to send.
                PdSupportVisibility.showIfPdSupported(Belsaro.instance.config.payDistributionConfig != null, tryAgainButton, connId)

            } else {
                errorText = partnerErrorMsg
            }
        }

        // Every branch assigns errorText, so the message is written exactly once per refresh.
        errorView.text = errorText
    }

    // Fill in the correct api error
    private class ConnectionStateObserver(val fragment: DataPartnerAlreadyErrorFragment) :
        Observer<Any> {

        /**
         * The value is cast to PartnerConfig. A null value skips the logo and returns before any
         * field or view changes.
         */
        override fun onChanged(t: Any?) {

            // Load the partner specific logo
            val partnerConfig = t as PartnerConfig?

            partnerConfig?.let { it.dataPartner?.let {
                    partnerData -> loadPartnerLogo(fragment, partnerData) }
            }

            // The field is set before showLoginAgainState and refreshErrorView because both read
            // it. A null config leaves the screen as it is, as the logo step does.
            fragment.dataPartner = (partnerConfig ?: return).dataPartner

            // The login-again state depends on accountError already being set by
            // AccountErrorObserver when the partner arrives.
            if(fragment.accountError?.type == "loginUpdate") {
                // This runs before refreshErrorView. Because accountError is non-null in this
                // case, refreshErrorView takes the account-error branch and leaves the login-again
                // labels and listeners in place.
                showLoginAgainState(fragment)
            }

            fragment.refreshErrorView()
        }
    }

    // Fill in the correct api error
    private class AccountErrorObserver(val fragment: DataPartnerAlreadyErrorFragment) : Observer<Any> {

        /**
         * A null value clears accountError, so the next refresh falls back to the connected
         * account's codes. The refresh still needs appModel.partner to be loaded.
         */
        override fun onChanged(t: Any?) {

            // Set the api error
            fragment.accountError = t as AccountError?
            fragment.refreshErrorView()
        }
    }

    /**
     * accountId is the id that gets deleted. The tracked sessionId instead comes from
     * accountLiveData, so the two can differ.
     */
    private class RevokeConfirmListener(
        val fragment: DataPartnerAlreadyErrorFragment,
        val accountId: String
    ) :
        DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface?, i: Int) {

            // LOG EVENT: Confirm Revoke event
            Belsaro.instance.segment?.track(
                TrackEvents.REVOKE_ACCESS_CONFIRM_CLICK,
                AnalyticsEvent(
                    sessionId = fragment.accountModel.accountLiveData.value?.id,
                    partnerId = fragment.dataPartner?.id
                )
            )

            fragment.accountModel.deleteAccount(accountId)
        }
    }

    companion object {

        /**
         * A shared no-op listener; the dialog closes on its own when either button is pressed.
         */
        private val CancelDialogListener = DialogInterface.OnClickListener { _, _ ->
            // Do nothing
        }

        /**
         * The dialog is built on the activity context, but strings come from the fragment. Only
         * the positive button leads to deletion.
         */
        private fun showRevokeConfirmDialog(
            fragment: DataPartnerAlreadyErrorFragment,
            activity: FragmentActivity,
            accountId: String
        ) {

            val titleText = TextView(activity)
            // These padding values are raw pixels, not dp, so the spacing varies with screen
            // density.
            titleText.setPadding(30, 30, 30, 20)
            titleText.setTextColor(Color.BLACK)
            titleText.textSize = 18f
            titleText.text = fragment.getString(R.string.arg_remove_alert_title,
                Belsaro.instance.config.companyName)

            AlertDialog.Builder(activity)
                .setCustomTitle(titleText)
                .setNegativeButton(
                    fragment.getString(R.string.arg_cancel),
                    CancelDialogListener
                )
                .setPositiveButton(
                    fragment.getString(R.string.arg_remove),
                    RevokeConfirmListener(fragment, accountId)
                ).show()
        }

        /**
         * Both the success and failure callbacks hide the progress bar, so it stops either way
         * once loading finishes.
         */
        private fun loadPartnerLogo(
            fragment: DataPartnerAlreadyErrorFragment,
            it: PartnerResponse.PartnerDetails
        ) {
            val ivPartnerLogo: AppCompatImageView = fragment.requireView()
                .findViewById<AppCompatImageView>(R.id.partnerLogoImageView)

            ImageLoader.load(
                ivPartnerLogo, it,
                {
                    // Hide the progress bar
                    fragment.requireView()
                        .findViewById<ProgressBar>(R.id.partnerLogoProgressBar).visibility = View.GONE
                },
                {
                    // Hide the progress bar
                    fragment.requireView()
                        .findViewById<ProgressBar>(R.id.partnerLogoProgressBar).visibility = View.GONE
                })
        }

        /**
         * Switches to the login-again look: the partner name becomes the title, the error text
         * turns yellow, the image is hidden, back replaces close, and Cancel becomes revoke. The
         * try-again listener stays TryAgainClickListener, and only its label changes.
         */
        private fun showLoginAgainState(fragment: DataPartnerAlreadyErrorFragment) {
            fragment.requireView().findViewById<View>(R.id.tryAgainButton).findViewById<AppCompatTextView>(R.id.label).text = fragment.getString(R.string.arg_login_again)
            fragment.requireView().findViewById<View>(R.id.cancelButton).findViewById<AppCompatTextView>(R.id.label).text = fragment.getString(R.string.arg_remove_connection)
            fragment.requireView().findViewById<View>(R.id.cancelButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(fragment.appModel.colorThemes.removeButtonTextColor)
            fragment.requireView().findViewById<View>(R.id.cancelButton).background.setColorFilter(fragment.appModel.colorThemes.removeButtonColor, PorterDuff.Mode.SRC_ATOP)

            fragment.requireView().findViewById<TextView>(R.id.errorTitle).text = fragment.dataPartner?.name
            fragment.requireView().findViewById<AppCompatTextView>(R.id.errorViewErrorText).setTextColor(fragment.resources.getColor(R.color.arg_colorYellow2))

            fragment.requireView().findViewById<AppCompatImageView>(R.id.connectedPartnerImageView).visibility = View.GONE

            fragment.requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.VISIBLE
            fragment.requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility = View.GONE

            fragment.requireView().findViewById<View>(R.id.cancelButton).setOnClickListener(
                RevokeAccessClickListener(fragment))
        }
    }
}
