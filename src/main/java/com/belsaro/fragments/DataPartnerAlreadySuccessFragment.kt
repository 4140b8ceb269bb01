/*
 * Shows the screen for a data partner account that is already connected, using view models scoped
 * to the host activity so it shares state with the other screens. `onActivityCreated` reads the
 * partner, account status and logo, registers observers, and wires the toolbar, remove and pay
 * distribution buttons. Until the account reports CONNECTED, it fetches the account every 3000 ms:
 * one initial delayed load, then a reload after each non-connected result. Observers write
 * `partnerName`, `connectionStatus` and `clickLocked`, and `updateButtons` reads them to redraw
 * the labels. Removal, failure and token expiry each arrive as one-shot events that navigate away.
 */
package com.belsaro.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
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
import com.belsaro.api.response.Account
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.PartnerResponse
import com.belsaro.api.response.SyncStatus
import com.belsaro.helpers.Event
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.PdSupportVisibility
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.AnimationModel
import com.belsaro.viewmodel.PartnerConfig

internal class DataPartnerAlreadySuccessFragment : Fragment() {

    private lateinit var viewModel: AccountViewModel
    /**
     * Seeded from the "accountStatus" argument, then overwritten by AccountStateObserver with the
     * fetched partner status.
     */
    private var connectionStatus: ConnectionStatus? = null
    private lateinit var appModel: AppModel
    private lateinit var animationModel: AnimationModel
    /**
     * Captured once in onActivityCreated; PartnerStateObserver works on the partner it receives
     * and does not refresh this field.
     */
    private var partnerDetails: PartnerResponse.PartnerDetails? = null
    /**
     * Blocks the pay distribution button from firing a second updatePd; both the button and the
     * automatic update path set it, and onActivityCreated clears it.
     */
    private var clickLocked = false
    /**
     * Starts empty and can become null when the fetched account has no partner; it is formatted
     * into the success text and shown as the title.
     */
    private var partnerName: String? = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.arg_fragment_data_partner_already_success, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A Z of 1 makes this view draw above siblings with a lower Z in the same parent.
        ViewCompat.setTranslationZ(view, 1f)
    }

    /**
     * The plain `as` casts throw ClassCastException if the host is not BelsaroMainActivity, while
     * the `as?` reads just yield null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        clickLocked = false

        viewModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AccountViewModel::class.java)
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)
        animationModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AnimationModel::class.java)
        partnerDetails = (activity as? BelsaroMainActivity)?.viewModel?.partner?.value?.dataPartner

        // Hides any soft keyboard left open, using the window token of this fragment's view.
        view?.let {
            val inputManager = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(it.windowToken, 0)
        }

        val status = arguments?.getString("accountStatus")
        // A null argument leaves the status null; a string that names no ConnectionStatus constant
        // makes valueOf throw IllegalArgumentException.
        connectionStatus = status?.let { ConnectionStatus.valueOf(it) }
        val logoUrl = ImageLoader.logoUrl(appModel.pluginName.value)
        val logoImageView = requireView().findViewById<AppCompatImageView>(R.id.alreadySuccessLoginHolder)
        ImageLoader.load(logoUrl, logoImageView, null, null)

        (activity as? BelsaroMainActivity)?.viewModel?.partner?.observe(viewLifecycleOwner, PartnerStateObserver(this))
        viewModel.accountLiveData.observe(viewLifecycleOwner, AccountStateObserver(this))
        viewModel.removedLiveData.observe(viewLifecycleOwner, SuccessfullyRemovedObserver(this))
        viewModel.failureLiveData.observe(viewLifecycleOwner, ErrorObserver(this))
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpiredObserver(this))

        // First render with navigateIfIdle false, so the automatic update and navigation can only
        // start from PartnerStateObserver.
        updateButtons(false)

        val sessionId = (activity as? BelsaroMainActivity)?.viewModel?.sessionId?.value
        // Example: with status "CONNECTED" no load is posted; with no argument the status is null,
        // so a load of the session account is posted if a session id exists.
        if (connectionStatus != ConnectionStatus.CONNECTED && sessionId != null) {
            // The no-argument Handler posts to the looper of the calling thread, here the main
            // thread, so the load runs 3 seconds later on it.
            Handler().postDelayed(DelayedAccountLoad(sessionId, this), 3000)
        }

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder)
            .setOnClickListener(BackClickListener(this))
        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder)
            .setOnClickListener(CloseClickListener(this))
        val linkItems = Belsaro.instance.config.linkItems
        // With exactly one link item the back holder is hidden and the close holder shown; a null
        // list or any other size keeps the layout's defaults.
        if (linkItems?.size == 1) {
            requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility = View.VISIBLE
        }

        requireView().findViewById<View>(R.id.lowerButton)
            .setOnClickListener {
                // The tap is ignored if the fragment is detached or there is no session id; that
                // session id becomes the account id passed to deleteAccount.
                val act = activity ?: return@setOnClickListener
                val accountId = (activity as? BelsaroMainActivity)?.viewModel?.sessionId?.value
                    ?: return@setOnClickListener
                Belsaro.instance.segment?.track(
                    TrackEvents.REVOKE_ACCESS_CLICK,
                    AnalyticsEvent(
                        accountId = viewModel.accountLiveData.value?.id, partnerId = partnerDetails?.id,
                        source = "success_screen"
                    )
                )
                // Without a user id the tap is only tracked and no dialog appears.
                if (Api.instance.userId != null) {
                    showRemoveDialog(act, accountId)
                }
            }
        val showPayDistributionUpdate = shouldShowPayDistributionUpdate()
        val firstButton = requireView().findViewById<View>(R.id.firstButton)
        PdSupportVisibility.showIfPdSupported(showPayDistributionUpdate, firstButton, partnerDetails?.id)

        Belsaro.instance.segment?.track(
            ScreenEvents.ACCOUNT_STATUS_OPEN,
            AnalyticsEvent(partnerId = partnerDetails?.id, accountId = sessionId)
        )
    }

    /**
     * Returns true only when all four checks pass: pay distribution config present, the
     * "update-pay-distribution" permission granted, consent enabled on the partner, and the update
     * flow flag on.
     */
    private fun shouldShowPayDistributionUpdate(): Boolean {
        if (Belsaro.instance.config.payDistributionConfig == null) return false
        if (appModel.permissions.value?.contains("update-pay-distribution") != true) return false
        if (partnerDetails?.distribution?.consent?.enabled != true) return false
        if (!Belsaro.instance.config.payDistributionUpdateFlow) return false
        return true
    }

    /**
     * Called from onActivityCreated and from both observers; only PartnerStateObserver passes
     * true, which allows the automatic update when the sync status is IDLE.
     */
    private fun updateButtons(navigateIfIdle: Boolean) {
        requireView().findViewById<View>(R.id.lowerButton).findViewById<AppCompatTextView>(R.id.label)
            .text = getString(R.string.arg_remove_connection)
        requireView().findViewById<View>(R.id.lowerButton).findViewById<AppCompatTextView>(R.id.label)
            .setTextColor(appModel.colorThemes.secondaryButtonTextColor)
        requireView().findViewById<View>(R.id.lowerButton).background.setColorFilter(
            appModel.colorThemes.secondaryButtonColor,
            PorterDuff.Mode.SRC_ATOP
        )
        requireView().findViewById<AppCompatTextView>(R.id.successTextView).text =
            getString(R.string.arg_already_success_text, partnerName)
        requireView().findViewById<TextView>(R.id.successTitle).text = partnerName
        // When this is false, the first button keeps its layout styling and gets no listener here.
        if (shouldShowPayDistributionUpdate()) {
            requireView().findViewById<View>(R.id.firstButton).background.setColorFilter(
                appModel.colorThemes.primaryButtonColor,
                PorterDuff.Mode.SRC_ATOP
            )
            requireView().findViewById<View>(R.id.firstButton).findViewById<AppCompatTextView>(R.id.label)
                .setTextColor(appModel.colorThemes.primaryButtonTextColor)
            val hasOneService = Belsaro.instance.config.linkItems?.size == 1
            // Three cases: UPDATE_SCHEDULED only swaps the prompt text; IDLE with navigateIfIdle
            // and a single link item starts the update and leaves the screen; anything else binds
            // the button.
            if (viewModel.accountLiveData.value?.accountDetails?.syncStatus == SyncStatus.UPDATE_SCHEDULED) {
                requireView().findViewById<AppCompatTextView>(R.id.successTextView).text =
                    getString(R.string.arg_pds_scheduled_prompt)
            } else if (viewModel.accountLiveData.value?.accountDetails?.syncStatus == SyncStatus.IDLE && navigateIfIdle && hasOneService) {
                // Locks out any button listener bound by an earlier render, so the update is not
                // sent twice.
                clickLocked = true
                viewModel.updatePd(
                    viewModel.accountLiveData.value?.id.toString(),
                    PayDistributionUpdateRequest(Belsaro.instance.config.payDistributionConfig!!)
                )
                val navController = view?.findNavController() ?: return
                // Navigates only while this fragment is still the current destination, so a repeat
                // render after leaving does not call an action the other destination lacks.
                when (navController.currentDestination?.id) {
                    R.id.dataPartnerAlreadySuccessFragment -> view?.findNavController()
                        ?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_dataPartnerConnectingFragment)
                    else -> {
                    }
                }
            } else {
                requireView().findViewById<View>(R.id.firstButton).setOnClickListener {
                    // The first tap locks further taps until onActivityCreated runs again.
                    if (clickLocked) return@setOnClickListener
                    clickLocked = true
                    viewModel.updatePd(
                        viewModel.accountLiveData.value?.id.toString(),
                        PayDistributionUpdateRequest(Belsaro.instance.config.payDistributionConfig!!)
                    )
                    // These flags are left on the activity-scoped AnimationModel before moving to
                    // the connecting screen.
                    animationModel.payDistributionUpdate = true
                    animationModel.updateFlow = true
                    Belsaro.instance.segment?.track(
                        TrackEvents.UPDATE_PAY_ALLOCATION_CLICK,
                        AnalyticsEvent(
                            accountId = viewModel.accountLiveData.value?.id,
                            partnerId = partnerDetails?.id,
                            source = "success_screen"
                        )
                    )
                    view?.findNavController()
                        ?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_dataPartnerConnectingFragment)
                }
                requireView().findViewById<View>(R.id.firstButton)
                    .findViewById<AppCompatTextView>(R.id.label).text =
                    getString(R.string.arg_update_pay_distribution)
            }
        }
    }

    /**
     * Builds a confirm dialog whose title is a padded TextView naming the configured company; only
     * the positive button starts the removal.
     */
    private fun showRemoveDialog(activity: FragmentActivity, accountId: String) {
        val tv = TextView(activity)
        // Padding values are in pixels, not dp.
        tv.setPadding(30, 30, 30, 20)
        tv.setTextColor(Color.BLACK)
        tv.textSize = 18f
        tv.text = getString(
            R.string.arg_remove_alert_title,
            Belsaro.instance.config.companyName
        )
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder
            .setCustomTitle(tv)
            .setNegativeButton(getString(R.string.arg_cancel), CancelDialogListener)
            .setPositiveButton(getString(R.string.arg_remove), RevokeConfirmListener(this, accountId))
        dialogBuilder.show()
    }

    /**
     * Loads the logo for the given partner into the partner logo view, with callbacks for success
     * and failure.
     */
    private fun loadPartnerLogo(it: PartnerResponse.PartnerDetails) {
        val logoImageView = requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)
        ImageLoader.load(logoImageView, it, LogoLoadedCallback(this), LogoFailedCallback(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing on purpose; AlertDialog dismisses itself after any button click.
     */
    object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(p0: DialogInterface?, p1: Int) {}
    }

    /**
     * Tracks the confirm click, then asks the view model to delete the account; the result returns
     * through removedLiveData, which SuccessfullyRemovedObserver handles.
     */
    class RevokeConfirmListener(private val fragment: DataPartnerAlreadySuccessFragment, private val accountId: String) : DialogInterface.OnClickListener {
        override fun onClick(p0: DialogInterface?, p1: Int) {
            Belsaro.instance.segment?.track(
                TrackEvents.REVOKE_ACCESS_CONFIRM_CLICK,
                AnalyticsEvent(
                    accountId = fragment.viewModel.accountLiveData.value?.id, partnerId = fragment.partnerDetails?.id
                )
            )
            fragment.viewModel.deleteAccount(accountId)
        }
    }

    class SuccessfullyRemovedObserver(private val fragment: DataPartnerAlreadySuccessFragment) : Observer<Event<*>> {
        override fun onChanged(t: Event<*>?) {
            // A null or already handled event leaves the screen in place.
            t?.getContentIfNotHandled() ?: return
            fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_successfullyRemovedFragment)
        }
    }

    /**
     * Each partner emission reloads the logo, sets the name and redraws with navigateIfIdle true.
     */
    class PartnerStateObserver(private val fragment: DataPartnerAlreadySuccessFragment) : Observer<PartnerConfig> {
        override fun onChanged(state: PartnerConfig?) {
            val partner = state?.dataPartner ?: return
            partner?.let {
                fragment.loadPartnerLogo(it)
            }
            fragment.partnerName = partner.name
            fragment.updateButtons(true)
            // This runs after updateButtons, so the maintenance image and disabled text replace
            // whatever the redraw set.
            if (partner.disabled) {
                fragment.requireView().findViewById<ImageView>(R.id.connectedPartnerImageView).setImageResource(R.drawable.arg_ic_maintenance)
                fragment.requireView().findViewById<AppCompatTextView>(R.id.successTextView).text = fragment.getString(R.string.arg_disabled_partner_label, fragment.partnerName)
            }
        }
    }

    /**
     * Drives the polling loop: a non-connected account posts another load, which emits again and
     * brings control back here.
     */
    class AccountStateObserver(private val fragment: DataPartnerAlreadySuccessFragment) : Observer<Account> {
        override fun onChanged(account: Account?) {
            account ?: return
            fragment.partnerName = account.partner?.name
            fragment.connectionStatus = account.partner?.status
            // A connected account is published to the main view model as details and session id,
            // the buttons are redrawn, and polling stops.
            if (fragment.connectionStatus == ConnectionStatus.CONNECTED) {
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.details?.value = account
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.sessionId?.value = account.id
                fragment.updateButtons(false)
                return
            }

            // An account without an id also ends the polling.
            val accountId = account.id ?: return
            // Until the account is connected, every account with a non-null id schedules another
            // fetch 3000 ms later.
            Handler().postDelayed(DelayedAccountReload(accountId, this), 3000)
        }

        /**
         * Reloads the account on behalf of the observer, reaching the view model through the
         * observer's fragment.
         */
        class DelayedAccountReload(private val accountId: String, private val observer: AccountStateObserver) : Runnable {
            override fun run() {
                observer.fragment.viewModel.loadAccount(accountId)
            }
        }
    }

    /**
     * Performs the initial delayed load posted from onActivityCreated; later loads come from
     * DelayedAccountReload.
     */
    class DelayedAccountLoad(private val accountId: String, private val fragment: DataPartnerAlreadySuccessFragment) : Runnable {
        override fun run() {
            fragment.viewModel.loadAccount(accountId)
        }
    }

    /**
     * Both logo callbacks are empty, so loading the logo has no effect on the rest of the screen.
     */
    class LogoLoadedCallback(private val fragment: DataPartnerAlreadySuccessFragment) : () -> Unit {
        override fun invoke() {
        }
    }

    class LogoFailedCallback(private val fragment: DataPartnerAlreadySuccessFragment) : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * The `!!` throws on a null event; a handled event is skipped, and anything else opens the
     * error screen.
     */
    class ErrorObserver(private val fragment: DataPartnerAlreadySuccessFragment) : Observer<Event<Boolean>> {
        override fun onChanged(t: Event<Boolean>?) {
            t!!.getContentIfNotHandled() ?: return
            fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_errorFragment)
        }
    }

    class TokenExpiredObserver(private val fragment: DataPartnerAlreadySuccessFragment) : Observer<Event<Boolean>> {
        override fun onChanged(t: Event<Boolean>?) {
            // Only unhandled content equal to true navigates; false, or content already consumed,
            // keeps the screen.
            val shouldNavigate: Boolean = t!!.getContentIfNotHandled() ?: return
            if (!shouldNavigate) {
                return
            }
            fragment.view?.findNavController()
                ?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_tokenExpireFragment)
        }
    }

    class BackClickListener(private val fragment: DataPartnerAlreadySuccessFragment) : View.OnClickListener {
        override fun onClick(p0: View?) {
            // Returns to the previous destination in the nav back stack.
            fragment.view?.findNavController()?.popBackStack()
        }
    }

    class CloseClickListener(private val fragment: DataPartnerAlreadySuccessFragment) : View.OnClickListener {
        override fun onClick(p0: View?) {
            // Finishes the whole host activity rather than just this screen.
            fragment.activity?.finish()
        }
    }
}
