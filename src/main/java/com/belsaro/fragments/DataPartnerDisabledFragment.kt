/*
 * Shows a screen saying that a chosen data partner is disabled. The title and body come from the
 * partner, or from default strings when the partner has none. onActivityCreated gets the shared
 * AppModel for theme colors, watches the activity's partner LiveData to load the logo and refill
 * the texts, and wires the back, close and done controls. updateViews picks one of two footers: a
 * themed done button that finishes the activity, or a themed back button that pops navigation.
 */
package com.belsaro.fragments

import android.content.Context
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController

import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.response.PartnerResponse.PartnerDetails
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.ImageLoader
import com.belsaro.viewmodel.AppModel

class DataPartnerDisabledFragment : Fragment() {
    private lateinit var appModel: AppModel
    private lateinit var theme: ColorThemes
    /**
     * Holds the latest observed partner. It stays null until the first emission, so updateViews
     * then falls back to the default title and text.
     */
    private var partner: PartnerDetails? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_data_partner_disabled, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lift the fragment's view above its siblings.
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so the requireView lookups below find an existing view.
        // The host activity must be a BelsaroMainActivity, or this cast throws.
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(
            AppModel::class.java)
        this.theme = appModel.colorThemes

        (activity as? BelsaroMainActivity)?.viewModel?.partner?.observe(this, Observer {
            // The logo is only loaded when a data partner is present. The texts are refreshed on
            // every emission, including one with no partner.
            it?.dataPartner?.let { partner -> loadLogo(partner) }
            this.partner = it.dataPartner
            updateViews()
        })

        // Navigate to error screen when API tells us the token has expired.
        Api.instance.showTokenExpireError.observe(this, Observer {
            // Only a true value navigates. A false or null value leaves this screen in place.
            if (it.peekContent() == true) {
                view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadyErrorFragment_to_tokenExpireFragment)
            }
        })

        this.requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            navigateBack()
        }

        this.requireView().findViewById<View>(R.id.disabledBackToButton).setOnClickListener {
            navigateBack()
        }

        this.requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener {
            // Records which control closed the flow: "x" for the toolbar close button,
            // "footer_button" for the done button.
            Belsaro.instance.segment?.closeSource = "x"
            activity?.finish()
        }

        this.requireView().findViewById<View>(R.id.disabledDoneButton).setOnClickListener {
            Belsaro.instance.segment?.closeSource = "footer_button"
            activity?.finish()
        }
    }

    // Hide the soft keyboard when the screen is shown.
    override fun onResume() {
        super.onResume()
        // Hiding the keyboard needs the view's window token, so this is skipped when there is no
        // view.
        view?.let { v ->
            val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Private functions

    private fun loadLogo(partner: PartnerDetails) {
        val logo = this.requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)
        // Both callbacks hide the spinner, so it disappears whichever one ImageLoader calls.
        ImageLoader.load(logo, partner, {
            this.requireView().findViewById<ProgressBar>(R.id.partnerLogoProgressBar).visibility = View.GONE
        }, {
            this.requireView().findViewById<ProgressBar>(R.id.partnerLogoProgressBar).visibility = View.GONE
        })
    }

    private fun navigateBack() {
        // popBackStack returns true only if it popped to the list screen. If that fails, or the
        // view is gone (null), it tries the intro screen instead.
        val popBack = this.view?.findNavController()?.popBackStack(R.id.listFragment,false)
        if (popBack != true) {
            this.view?.findNavController()?.popBackStack(R.id.introFragment, false)
        }
    }

    private fun updateViews() {
        // This is true only when linkItems is non-null and holds exactly one item. A null list, or
        // sizes 0 or 3, take the back-button layout below.
        val oneLink = Belsaro.instance.config.linkItems?.size == 1
        requireView().findViewById<TextView>(R.id.disabledPartnerTitleText).text =
            this.partner?.disabledTitle
                ?: getString(R.string.arg_disabled_title)

        // The default text is formatted with the partner name. That argument is null when no
        // partner has arrived yet.
        requireView().findViewById<TextView>(R.id.disabledPartnerText).text =
            this.partner?.disabledText
                ?:  getString(
                    R.string.arg_disabled_text, this.partner?.name)

        if (oneLink) {
            this.requireView().findViewById<View>(R.id.disabledBackToButton).visibility = View.GONE
            this.requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.GONE
            this.requireView().findViewById<View>(R.id.disabledDoneButton).visibility = View.VISIBLE
            // The configured exit title replaces the default done label when it is set.
            val doneButtonText = Belsaro.instance.config.exitButtonTitle
                ?: getString(R.string.arg_done)
            this.requireView().findViewById<View>(R.id.disabledDoneButton)
                .findViewById<AppCompatTextView>(R.id.label).text = doneButtonText
            this.requireView().findViewById<View>(R.id.disabledDoneButton).findViewById<AppCompatTextView>(R.id.label)
                .setTextColor(appModel.colorThemes.primaryButtonTextColor)
            // The rounded background must be set before its drawable is tinted. SRC_ATOP then
            // colors it with the theme color and keeps the rounded shape.
            this.requireView().findViewById<View>(R.id.disabledDoneButton).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
            this.requireView().findViewById<View>(R.id.disabledDoneButton).background.setColorFilter(
                appModel.colorThemes.primaryButtonColor,
                PorterDuff.Mode.SRC_ATOP)
            return
        }

        // Each view's visibility is set explicitly, so the layout matches this case whatever the
        // XML defaults or an earlier call left behind.
        this.requireView().findViewById<View>(R.id.disabledBackToButton).visibility = View.VISIBLE
        this.requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.VISIBLE
        this.requireView().findViewById<View>(R.id.disabledDoneButton).visibility = View.GONE
        this.requireView().findViewById<View>(R.id.disabledBackToButton).findViewById<AppCompatTextView>(R.id.label)
            .setTextColor(appModel.colorThemes.secondaryButtonTextColor)
        this.requireView().findViewById<View>(R.id.disabledBackToButton).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        this.requireView().findViewById<View>(R.id.disabledBackToButton).background.setColorFilter(
            appModel.colorThemes.secondaryButtonColor,
            PorterDuff.Mode.SRC_ATOP)
        this.requireView().findViewById<View>(R.id.disabledBackToButton).findViewById<AppCompatTextView>(R.id.label)
            .text = getString(R.string.arg_success_add_another_account)
    }
}
