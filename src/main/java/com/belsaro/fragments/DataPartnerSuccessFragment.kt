/*
 * Shows the success screen after a data partner account is linked: it animates a checkmark in,
 * themes and labels two footer buttons, and picks the success wording. onViewCreated only runs the
 * view animations, while onActivityCreated fetches the activity-scoped AccountViewModel and
 * AppModel, wires the buttons and observes partner data, failure events and token expiry to update
 * text or navigate away. The companion helpers read the global config, appModel and the partner
 * snapshot to decide button visibility, prompts and analytics names. Because they touch appModel,
 * they may only run after onActivityCreated has assigned it.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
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
import com.belsaro.api.response.PartnerResponse
import com.belsaro.api.response.SyncStatus
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel

class DataPartnerSuccessFragment : Fragment() {

    private lateinit var viewModel: AccountViewModel
    private lateinit var appModel: AppModel
    /**
     * Snapshot of the activity's current data partner, assigned at the end of onActivityCreated.
     * isPayDistributionFlow reads it for consent, and the back-to-search click reads it for the
     * analytics partner id.
     */
    private var partner: PartnerResponse.PartnerDetails? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_data_partner_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raising the Z translation draws this screen above sibling views with a lower elevation
        // in the same container.
        ViewCompat.setTranslationZ(view, 1f)

        val scaleAnimation = ScaleAnimation(
            1f,
            0.6f,
            1f,
            0.6f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        scaleAnimation.fillAfter = true
        scaleAnimation.duration = 700

        val alphaAnimation = AlphaAnimation(1f, 0f)
        alphaAnimation.fillAfter = true
        alphaAnimation.duration = 700

        // The Y delta runs from -70 to 0, so the checkmark slides down 70 pixels into its laid-out
        // position while fadeIn brings its alpha from 0 to 1. Both last 700 ms.
        val move = TranslateAnimation(0f, 0f, -70f, 0f)
        move.fillAfter = true
        move.duration = 700

        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.fillAfter = true
        fadeIn.duration = 700

        // With false, each child keeps its own interpolator instead of sharing the set's. Only
        // this set is started, on checkmarkImage.
        val set = AnimationSet(false)
        set.addAnimation(fadeIn)
        set.addAnimation(move)
        val checkmarkImage = requireView().findViewById<ImageView>(R.id.checkmarkImage)
        checkmarkImage.startAnimation(set)

        val rotate = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )

        rotate.duration = 1400
        rotate.repeatCount = Animation.INFINITE
        rotate.interpolator = LinearInterpolator()

        val set2 = AnimationSet(false)
        set2.addAnimation(scaleAnimation)
        set2.addAnimation(alphaAnimation)
        set2.addAnimation(rotate)
    }

    override fun onResume() {
        super.onResume()
        if (view != null) {
            // The keyboard may still be open from an earlier input screen. The view token
            // identifies the window whose soft input is dismissed.
            val imm = view!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both models are scoped to the activity, so state such as pluginName, sessionId and
        // permissions is shared with the other screens of the flow.
        viewModel = ViewModelProviders.of(activity!!).get(AccountViewModel::class.java)
        appModel =
            ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)

        val logoUrl = ImageLoader.logoUrl(appModel.pluginName.value)
        val holder = requireView().findViewById<AppCompatImageView>(R.id.successLoginHolder)
        ImageLoader.load(
            logoUrl,
            holder,
            null,
            null
        )

        // With exactly one configured link item the first button reads as a plain back action.
        // Otherwise it invites adding another account.
        val backBtnText = if (isSingleLinkItem()) R.string.arg_success_back else R.string.arg_success_add_another_account
        requireView().findViewById<View>(R.id.addAnotherAccountButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.primaryButtonTextColor)
        requireView().findViewById<View>(R.id.addAnotherAccountButton).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        // SRC_ATOP tints only the drawable's opaque pixels, so the rounded corners keep their
        // shape in the theme colour.
        requireView().findViewById<View>(R.id.addAnotherAccountButton).background.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<View>(R.id.addAnotherAccountButton).findViewById<AppCompatTextView>(R.id.label).setText(getString(backBtnText))

        requireView().findViewById<View>(R.id.exitButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.secondaryButtonTextColor)
        requireView().findViewById<View>(R.id.exitButton).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        requireView().findViewById<View>(R.id.exitButton).background.setColorFilter(appModel.colorThemes.secondaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        // A configured exitButtonTitle overrides the bundled done string.
        val exitButtonText = if (Belsaro.instance.config.exitButtonTitle != null) Belsaro.instance.config.exitButtonTitle else getString(R.string.arg_done)
        requireView().findViewById<View>(R.id.exitButton).findViewById<AppCompatTextView>(R.id.label).setText(exitButtonText)

        requireView().findViewById<View>(R.id.addAnotherAccountButton).setOnClickListener {
            // add another
            val eventName = if (isPayDistributionFlow()) "pd_success" else "connection_success"
            // The origin names which success variant the user left from. onBackPressed then
            // returns to the previous screen in the back stack.
            Belsaro.instance.segment?.track(TrackEvents.BACK_TO_SEARCH_CLICK, AnalyticsEvent (
                partnerId = partner?.id,
                origin = eventName,
                sessionId = appModel.sessionId.value
            ))
            (activity)?.onBackPressed()
        }

        requireView().findViewById<View>(R.id.exitButton).setOnClickListener {
            // closeSource is set before finish so the segment object holds the footer as the
            // reason for closing.
            Belsaro.instance.segment?.closeSource = "footer_button"
            (activity)?.finish()
        }
        // Example: linkItems of size 1 hides the button even when showBackToSearchButton is true.
        // A null list counts as not single, so only the config flag decides.
        if (isSingleLinkItem() || !Belsaro.instance.config.showBackToSearchButton) {
            requireView().findViewById<View>(R.id.addAnotherAccountButton).visibility = View.GONE
        }

        if (isSingleLinkItem()) {
            requireView().findViewById<AppCompatImageView>(R.id.successExitButton).visibility = View.GONE
        }

        (activity as? BelsaroMainActivity)?.viewModel?.partner?.observe(viewLifecycleOwner, Observer {
            // The observer runs on every partner emission. Each time it reloads the logo,
            // recomputes the text and sends another screen-open event.
            it?.dataPartner?.let { dataPartner ->
                loadPartnerLogo(dataPartner)
            }
            var successText = getString(R.string.arg_success_text)
            if (isPayDistributionFlow()) {
                val syncStatus = appModel.details.value?.accountDetails?.syncStatus
                // In the pay distribution flow, a scheduled update also swaps the title to
                // submitted. Any other status keeps the default title and shows the success
                // prompt.
                if(syncStatus == SyncStatus.UPDATE_SCHEDULED) {
                    successText =  getString(R.string.arg_pds_scheduled_prompt)
                    requireView().findViewById<TextView>(R.id.successTitleTextView).text = getString(R.string.arg_submitted)
                } else {
                    successText = getString(R.string.arg_pds_success_prompt)
                }
            }
            requireView().findViewById<TextView>(R.id.successTextView).text = successText
            val payDistributionFlow = isPayDistributionFlow()
            val eventName = if (payDistributionFlow) "pd_success" else "connection_success"
            Belsaro.instance.segment?.track(ScreenEvents.CONNECTION_SUCCESS_OPEN, AnalyticsEvent (
                partnerId = it?.dataPartner?.id,
                flow = eventName,
                sessionId = appModel.sessionId.value
            ))
        })

        viewModel.failureLiveData.observe(viewLifecycleOwner, Observer {
            // Navigation happens only when getContentIfNotHandled returns content. A null result
            // means nothing new arrived for this fragment to act on.
            val consumed = it.getContentIfNotHandled()
            if (consumed != null) {
                view?.findNavController()?.apply {
                    navigate(R.id.action_dataPartnerSuccessFragment_to_errorFragment)
                }
            }
        })
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, Observer {
            val consumed = it.getContentIfNotHandled()
            // The content is a Boolean, so only a true, unhandled value leads to the token-expired
            // screen.
            if (consumed != null && consumed) {
                view?.findNavController()?.apply {
                    navigate(R.id.action_dataPartnerSuccessFragment_to_tokenExpireFragment)
                }
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.successToolbarCloseHolder)
            .setOnClickListener {
                // Closing from the toolbar holder records a different close source than the footer
                // exit button.
                Belsaro.instance.segment?.closeSource = "android_back_button"
                (activity)?.finish()
            }

        // This is assigned after the observers are registered. LiveData delivers to them only once
        // the view lifecycle is started, so the partner observer's call to isPayDistributionFlow
        // already sees this value.
        partner = (activity as? BelsaroMainActivity)?.viewModel?.partner?.value?.dataPartner
    }

    companion object {
        /**
         * Returns true only when linkItems is non-null and holds exactly one entry. A list with
         * two items, or an empty one, gives false.
         */
        private fun isSingleLinkItem(): Boolean {
            val linkItems = Belsaro.instance.config.linkItems
            if (linkItems != null) {
                return linkItems.size == 1
            }
            return false
        }

        /**
         * Every condition must hold, in order: a payDistributionConfig exists, the permissions
         * include update-pay-distribution, the partner's consent is enabled (a null partner gives
         * false), the sync status is not IDLE, and payDistributionUpdateFlow is on. A null sync
         * status is not IDLE, so it passes that check.
         */
        private fun DataPartnerSuccessFragment.isPayDistributionFlow(): Boolean {
            val shouldProcessPayDistrConfig = Belsaro.instance.config.payDistributionConfig != null
            if (shouldProcessPayDistrConfig) {
                val isAvailable = appModel.permissions.value?.contains("update-pay-distribution")!!
                if (isAvailable) {
                    val shouldUpdatePayDistr = partner?.distribution?.consent?.enabled ?: false
                    if (shouldUpdatePayDistr) {
                        // Check sync process status
                        val isSupportUpdate = appModel.details.value?.accountDetails?.syncStatus != SyncStatus.IDLE
                        if (isSupportUpdate && Belsaro.instance.config.payDistributionUpdateFlow) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * The partner details object itself, not a URL, is handed to ImageLoader along with the
         * partner logo view.
         */
        private fun DataPartnerSuccessFragment.loadPartnerLogo(dataPartner: PartnerResponse.PartnerDetails?) {
            ImageLoader.load(
                requireView().findViewById<AppCompatImageView>(
                    R.id.partnerLogoImageView
                ), dataPartner, null, null)
        }
    }
}
