/*
 * Runs the data partner multi-factor step, where the user enters or confirms a code before the
 * connection continues. onActivityCreated picks up the view models, registers the observers and
 * renders the prompt, hint and resend button for the current mfa type. Tapping connect opens the
 * connecting screen and then posts the code, either as a user action while accountModel.linkConfig
 * is set or as a plain MFA request. Errors on the account model replace the instructions with a
 * type-specific message, and any edit to the code clears the error again. The resend button
 * re-sends the account request built from the session credentials, the partner id and the
 * permissions.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.request.AccountRequest
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.request.MfaCodeRequest
import com.belsaro.api.request.MfaRequest
import com.belsaro.api.response.PartnerResponse
import com.belsaro.components.ActionSheetItem
import com.belsaro.components.ModalBottomSheet
import com.belsaro.helpers.ErrorMessages
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.ScreenEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ActionSheetModel
import com.belsaro.viewmodel.AnimationModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.StatusViewModel

class DataPartnerMfaFragment : Fragment() {

    /**
     * Each getter runs requireView().findViewById on every access, so none of these may be read
     * before onCreateView returns or after the view is destroyed, where requireView throws.
     */
    private val mfaLoginHolder get() = requireView().findViewById<ImageView>(R.id.mfaLoginHolder)
    private val partnerLogoImageView get() = requireView().findViewById<ImageView>(R.id.partnerLogoImageView)
    private val toolbarBackHolder get() = requireView().findViewById<View>(R.id.toolbarBackHolder)
    private val btnConnect get() = requireView().findViewById<Button>(R.id.btnConnect)
    private val MfaResendButton get() = requireView().findViewById<Button>(R.id.MfaResendButton)
    private val codeEditText get() = requireView().findViewById<EditText>(R.id.codeEditText)
    private val mfaTextView get() = requireView().findViewById<TextView>(R.id.mfaTextView)
    private val errorText get() = requireView().findViewById<TextView>(R.id.errorText)

    private lateinit var viewModel: StatusViewModel
    private lateinit var accountModel: AccountViewModel
    private lateinit var appModel: AppModel
    private lateinit var animationModel: AnimationModel
    private lateinit var actionSheetModel: ActionSheetModel

    // Partner id from the latest data partner emission, sent with the resend request. It stays
    // empty until the first emission arrives.
    private var partnerId: String = ""
    /**
     * Lets the connect button submit only once per onActivityCreated, and is reset to false there.
     */
    private var submitted = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.arg_fragment_data_partner_two_factor_auth, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A Z translation of 1 draws this view above sibling views that have a lower Z in the same
        // parent.
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        submitted = false

        // StatusViewModel belongs to this fragment, while the other four belong to the activity
        // and so share state with other screens. The activity!! calls and the BelsaroMainActivity
        // casts throw if the fragment is detached or hosted by a different activity.
        viewModel = ViewModelProviders.of(this).get(StatusViewModel::class.java)
        accountModel = ViewModelProviders.of(activity!!).get(AccountViewModel::class.java)
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)
        animationModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AnimationModel::class.java)
        actionSheetModel = ViewModelProviders.of(activity!!).get(ActionSheetModel::class.java)

        val url = ImageLoader.logoUrl(appModel.pluginName.value)
        ImageLoader.load(url, mfaLoginHolder, null, null)

        (activity as? BelsaroMainActivity)?.let {
            it.viewModel?.let {
                // Each partner emission reloads the partner logo and refreshes partnerId, which
                // the resend click sends.
                it.partner.observe(this, Observer { partner ->
                    partner?.dataPartner?.let { loadPartnerLogo(it) }
                    partnerId = partner.dataPartner.id
                })
            }
        }

        viewModel.resendFailed.observe(this, Observer {
            // getContentIfNotHandled yields the event only on its first read, so a later observer
            // does not navigate to the error screen a second time for the same failure.
            it.getContentIfNotHandled()?.let {
                view?.findNavController()?.navigate(
                    R.id.action_dataPartnerAlreadyTwoFactorFragment_to_errorFragment
                )
            }
        })

        Api.instance.showTokenExpireError.observe(this, Observer {
            // The content is a nullable Boolean that turns null once it has been handled, so the
            // comparison with true is needed to navigate.
            if (it.getContentIfNotHandled() == true) {
                view?.findNavController()?.navigate(
                    R.id.action_dataPartnerTwoFactorAuthFragment_to_tokenExpireFragment
                )
            }
        })

        btnConnect.setOnClickListener {
            // A blank code is rejected only while the field is visible. For
            // email_link_confirmation the field is GONE, so an empty field still goes on to
            // submit. Taps after the first submission only tint the field.
            if (isBlank(codeEditText) && codeEditText.visibility != View.GONE) {
                highlightCodeField()
            } else if (!submitted) {
                submitted = true
                styleCodeField()
                // Connecting opens before the code goes, so the reply reaches it as a fresh status
                navigateToConnecting()
                submitMfaCode()
            } else {
                highlightCodeField()
            }
        }

        toolbarBackHolder.setOnClickListener {
            showActionSheet()
        }

        MfaResendButton.setOnClickListener {
            activity?.let {
                val color = ContextCompat.getColor(it, R.color.arg_colorAccent)
                MfaResendButton.setTextColor(color)
            }

            // An AccountRequest is built only when the Api has a user id. Without one the button
            // changes colour but nothing is sent.
            val externalUserId = Api.instance.userId
            val accountId = (activity as? BelsaroMainActivity)?.viewModel?.sessionId?.value

            val credentials = (activity as? BelsaroMainActivity)?.viewModel?.credentials?.value ?: mapOf()

            var accountRequest: AccountRequest? = null
            if (externalUserId != null) {
                // permissions.value!! throws if the app model has no permissions yet.
                val permissions = appModel.permissions.value!!
                // The pay distribution config joins the request only when
                // shouldUpdatePayDistribution agrees, and is null otherwise.
                val payAllocation = if (shouldUpdatePayDistribution()) { Belsaro.instance.config.payDistributionConfig } else { null }
                accountRequest = AccountRequest(externalUserId, credentials, partnerId, permissions, payAllocation)
            }

            if (accountRequest != null) {
                // A missing session id is sent as an empty account id.
                viewModel.putAccount(accountId ?: "", accountRequest)
            }
        }

        // Clearing the error makes the error observer below hide errorText and show mfaTextView
        // again.
        viewModel.resent.observe(this, Observer {
            MfaResendButton.visibility = View.GONE
            accountModel.clearError()
        })

        // A null error restores the instructions. A non-null error shows a message built from the
        // error, company name and partner, which a fixed string replaces for the six known mfa
        // types. Any other type keeps the built message.
        accountModel.errorLiveData.observe(this, Observer { error ->
            if (error != null) {
                val config = Belsaro.instance.config
                // appModel.partner.value!! throws if an error arrives before the partner is set.
                val partner = appModel.partner.value!!

                errorText.visibility = View.VISIBLE
                mfaTextView.visibility = View.GONE

                // This local errorText hides the view property of the same name, which is why the
                // assignment below goes through this.errorText.
                var errorText = ErrorMessages.buildMessage(error, config.companyName, partner.dataPartner)
                val type = accountModel.mfaType ?: accountModel.accountLiveData.value?.mfaType
                when (type) {
                    "email_link_confirmation" -> {
                        errorText = getString(R.string.arg_mfa_error_email_link_confirmation)
                    }
                    "email_address" -> {
                        errorText = getString(R.string.arg_mfa_error_email_address)
                    }
                    "sms_code" -> {
                        errorText = getString(R.string.arg_mfa_error_sms)
                    }
                    "confirmation_with_message" -> {
                        errorText = getString(R.string.arg_mfa_error_confirmation_with_message)
                    }
                    "email_code" -> {
                        errorText = getString(R.string.arg_mfa_error_email_code)
                    }
                    "secret_question" -> {
                        errorText = getString(R.string.arg_mfa_error_secret_question)
                    }
                }

                this.errorText.text = errorText
            } else {
                this.errorText.visibility = View.GONE
                mfaTextView.visibility = View.VISIBLE
            }
        })

        // The type comes from accountModel.mfaType first and then from the account. The message
        // falls back from the account's mfaMessage to its client config message, and each branch
        // falls back again to a string resource.
        val mfaType = accountModel.mfaType ?: accountModel.accountLiveData.value?.mfaType
        val mfaMessage = accountModel.accountLiveData.value?.mfaMessage
            ?: accountModel.accountLiveData.value?.accountDetails?.clientConfig?.content?.message
        val companyName = Belsaro.instance.config.companyName
        val partner = appModel.partner.value!!
        val error = accountModel.errorLiveData.value

        /**
         * Handle different text rendering for different input types
         */
        when (mfaType) {
            "email_link_confirmation" -> {
                mfaTextView.text = mfaMessage ?: getString(
                    R.string.arg_mfa_email_link
                )
                codeEditText.visibility = View.GONE
                MfaResendButton.visibility = View.GONE
            }
            "email_address" -> {
                mfaTextView.text = mfaMessage ?: getString(
                    R.string.arg_mfa_text_email
                )
                codeEditText.hint = getString(R.string.arg_mfa_email)
                MfaResendButton.visibility = View.GONE
            }
            "sms_code" -> {
                mfaTextView.text = mfaMessage ?: getString(
                    R.string.arg_mfa_text_sms
                )
                codeEditText.hint = getString(R.string.arg_mfa_code)

                // The resend button shows only for sms_code when an error already exists at render
                // time and no link config is set, and it takes its label from that error.
                if (error != null && accountModel.linkConfig == null) {
                    MfaResendButton.visibility = View.VISIBLE
                    MfaResendButton.text = error.mfaResendLabel
                } else {
                    MfaResendButton.visibility = View.GONE
                }
            }
            "confirmation_with_message" -> {
                mfaTextView.text = mfaMessage ?: getString(
                    R.string.arg_mfa_text_secret_question
                )
                codeEditText.visibility = View.GONE
                MfaResendButton.visibility = View.GONE
            }
            "email_code" -> {
                // Only the email_code text passes through replacePlaceholders, with the company
                // name and partner filling its placeholders.
                mfaTextView.text = ErrorMessages.replacePlaceholders(mfaMessage ?: getString(
                    R.string.arg_mfa_text_email_code
                ), companyName, partner.dataPartner)
                codeEditText.hint = getString(R.string.arg_mfa_placeholder_email_code)
                MfaResendButton.visibility = View.GONE
            }
            "secret_question" -> {
                mfaTextView.text = mfaMessage ?: getString(
                    R.string.arg_mfa_text_secret_question
                )
                codeEditText.hint = getString(R.string.arg_mfa_placeholder_secret_question)
                MfaResendButton.visibility = View.GONE
            }
            else -> {
                mfaTextView.text = getString(R.string.arg_mfa_text_sms)
                codeEditText.hint = getString(R.string.arg_mfa_code)
                MfaResendButton.visibility = View.GONE
            }
        }

        codeEditText?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Any edit clears the account error, so a fresh attempt hides the previous error
                // message.
                accountModel.clearError()
            }
        })

        // Setting the rounded background drawable replaces any red tint that highlightCodeField
        // applied earlier.
        styleCodeField()

        // SRC_ATOP tints the button background with the theme's primary colour while keeping its
        // shape.
        btnConnect.background.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        btnConnect.setTextColor(appModel.colorThemes.primaryButtonTextColor)

        val segment = Belsaro.instance.segment
        // segment may be null, in which case nothing is tracked. The partner id and account id in
        // the event may also be null.
        segment?.track(
            ScreenEvents.MFA_OPENED,
            AnalyticsEvent(
                partnerId = appModel.partner.value?.dataPartner?.id,
                accountId = appModel.details.value?.id
            )
        )
    }

    override fun onResume() {
        super.onResume()
        // Hides the soft keyboard whenever the screen resumes, using the window token of the
        // fragment's view.
        view?.let { v ->
            (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    private fun showActionSheet() {
        val items = arrayListOf<ActionSheetItem>()
        // Adding at index count() appends, so "Stop my progress" gets action index 0 and "Cancel"
        // gets index 1. These are the values bottomAction receives.
        items.add(items.count(), ActionSheetItem("Stop my progress", ::bottomAction, 0, true))
        items.add(items.count(), ActionSheetItem("Cancel", ::bottomAction, 1, false))
        // The sheet's items, title, message and cancel flag are set on the activity-scoped model
        // before the bottom sheet is shown.
        actionSheetModel.items = items

        actionSheetModel.title = getString(R.string.arg_may_stop_progress)
        actionSheetModel.message = getString(
            R.string.arg_not_yet_connected,
            appModel.partner.value?.dataPartner?.name,
            Belsaro.instance.config.companyName
        )
        actionSheetModel.showCancel = false

        // Nothing is shown when the fragment has no fragment manager.
        fragmentManager?.let {
            val bottomSheetFragment = ModalBottomSheet()
            bottomSheetFragment.show(it, "TAG")
        }
    }

    private fun bottomAction(index: Int) {
        when (index) {
            0 -> {
                // Index 0 leaves the screen through the activity's back handling. Index 1, Cancel,
                // matches no branch and does nothing here.
                activity?.onBackPressed()
            }
        }
    }

    private fun highlightCodeField() {
        context?.let {
            // SRC_ATOP tints the existing background with the warning colour, and styleCodeField
            // undoes it by replacing the drawable.
            val color = ContextCompat.getColor(it, R.color.arg_colorOminous10)
            codeEditText.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun styleCodeField() {
        codeEditText.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
    }

    private fun isBlank(text: EditText): Boolean {
        // The trim predicate drops every character at or below the space character, so input such
        // as "  \t" counts as blank.
        return text.text.toString().trim { it <= ' ' }.isEmpty()
    }

    private fun loadPartnerLogo(dataPartner: PartnerResponse.PartnerDetails) {
        ImageLoader.load(partnerLogoImageView, dataPartner, null, null)
    }

    private fun submitMfaCode() {
        // With a link config, the code goes as a user action tied to its userActionId. The config
        // is cleared first, so any later submission takes the plain MFA path.
        val linkConfig = accountModel.linkConfig
        if (linkConfig != null) {
            val sessionId = appModel.sessionId.value ?: ""
            val userActionId = linkConfig.userActionId
            val code = codeEditText.text.toString()
            val mfaRequest = MfaRequest(code = code)
            accountModel.linkConfig = null

            accountModel.postUserAction(sessionId, userActionId, mfaRequest)
        } else {
            val sessionId = appModel.sessionId.value

            // The type falls back through three sources: the model's stored type, the account's
            // mfaType and the client config type. The type!! below throws if all three are null.
            var mfaType: String? = accountModel.mfaType
            if (mfaType == null) {
                mfaType = accountModel.accountLiveData.value?.mfaType
            }
            if (mfaType == null) {
                mfaType = accountModel.accountLiveData.value?.accountDetails?.clientConfig?.type
            }
            // A hidden field sends a null code, as happens for confirmation types that need no
            // typed input.
            val code = if (codeEditText.visibility != View.GONE) {
                codeEditText.text.toString()
            } else {
                null
            }

            val mfaCodeRequest = MfaCodeRequest(code = code, type = mfaType!!)

            // The resolved type is stored back on the model, so later error handling and renders
            // read the same type.
            accountModel.mfaType = mfaType

            accountModel.postMfa(sessionId.toString(), mfaCodeRequest)
        }
    }

    private fun shouldUpdatePayDistribution(): Boolean {
        if (Belsaro.instance.config.payDistributionConfig != null) {
            // The !! throws if the permissions list is null. A missing list is not treated as
            // false.
            val hasPdPermission = appModel.permissions.value?.contains("update-pay-distribution")!!
            if (hasPdPermission) {
                // Returns true only when a pay distribution config exists, the
                // update-pay-distribution permission is granted, the partner has distribution
                // consent enabled and the update flow flag is on. For example, consent enabled
                // with the flow flag off still gives false.
                val payDistributionConsent = appModel.partner.value?.dataPartner?.distribution?.consent?.enabled ?: false
                if (payDistributionConsent && Belsaro.instance.config.payDistributionUpdateFlow) {
                    return true
                }
            }
        }
        return false
    }

    private fun navigateToConnecting() {
        // The shared animation model is flagged before the navigation call, so the flag is already
        // set when the transition to the connecting screen starts.
        animationModel.isNavigating = true
        view?.findNavController()?.navigate(
            R.id.action_dataPartnerTwoFactorAuthFragment_to_dataPartnerConnectingFragment
        )
    }
}
