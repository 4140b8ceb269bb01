/*
 * Shows a connecting screen while an account's link to a data partner is polled, then routes to
 * the next screen based on the account's connection and sync status. onActivityCreated gets the
 * activity-scoped view models, attaches LiveData observers and toolbar listeners, then starts or
 * resumes the LoadingCircle animators from progress kept in AnimationModel. AccountStateObserver
 * reloads the account every 3 s until a settled status arrives. Settled outcomes mark the circle
 * finished and either navigate at once (failures) or schedule a TimerTask on navigationTimer that,
 * 1100 ms later, dismisses the action sheet on the UI thread and navigates. The back button pauses
 * the animators, saves progress and shows a bottom sheet whose Cancel resumes them.
 */
package com.belsaro.fragments

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.response.Account
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.PartnerResponse
import com.belsaro.api.response.SyncStatus
import com.belsaro.components.ActionSheetItem
import com.belsaro.components.LoadingCircle
import com.belsaro.components.ModalBottomSheet
import com.belsaro.helpers.Event
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.ScreenEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ActionSheetModel
import com.belsaro.viewmodel.AnimationModel
import com.belsaro.viewmodel.PartnerConfig
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class DataPartnerConnectingFragment : Fragment() {

    private lateinit var accountModel: AccountViewModel
    private lateinit var animationModel: AnimationModel
    private lateinit var actionSheetModel: ActionSheetModel

    /**
     * Set in onCreateView, so the first account value AccountStateObserver receives after each
     * view creation is dropped; when accountLiveData already holds a value, that is the one
     * LiveData replays on subscription.
     */
    private var skipNextUpdate = false

    /**
     * Starts at 4 or 5 on a first run; setSubtitleToPhase writes it and then puts it back to
     * basePhase.
     */
    private var phase = 1

    private var dotCount = 0

    private var actionSheet: ModalBottomSheet? = null
    /**
     * Lower-cased partner slug set by PartnerStateObserver and sent with the loader analytics
     * event.
     */
    private var partnerSlug: String = ""

    /**
     * The phase for which setSubtitleToPhase leaves the subtitle unchanged; it is never
     * reassigned, so it stays 1.
     */
    private var basePhase = 1

    /**
     * Read once in onActivityCreated, "" when no partner config is loaded yet; used in the
     * security note and the action sheet message.
     */
    private var partnerName = ""

    // One timer thread runs every scheduled navigation; it is cancelled when the fragment is destroyed.
    private val navigationTimer = Timer("Navigating", false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A translationZ of 1 draws this view above siblings with a lower Z.
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set again on every view creation, including a return from the back stack.
        skipNextUpdate = true
        return inflater.inflate(R.layout.arg_fragment_data_partner_connecting, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so these models outlive this fragment's view and are the same
        // instances other fragments of the activity get.
        accountModel = ViewModelProviders.of(activity!!).get(AccountViewModel::class.java)
        animationModel = ViewModelProviders.of(activity!!).get(AnimationModel::class.java)
        actionSheetModel = ViewModelProviders.of(activity!!).get(ActionSheetModel::class.java)
        (activity as? BelsaroMainActivity)?.viewModel?.partner?.observe(viewLifecycleOwner, PartnerStateObserver(this))
        accountModel.accountLiveData.observe(viewLifecycleOwner, AccountStateObserver(this))

        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver(this))
        accountModel.failureLiveData.observe(viewLifecycleOwner, ErrorNavigationObserver(this))

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener(ToolbarBackListener(this))
        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener(ToolbarCloseListener(this))

        val linkItems = Belsaro.instance.config.linkItems

        // With a single link item there is nothing to go back to, so only closing is offered
        linkItems?.let {
            if (it.size == 1) {
                requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.GONE
            }
        }

        requireView().findViewById<LoadingCircle>(R.id.animation).apply loadingCircle@{
            model = animationModel

            phaseCallback = { setSubtitleToPhase(it) }
            dotSetCallback = { setDotAnimationText(it) }

            // Resume from the progress saved when the animation was interrupted
            if (model?.savedProgress != 0) {
                // The saved value is used once and then zeroed, so a later fresh view does not
                // resume from stale progress.
                savedElapsed = model?.savedProgress ?: 0
                model?.savedProgress = 0
            }

            // First run: only the solo progress bar is visible.
            if (model?.isFirstRun == true) {

                findViewById<ProgressBar>(R.id.progressBar3).visibility = View.GONE

                findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE

                findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE

                findViewById<ProgressBar>(R.id.progressBarSolo).visibility = View.VISIBLE

                // Phase 5 maps to the "Updating" subtitle and 4 to "Confirming" in
                // setSubtitleToPhase; wasSolo is consumed here.
                phase = if (model?.wasSolo == true) 5 else 4
                model?.wasSolo = false

                startLoading()

                // 240000 ms is four minutes; animating 0..240000 over that duration makes the
                // value equal elapsed milliseconds.
                val duration = 240000

                mainAnimator = ValueAnimator.ofInt(0, duration).apply {
                    setDuration(duration.toLong())
                    addUpdateListener(LoadingCircle.SoloProgressListener(this@loadingCircle))
                    start()
                }

                val pulseExpand = 0.48f * Resources.getSystem().displayMetrics.widthPixels

                // Counts 0..30 and back every second, forever.
                pulseAnimator = ValueAnimator.ofInt(0, 30).apply {
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    setDuration(1000)
                    addUpdateListener(LoadingCircle.PulseListener(this@loadingCircle, pulseExpand))
                    start()
                }

                model?.isFirstRun = false
            } else {

                val duration = 240000

                // Resume keeps the same rate and end: with savedElapsed 60000 the animator runs
                // 60000..240000 over 180000 ms.
                mainAnimator = ValueAnimator.ofInt(savedElapsed, duration).apply {
                    setDuration((duration - savedElapsed).toLong())
                    addUpdateListener(LoadingCircle.ResumeProgressListener(this@loadingCircle))
                    start()
                }

                val pulseExpand = 0.74f * Resources.getSystem().displayMetrics.widthPixels

                pulseAnimator = ValueAnimator.ofInt(0, 30).apply {
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    setDuration(1000)
                    addUpdateListener(LoadingCircle.ResumePulseListener(this@loadingCircle, pulseExpand))
                    start()
                }
            }

            val dotsDuration = 1000
            // Counts 1..4 each second; setDotAnimationText caps the count at 3, so values 3 and 4
            // both show three dots.
            dotAnimator = ValueAnimator.ofInt(1, 4).apply {
                setDuration(dotsDuration.toLong())
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener(LoadingCircle.DotListener(this@loadingCircle))
                start()
            }
        }

        if (Resources.getSystem().displayMetrics.widthPixels < 600) {
            // Sizes are raw pixels, applied only on screens narrower than 600 px.
            view?.findViewById<View>(R.id.view2)?.layoutParams?.width = 70
            view?.findViewById<View>(R.id.view2)?.layoutParams?.height = 70
        }

        partnerName = (activity as? BelsaroMainActivity)?.viewModel?.partner?.value?.dataPartner?.name ?: ""

        // The note combines the partner name read above with the configured company name.
        requireView().findViewById<AppCompatTextView>(R.id.dataPartnerSuccessProgressNote).text = getString(R.string.arg_connecting_security_notice_text_with_company, partnerName, Belsaro.instance.config.companyName)
    }

    override fun onResume() {
        super.onResume()
        view?.let { view ->
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the soft keyboard every time the screen resumes.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending navigation tasks never run after the fragment is destroyed; a cancelled Timer
        // accepts no further schedules.
        navigationTimer.cancel()
    }

    private fun setLoadingFinished() {
        // Called before every navigation except the email MFA branch of handleFailure.
        requireView().findViewById<LoadingCircle>(R.id.animation).finished = true
    }

    /**
     * Strips every "." from the current subtitle, then appends min(dotCount, 3) dots; with
     * "Confirming." and 2 the text becomes "Confirming..". A count of 0 or less leaves no dots.
     */
    private fun setDotAnimationText(dotCount: Int) {
        val textView = view?.findViewById<TextView>(R.id.connectingSubtitle)
        var text = textView?.text.toString().replace(".", "")
        var dots = dotCount
        if (dots > 3) {
            dots = 3
        }
        if (dots > 0) {
            for (dt in 1..dots) {
                text += "."
            }
        }
        textView?.text = text
    }

    class ToolbarBackListener(private val fragment: DataPartnerConnectingFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            fragment.requireView().findViewById<LoadingCircle>(R.id.animation).apply {
                mainAnimator?.pause()
                pulseAnimator?.pause()
                dotAnimator?.pause()
                model?.savedProgress = savedElapsed

                fragment.showActionSheet()
            }
        }
    }

    class ToolbarCloseListener(private val fragment: DataPartnerConnectingFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Records "x" as the analytics close source before finishing the activity.
            Belsaro.instance.segment?.closeSource = "x"
            fragment.activity?.finish()
        }
    }

    /**
     * Loads the partner logo and sends the LOADER_OPEN event with the slug and the config's id;
     * the slug's !! throws if the partner has no slug.
     */
    private class PartnerStateObserver(private val fragment: DataPartnerConnectingFragment) : Observer<PartnerConfig> {
        override fun onChanged(newPartnerDetails: PartnerConfig?) {
            newPartnerDetails?.dataPartner?.let { fragment.loadPartnerLogo(it) }

            // The formatted title is not assigned anywhere; a null partner config leaves the rest
            // undone.
            fragment.getString(R.string.arg_connecting_toolbar_title, (newPartnerDetails ?: return).dataPartner.name)

            fragment.partnerSlug = newPartnerDetails.dataPartner.slug!!.toLowerCase()

            Belsaro.instance.segment?.track(ScreenEvents.LOADER_OPEN, AnalyticsEvent(
                    partnerSlug = fragment.partnerSlug,
                    viewName = newPartnerDetails.id
            ))
        }
    }

    /**
     * Turns each account update into either another poll or a navigation; each poll reloads the
     * account through accountModel, and the reloaded value arrives back here, closing the loop.
     */
    private class AccountStateObserver(private val fragment: DataPartnerConnectingFragment) : Observer<Account> {
        override fun onChanged(newAccount: Account?) {
            val sharedModel = (fragment.activity as? BelsaroMainActivity)?.viewModel

            if (fragment.skipNextUpdate) {
                fragment.skipNextUpdate = false
                return
            }

            // No known status yet: poll the account again after a delay
            if (null == newAccount?.partner?.status) {
                // The session id is published even while polling, so it is set before any outcome.
                sharedModel?.sessionId?.value = newAccount?.id

                newAccount?.id?.let {
                    // Handler() binds to the current thread's looper; this observer runs on the
                    // main thread, so the retry runs there after 3000 ms.
                    Handler().postDelayed(RetryStatusRunnableAlt(it, this), 3000)
                }

                return
            }

            // CONNECTED dispatches on the sync status; ERROR fails; AWAITING_MFA goes to
            // two-factor; any other status polls again.
            when (newAccount.partner.status) {
                ConnectionStatus.CONNECTED -> {
                    when (newAccount.accountDetails?.syncStatus) {
                        SyncStatus.USER_ACTION_REQUIRED -> {
                            sharedModel?.details?.value = newAccount
                            sharedModel?.sessionId?.value = newAccount.id
                            fragment.accountModel.mfaType = newAccount.accountDetails.clientConfig?.type
                            fragment.accountModel.linkConfig = newAccount.accountDetails.clientConfig
                            fragment.scheduleTwoFactorNavigation()
                        }
                        // Three settled sync statuses all lead to the success screen.
                        SyncStatus.SUCCESS, SyncStatus.UPDATE_SCHEDULED, SyncStatus.IDLE -> {
                            sharedModel?.details?.value = newAccount
                            sharedModel?.sessionId?.value = newAccount.id
                            fragment.scheduleSuccessNavigation()
                        }
                        SyncStatus.AWAITING_CONFIRMATION -> {
                            sharedModel?.details?.value = newAccount
                            sharedModel?.sessionId?.value = newAccount.id
                            fragment.scheduleDataPdsNavigation()
                        }
                        // Still in progress: only the session id is published and the account is
                        // polled again in 3 s; details stay unchanged.
                        SyncStatus.UPDATING, SyncStatus.SCANNING, SyncStatus.AWAITING_CONNECTION -> {
                            sharedModel?.sessionId?.value = newAccount.id

                            newAccount.id?.let {
                                Handler().postDelayed(RetryStatusRunnable(it, this), 3000)
                            }
                        }
                        SyncStatus.ERROR -> {
                            sharedModel?.details?.value = newAccount
                            sharedModel?.sessionId?.value = newAccount.id
                            fragment.handleFailure()
                        }
                        else -> {
                            sharedModel?.details?.value = newAccount
                            sharedModel?.sessionId?.value = newAccount.id
                            fragment.handleFailure()
                        }
                    }
                }
                ConnectionStatus.ERROR -> {
                    sharedModel?.details?.value = newAccount
                    sharedModel?.sessionId?.value = newAccount.id
                    fragment.handleFailure()
                }
                ConnectionStatus.AWAITING_MFA -> {
                    sharedModel?.details?.value = newAccount
                    sharedModel?.sessionId?.value = newAccount.id
                    fragment.accountModel.mfaType = newAccount.mfaType
                    fragment.scheduleTwoFactorNavigation()
                }
                else -> {
                    sharedModel?.sessionId?.value = newAccount.id

                    newAccount.id?.let {
                        Handler().postDelayed(RetryStatusRunnableAlt(it, this), 3000)
                    }
                }
            }
        }

        /**
         * Reloads the account after the delay; both runnables call the same loadAccount.
         */
        class RetryStatusRunnable(private val accountId: String, private val observer: AccountStateObserver) : Runnable {
            override fun run() {
                observer.fragment.accountModel.loadAccount(accountId)
            }
        }

        class RetryStatusRunnableAlt(private val accountId: String, private val observer: AccountStateObserver) : Runnable {
            override fun run() {
                observer.fragment.accountModel.loadAccount(accountId)
            }
        }
    }

    private class ErrorNavigationObserver(private val fragment: DataPartnerConnectingFragment) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>?) {
            // Event hands out its content once, so a value replayed to a recreated view does not
            // navigate twice; any content, true or false, triggers the error route here.
            val shouldHandleEvent = event!!.getContentIfNotHandled()

            shouldHandleEvent?.let {
                fragment.setLoadingFinished()

                // 1100 ms matches the delay of every other scheduled navigation.
                fragment.navigationTimer.schedule(ErrorNavigationTask(fragment), 1100)
            }
        }
    }

    private class TokenExpireObserver(private val fragment: DataPartnerConnectingFragment) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>?) {
            val content = event!!.getContentIfNotHandled()

            content?.let {
                // Unlike the error observer, only a true value leads to the token-expired screen.
                if (it) {

                    fragment.setLoadingFinished()

                    fragment.navigationTimer.schedule(TokenExpireTask(fragment), 1100)
                }
            }
        }
    }

    /**
     * Passed to ImageLoader for both outcomes; neither takes any action.
     */
    private object LoadSuccessCallback : () -> Unit {
        override fun invoke() {

        }
    }

    private object LoadFailureCallback : () -> Unit {
        override fun invoke() {

        }
    }

    /**
     * TimerTask runs on the timer thread, so the UI work is posted to the main thread; nothing
     * happens if the activity or view is already gone.
     */
    class NavigateToSuccessTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                fragment.view?.let {
                    it.findNavController().navigate(R.id.action_dataPartnerConnectingFragment_to_dataPartnerSuccessFragment)
                }
            }
        }
    }

    class NavigateToPdsTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                fragment.view?.let {
                    it.findNavController().navigate(R.id.action_dataPartnerConnectingFragment_to_dataPartnerPDSFragment)
                }
            }
        }
    }

    class NavigateToTwoFactorTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                fragment.view?.let {
                    it.findNavController().navigate(R.id.action_dataPartnerConnectingFragment_to_dataPartnerTwoFactorAuthFragment)
                }
            }
        }
    }

    private class ErrorNavigationTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                fragment.view?.let {
                    it.findNavController().navigate(R.id.action_dataPartnerConnectingFragment_to_errorFragment)
                }
            }
        }
    }

    private class TokenExpireTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                fragment.view?.let {
                    it.findNavController().navigate(R.id.action_dataPartnerConnectingFragment_to_tokenExpireFragment)
                }
            }
        }
    }

    /**
     * The only scheduled route that also clears the stored error before navigating.
     */
    private fun scheduleTwoFactorNavigation() {
        setLoadingFinished()
        // A new MFA request: an error left by an earlier step (e.g. the login) is not this one's
        accountModel.clearError()

        navigationTimer.schedule(NavigateToTwoFactorTask(this), 1100)
    }

    private fun handleFailure() {
        val sharedModel = (activity as? BelsaroMainActivity)?.viewModel
        // The partner error code takes precedence over the account-details code; with neither, the
        // key is "". A key with no entry takes the mapping's "" entry; the !! throws if no mapping
        // is loaded.
        val errorKey = sharedModel?.details?.value?.partner?.errorCode ?: sharedModel?.details?.value?.accountDetails?.errorCode ?: ""
        // Example: partner errorCode null and details errorCode "invalid_mfa" give the key
        // "invalid_mfa"; if the mapping lacks it, the "" entry is used.
        val errorDetails = sharedModel?.errorMapping?.value!!.let { it[errorKey] ?: it.getValue("") }

        // An email-based MFA that failed goes straight to the already-error screen, without
        // finishing the circle and without a delay.
        val navigateId = if (errorKey == "invalid_mfa" && accountModel.mfaType == "email_address") {
            accountModel.setError(errorDetails)
            view?.findNavController()?.navigate(R.id.action_dataPartnerConnectingFragment_to_dataPartnerAlreadyErrorFragment)
            return
        } else {
            // nextStep picks the route: "mfa" back to two-factor, "login" to the login screen,
            // anything else to the already-error screen.
            when (errorDetails.nextStep) {
                "mfa" -> R.id.action_dataPartnerConnectingFragment_to_dataPartnerTwoFactorAuthFragmentBack
                "login" -> R.id.action_dataPartnerConnectingFragment_to_dataPartnerLoginFragment
                else -> R.id.action_dataPartnerConnectingFragment_to_dataPartnerAlreadyErrorFragment
            }
        }

        var finalNavigateId = navigateId

        // A failed MFA attempt can only be retried when the client config is known
        if (errorDetails.nextStep == "mfa" && sharedModel.details.value?.accountDetails?.errorCode == "invalid_mfa") {
            // Example: nextStep "mfa", details code "invalid_mfa" and no client config switch the
            // route to the already-error screen.
            sharedModel.details.value?.accountDetails?.clientConfig?.let {
                accountModel.mfaType = sharedModel.details.value?.accountDetails?.clientConfig?.type
                accountModel.linkConfig = sharedModel.details.value?.accountDetails?.clientConfig
            } ?: run {
                finalNavigateId = R.id.action_dataPartnerConnectingFragment_to_dataPartnerAlreadyErrorFragment
            }
        }

        // The error is stored before navigating so the destination can read it from the shared
        // account model.
        accountModel.setError(errorDetails)

        setLoadingFinished()

        // Failures navigate at once, unlike the 1100 ms delay of the scheduled routes.
        view?.findNavController()?.navigate(finalNavigateId)
    }

    private fun scheduleSuccessNavigation() {
        setLoadingFinished()

        navigationTimer.schedule(NavigateToSuccessTask(this), 1100)
    }

    private fun scheduleDataPdsNavigation() {
        setLoadingFinished()

        navigationTimer.schedule(NavigateToPdsTask(this), 1100)
    }

    private fun dismissActionSheet() {
        (fragmentManager?.findFragmentByTag("ConnectingActionSheet") as BottomSheetDialogFragment?)?.dismissAllowingStateLoss()
    }

    /**
     * Phases 2 to 5 set their subtitle; any phase other than basePhase then resets phase to
     * basePhase and shows one dot. Example: phase 3 gives "Transmitting" and then "Transmitting.".
     */
    private fun setSubtitleToPhase(phase: Int) {
        this.phase = phase
        if (phase != basePhase) {
            when (phase) {
                2 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Authenticating"
                3 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Transmitting"
                4 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Confirming"
                5 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Updating"
            }

            this.phase = basePhase
            dotCount = 0
            setDotAnimationText(1)
        }
    }

    private fun showActionSheet() {
        val list = ArrayList<ActionSheetItem>()

        // The third argument is the action index passed to bottomAction: 0 (Back to Search) leaves,
        // "Cancel" (1) resumes the animation the back click paused.
        list.add(list.size, ActionSheetItem("Back to Search", { bottomAction(it) }, 0, true))
        list.add(list.size, ActionSheetItem("Cancel", { bottomAction(it) }, 1, false))

        // Items, title and message go into the activity-scoped ActionSheetModel before the sheet
        // is shown.
        actionSheetModel.items = list
        actionSheetModel.title = getString(R.string.arg_may_stop_progress)

        actionSheetModel.message = getString(R.string.arg_not_yet_connected, partnerName, Belsaro.instance.config.companyName)
        actionSheetModel.showCancel = false

        (fragmentManager)?.let {
            actionSheet = ModalBottomSheet().apply {
                // The tag must match the one dismissActionSheet looks up.
                show(it, "ConnectingActionSheet")
            }
        }
    }

    private fun bottomAction(action: Int) {
        when (action) {
            // Back to Search hands the press to the activity's back handling.
            0 -> activity?.onBackPressed()
            // Cancel resumes the animators paused by ToolbarBackListener; the saved progress stays
            // in the model.
            1 -> view?.findViewById<LoadingCircle>(R.id.animation)?.apply {
                mainAnimator?.resume()
                pulseAnimator?.resume()
                dotAnimator?.resume()
            }
        }
    }

    private fun loadPartnerLogo(details: PartnerResponse.PartnerDetails) {
        // requireView throws without a view; the calling observer is tied to viewLifecycleOwner,
        // so it runs only while the view exists.
        val logoImageView = requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)
        ImageLoader.load(logoImageView, details, LoadSuccessCallback, LoadFailureCallback)
    }

}
