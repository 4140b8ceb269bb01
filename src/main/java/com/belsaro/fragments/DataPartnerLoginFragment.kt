/*
 * Shows the login form for a chosen data partner, collects the user's credentials and sends them
 * as an account create or update request. onActivityCreated wires it together: it binds
 * activity-scoped view models shared with the country and image pickers, seeds a default country,
 * builds the AuthFormAdapter, and observes partner, country, image selection, failure,
 * token-expiry and error LiveData to refresh the form, title, help link, consent text and error
 * banner. The private extension functions in the companion object work as the fragment's helpers
 * and reach its private state through their receiver. A Connect tap validates the form, then
 * startLogin waits for appModel.verified to turn true before it builds the AccountRequest, opens
 * the connecting screen and calls putAccount or postAccount, depending on whether a session id
 * exists. Misinformed-login errors open a two-step bottom sheet through the shared
 * ActionSheetModel.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.AuthFormAdapter
import com.belsaro.adapters.CountryListAdapter
import com.belsaro.adapters.ImageListAdapter
import com.belsaro.api.Api
import com.belsaro.api.request.AccountRequest
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.response.PartnerResponse
import com.belsaro.components.ActionSheetItem
import com.belsaro.components.ModalBottomSheet
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.ContentHeightCalculator
import com.belsaro.helpers.ErrorMessages
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.SafeGridLayoutManager
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.ShadowFader
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ActionSheetModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.CacheViewModel
import com.belsaro.viewmodel.CountryViewModel
import com.belsaro.viewmodel.SelectionViewModel

import java.util.Locale

/**
 * Deprecated calls such as ViewModelProviders, onActivityCreated, fragmentManager and
 * setColorFilter are used throughout, so the warning is silenced for the whole class.
 */
@Suppress("DEPRECATION")
class DataPartnerLoginFragment : Fragment() {
  /**
   * All six models come from the activity's ViewModelStore in onActivityCreated. Their values
   * therefore outlive this view while the user visits the country, image or error screens and
   * comes back. None may be read before that callback runs.
   */
  private lateinit var accountModel: AccountViewModel
  private lateinit var countryModel: CountryViewModel
  private lateinit var imageListModel: SelectionViewModel
  private lateinit var authorisationListModel: CacheViewModel
  private lateinit var appModel: AppModel
  private lateinit var actionSheetModel: ActionSheetModel

  /**
   * Copied from appModel in onActivityCreated and read only to colour the Connect button.
   */
  private lateinit var colorThemes: ColorThemes
  private lateinit var shadowScrollHelper: ShadowFader

  private var viewInflated = false
  /**
   * Null until onActivityCreated builds it. The helpers reach it with `?.`, while startLogin uses
   * `!!` and so needs it to exist.
   */
  private var authFieldAdapter: AuthFormAdapter? = null
  /**
   * Set from each partner emission through setDataPartner. It supplies names, ids and
   * pay-distribution support, so while it is null those titles and analytics fields are null.
   */
  private var dataPartner: PartnerResponse.PartnerDetails? = null
  /**
   * Guards the Connect button. It is set true only after the form validates in startLogin and
   * reset only when onActivityCreated runs again, so each view creation lets one validated tap
   * reach the login flow.
   */
  private var loginAttempted = false

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {

    viewInflated = true
    return inflater.inflate(R.layout.arg_fragment_data_partner_login, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // A translationZ of 1 makes this view draw above sibling views that keep the default z of 0.
    ViewCompat.setTranslationZ(view, 1.0f)

    // Set minimum height to fill available space
    val constraintLayout = requireView().findViewById<ConstraintLayout>(R.id.scrollViewConstraint)
    constraintLayout.minHeight =
      ContentHeightCalculator.calculateContentHeight(requireActivity(), context!!)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Resetting the flag here lets a recreated view, for example one reached again through back
    // navigation, accept a new Connect tap.
    loginAttempted = false

    // Set shared view models to this instance
    accountModel =
      ViewModelProviders.of(activity!!)
        .get(AccountViewModel::class.java)
    countryModel =
      ViewModelProviders.of(activity!!).get(CountryViewModel::class.java)
    imageListModel =
      ViewModelProviders.of(activity!!).get(SelectionViewModel::class.java)
    authorisationListModel =
      ViewModelProviders.of(activity!!).get(CacheViewModel::class.java)
    // This is a hard cast, so it throws ClassCastException unless the host is BelsaroMainActivity,
    // unlike the `as?` casts used elsewhere.
    appModel =
      ViewModelProviders.of(activity as BelsaroMainActivity)
        .get(AppModel::class.java)
    actionSheetModel =
      ViewModelProviders.of(activity!!).get(ActionSheetModel::class.java)

    ImageLoader.load(ImageLoader.logoUrl(appModel.pluginName.value),
      requireView().findViewById<AppCompatImageView>(R.id.logoLoginHolder), null, null)

    colorThemes = appModel.colorThemes

    // Set default country based on user's region
    if (countryModel.selectedCountry.value == null) {
      // This block runs only while no country is chosen, so a pick made in the country list
      // survives the return to this screen.
      val manager =
        activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      var country = manager.networkCountryIso

      // networkCountryIso is a lowercase ISO code, and it can be empty without a network; in that
      // case "US" is used.
      if (country.isNullOrEmpty()) {
        country = "US"
      }

      // For example, "de" is uppercased to "DE", which gives DE's display name in the default
      // locale, the region "DE" and the calling code that phoneUtil returns for "DE". Setting the
      // value fires the selectedCountry observer registered below.
      countryModel.selectedCountry.value =
        CountryListAdapter.Country(
          Locale("", country.toUpperCase(Locale.ROOT))
            .displayCountry,
          country.toUpperCase(Locale.ROOT),
          countryModel.phoneUtil
            .getCountryCodeForRegion(country.toUpperCase(Locale.ROOT))
        )
    }

    // Subscribe to data partner changes and refresh the form, title, help link and consent text
    (activity as? BelsaroMainActivity)
      ?.viewModel
      ?.partner
      ?.observe(viewLifecycleOwner) {
        // The `!!` throws for a partner without fields. The entries become pairs sorted ascending
        // by their first component, so keys b, a come out as a, b. The adapter then gets a fresh
        // ArrayList and redraws everything.
        val form = it.dataPartner.fields!!
        authFieldAdapter?.apply { items = ArrayList(form.toList().sortedWith(compareBy { field -> field.first })); notifyDataSetChanged() }

        // Set partner object
        this.setDataPartner(it.dataPartner)

        // Set title
        it.dataPartner?.let { partner -> this.showLoginTitle(partner) }

        // Set help button text
        this.showLoginUrl(it.dataPartner.loginHelpUrl)

        // Set consent text
        this.showConsentText()
      }

    // Subscribe to country selection -- Once set, the field showing the selected country and code updates
    countryModel.selectedCountry.observe(viewLifecycleOwner) {
      // Pushes the picked country into the adapter, which redraws the whole form.
      this.setCountry(it)
    }

    // Subscribe to image list item selection -- Once an image item is clicked, update the adapter
    imageListModel.selected?.observe(viewLifecycleOwner) {
      // fieldId identifies the form field that receives the picked image; a missing id falls back
      // to an empty id.
      this.updateItemSelection(
        it,
        imageListModel.fieldId ?: ""
      )
    }

    // Subscribe to account model's failure event and present the `DataPartnerErrorFragment` if observed
    this.accountModel.failureLiveData
      .observe(viewLifecycleOwner) {
        // Any unhandled failure content, whatever its value, navigates to the error screen.
        if (it.getContentIfNotHandled() != null) {
          view?.findNavController()
            ?.navigate(R.id.action_dataPartnerFragment_to_errorFragment)
        }
      }

    Api.instance
      .showTokenExpireError.observe(
        viewLifecycleOwner
      ) { event ->
        val expired = event.getContentIfNotHandled()
        // The event carries a Boolean. Only true opens the token-expire screen; false or an
        // already handled event does nothing.
        if (expired != null && expired) {
          view?.findNavController()
            ?.navigate(R.id.action_dataPartnerFragment_to_tokenExpireFragment)
        }
      }

    // Subscribe to account model's error event
    this.accountModel.errorLiveData
      .observe(viewLifecycleOwner) {
        when {

          // If an error, then show error message
          it != null -> {

            val companyName = Belsaro.instance
              .config
              .companyName

            // The `!!` throws if appModel.partner has no value when an error arrives.
            val message =
              ErrorMessages.buildMessage(
                error = it,
                company = companyName,
                partner = appModel.partner.value!!.dataPartner
              )

            // Update error message text
            requireView().findViewById<AppCompatTextView>(R.id.loginErrorText)
              .apply {
                this.visibility = View.VISIBLE
              }

            // Clone, connect and applyTo must run in this order on the same partnerHolder layout.
            // Together they re-anchor the top of authFieldList to the bottom of loginErrorText, so
            // the fields move down below the now visible banner.
            ConstraintSet().also { set ->
                set.clone(requireView().findViewById<ConstraintLayout>(R.id.partnerHolder))
                set.connect(
                  R.id.authFieldList,
                  ConstraintSet.TOP,
                  R.id.loginErrorText,
                  ConstraintSet.BOTTOM
                )
                set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.partnerHolder))
              }

            requireView().findViewById<AppCompatTextView>(R.id.loginErrorText).text =
              message

            // Show the error message from api
            requireView().findViewById<AppCompatTextView>(R.id.loginErrorText)
              .apply { this.visibility = View.VISIBLE }

            when {
              // The "loginUpdate" type only changes the title here. The back button below checks
              // the same type to choose its destination.
              it.type == "loginUpdate" -> {
                requireView().findViewById<AppCompatTextView>(R.id.loginTitle)
                  .text = "Update Connection"
              }
            }

            when {
              // The misinformed sheet opens only when the partner's loginType is "misinformed" and
              // the config does not hold exactly one link item.
              appModel.partner.value!!.dataPartner.loginType == "misinformed"
                && !hasSingleLinkItem() -> showMisinformedOptionsSheet()

              else -> Unit
            }
          }

          else -> {

            // A null error hides the banner. The constraint connected above stays attached to the
            // now hidden view.
            requireView().findViewById<AppCompatTextView>(R.id.loginErrorText)
              .apply { this.visibility = View.GONE }
          }
        }
      }

    requireView().findViewById<AppCompatButton>(R.id.btnConnect)
      .apply { text = getString(R.string.arg_connect) }

    requireView().findViewById<AppCompatButton>(R.id.btnConnect)
      .apply { setTextColor(this@DataPartnerLoginFragment.colorThemes.primaryButtonTextColor) }

    requireView().findViewById<AppCompatButton>(R.id.btnConnect)
      .apply { setBackgroundResource(R.drawable.arg_rounded_corners_bg) }

    requireView().findViewById<AppCompatButton>(R.id.btnConnect)
      .apply {
        // SRC_ATOP paints the theme colour only over the drawable's opaque pixels, so the rounded
        // corners stay transparent.
        background.setColorFilter(
          this@DataPartnerLoginFragment.colorThemes.primaryButtonColor,
          PorterDuff.Mode.SRC_ATOP
        )
      }

    requireView().findViewById<AppCompatButton>(R.id.btnConnect)
      .setOnClickListener {
        (!loginAttempted).also {
          if (it) {
            this.startLogin()
          }
        }
      }

    // Back button, leading to selection list.
    requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder)
      .setOnClickListener {
        // Reads the current error directly at click time instead of observing it.
        val error = accountModel.errorLiveData
          .value

        when {

          // Unique interaction for update linking flow
          error?.type == "loginUpdate" -> view?.findNavController()?.navigate(
            R.id.action_dataPartnerLoginFragment_to_dataPartnerAlreadyErrorFragment
          )

          else -> popToListScreen()
        }
      }

    // Toolbar close button (singular link mode only)
    requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener {
      // Records "x" as the close source before the whole activity finishes.
      Belsaro.instance.segment?.closeSource = "x"
      activity?.finish()
    }
    // With exactly one configured link item there is no list to go back to, so the back control is
    // hidden and the close control is shown.
    if (hasSingleLinkItem()) {
      requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.GONE
      requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility =
        View.VISIBLE
    }

    // The adapter gets the shared models, the current country and image selection, and callbacks
    // that open the country list, open the image list and hide the keyboard. The keyboard callback
    // does nothing once the view is gone.
    authFieldAdapter = AuthFormAdapter(
      authorisationListModel, accountModel, appModel, countryModel, imageListModel,
      requireActivity(), countryModel.selectedCountry.value,
      imageListModel.selected?.value, { navigateToCountryList() }, { navigateToImageList() },
      { view?.let { hideSoftInput(it) } })
    // Values entered for this partner before a picker opened are shown again.
    if (authorisationListModel.valuesPartnerId == appModel.partner.value?.dataPartner?.id) {
      authorisationListModel.fieldValues?.let { authFieldAdapter?.values = it }
    }

    // Inflate fields array with `authFieldAdapter` instance
    requireView().findViewById<RecyclerView>(R.id.authFieldList)
      .apply {
        // Lays the fields out in a single vertical list through SafeGridLayoutManager.
        layoutManager =
          SafeGridLayoutManager(this.context, RecyclerView.VERTICAL)
        adapter = authFieldAdapter
      }

    // Show platform image
    val partner = (activity as? BelsaroMainActivity)
      ?.viewModel
      ?.partner
      ?.value
      ?.dataPartner
    // Reads the partner from the activity's own viewModel, not from appModel. The platform row
    // appears only when the partner has a platform.
    val platform = partner?.platform
    if (platform != null) {
      requireView().findViewById<ConstraintLayout>(R.id.loginPlatformConstraint).visibility = View.VISIBLE
      ImageLoader.load(requireView().findViewById(R.id.platformImage), platform.logoUrl, platform.name)
    }

    // Track event
    val accountId = accountModel.accountLiveData.value?.id
    val error = accountModel.errorLiveData.value
    val account = appModel.details.value
    // LOGIN_OPEN is sent once for each view creation. The account id, partner id, error code and
    // well are each null when not yet known.
    Belsaro.instance.segment?.track(
      ScreenEvents.LOGIN_OPEN, AnalyticsEvent(
        accountId = accountId,
        partnerPn = partner?.id,
        err = error?.code,
        well = account?.accountDetails?.well,
      )
    )

    // Init shadow overlay scroll helper
    shadowScrollHelper = ShadowFader(requireView().findViewById(R.id.scrollContainer),
      requireView().findViewById(R.id.shadowLine))
  }

  /**
   * Pops back to the list screen, or to the intro screen if the list screen is not on the
   * back stack.
   */
  private fun popToListScreen() {
    // popBackStack returns true only when listFragment is on the back stack. The `!= true` check
    // also treats a missing nav controller as a failure and then tries introFragment; if neither
    // destination is on the stack, nothing is popped.
    if (view?.findNavController()
        ?.popBackStack(R.id.listFragment, false) != true) {
      view?.findNavController()
        ?.popBackStack(R.id.introFragment, false)
    }
  }

  override fun onResume() {
    super.onResume()
    // Hides the keyboard on every resume, for example after coming back from a picker.
    view?.let { hideSoftInput(it) }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * These private extension functions take the fragment as their receiver. That lets them read its
   * private models, adapter and dataPartner as if they were members.
   */
  companion object {
    private fun hideSoftInput(view: View) {
      val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      // The flag value 0 passes no extra hide options.
      imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun hasSingleLinkItem(): Boolean {
      val items = Belsaro.instance.config.linkItems
      // A null list and a list with zero items or more than one both count as false.
      return items != null && items.size == 1
    }

    /**
     * The index is ignored; Continue always goes back to the list screen, or to the intro screen
     * when the list is not on the stack.
     */
    private fun DataPartnerLoginFragment.onContinueClick(index: Int) = popToListScreen()

    /**
     * Cancel and the "works here" option only send MISINFORMED_CLICKED with their option value;
     * neither navigates.
     */
    private fun DataPartnerLoginFragment.onCancelClick() {
      Belsaro.instance.segment?.track(
        TrackEvents.MISINFORMED_CLICKED, AnalyticsEvent(
          partnerPn = this.dataPartner?.id,
          accountId = this.accountModel.accountLiveData.value?.id,
          option = "cancel",
        )
      )
    }

    private fun DataPartnerLoginFragment.onWorksHereClick() {
      Belsaro.instance.segment?.track(
        TrackEvents.MISINFORMED_CLICKED, AnalyticsEvent(
          partnerPn = this.dataPartner?.id,
          accountId = this.accountModel.accountLiveData.value?.id,
          option = "works_here",
        )
      )
    }

    private fun DataPartnerLoginFragment.navigateToCountryList() {
      view?.findNavController()
        ?.navigate(R.id.action_dataPartnerLoginFragment_to_countryListFragment)
    }

    private fun DataPartnerLoginFragment.navigateToImageList() {
      view?.findNavController()
        ?.navigate(R.id.action_dataPartnerLoginFragment_to_imageListFragment)
    }

    private fun DataPartnerLoginFragment.navigateToConnecting() {
      view?.findNavController()
        ?.navigate(R.id.action_dataPartnerLoginFragment_to_dataPartnerConnectingFragment)
    }

    /**
     * The title is first set to the plain partner name and is then replaced by the platform
     * wording when a platform exists. Both read the dataPartner field, while the logo loads from
     * the partner parameter. The success and failure callbacks both hide the progress bar.
     */
    private fun DataPartnerLoginFragment.showLoginTitle(partner: PartnerResponse.PartnerDetails) {

      // Apply name
      requireView().findViewById<AppCompatTextView>(R.id.loginTitle).text =
        getString(R.string.arg_login_title, dataPartner?.name)
      val platform = dataPartner?.platform

      // Apply name for platforms
      when {
        platform != null -> {
          requireView().findViewById<AppCompatTextView>(R.id.loginTitle)
            .text = getString(
            R.string.arg_login_title_via_platform, dataPartner?.name,
            platform.name
          )
        }

        else -> Unit
      }

      // Set logo image
      ImageLoader.load(
        requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView), partner, {
          requireView().findViewById<ProgressBar>(R.id.partnerLogoProgressBar)
            .visibility = View.GONE
        }, {
        requireView().findViewById<ProgressBar>(R.id.partnerLogoProgressBar)
          .visibility = View.GONE
      }
      )
    }

    private fun DataPartnerLoginFragment.showLoginUrl(url: String?) {
      when {
        // A null help URL hides the help text altogether, so no click listener is set.
        url != null -> {

          requireView().findViewById<AppCompatTextView>(R.id.loginUrlText)
            .apply {
              text = getString(R.string.arg_login_help_button_text)
            }

          requireView().findViewById<AppCompatTextView>(R.id.loginUrlText)
            .setOnClickListener {

              val bundle = Bundle()
              bundle.putString("url", if (!url.contains("http")) "https://$url" else url)
              bundle.putString("title", "Help")
              bundle.putBoolean("showLoginHelp", true)
              Belsaro.instance.segment?.track(
                TrackEvents.RESET_PASSWORD_CLICK, AnalyticsEvent(
                  partnerPn = dataPartner?.id,
                  accountId = accountModel.accountLiveData.value?.id,
                )
              )
              view?.findNavController()?.navigate(
                R.id.action_dataPartnerLoginFragment_to_externalPageFragment, bundle
              )
            }
        }

        else -> requireView().findViewById<AppCompatTextView>(R.id.loginUrlText)
          .apply { this.visibility = View.GONE }
      }
    }

    /**
     * Without the "update-pay-distribution" permission, including when permissions has no value,
     * the shorter phrase is used.
     */
    private fun DataPartnerLoginFragment.showConsentText() {
      val destination =
        if (appModel.permissions
            .value?.contains("update-pay-distribution") == true
        ) "and modify information"
        else "information"

      // The span set below starts at length − 6 and ends, exclusive, at length − 1. For a
      // 50-character text that covers indices 44 to 48, leaving the last character outside the
      // link. A text shorter than 6 characters makes setSpan throw.
      val text = SpannableString(
        getString(
          R.string.arg_user_consent_option_text1,
          Belsaro.instance
            .config
            .companyName, destination, dataPartner?.name
        )
      )

      // Set URL as span
      text.setSpan(
        URLSpan("https://company.example/legal/privacy-policy"), text.length - 6, text.length - 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )

      requireView().findViewById<AppCompatTextView>(R.id.consentText1).also {

        it.text = text
        // LinkMovementMethod makes the URLSpan respond to taps. The click listener also sends
        // LEGAL_TERMS_CLICK.
        it.movementMethod = LinkMovementMethod.getInstance()
        it.setOnClickListener {

          Belsaro.instance.segment?.track(
            TrackEvents.LEGAL_TERMS_CLICK, AnalyticsEvent(
              partnerPn = dataPartner?.id,
              accountId = accountModel.accountLiveData.value?.id
            )
          )
        }
      }
    }

    private fun DataPartnerLoginFragment.setDataPartner(partner: PartnerResponse.PartnerDetails?) {
      dataPartner = partner
    }

    private fun DataPartnerLoginFragment.setCountry(country: CountryListAdapter.Country) {
      // Does nothing while the adapter is still null; otherwise the whole form redraws with the
      // new country.
      authFieldAdapter?.apply {
        selectedCountry = country
        notifyDataSetChanged()
      }
    }

    private fun DataPartnerLoginFragment.updateItemSelection(item: ImageListAdapter.ImageItem, id: String) {
      authFieldAdapter?.apply {

        // Select cached options for the current partner, if any
        for ((key, value) in this.authorisationListModel.selectedOptions ?: mapOf()) {
          // The entry cached under the current partner id replaces the adapter's selectOptions.
          // When no entry matches, the adapter keeps the options it already holds.
          if (key == this.appModel.partner.value?.dataPartner?.id) {
            this.selectOptions = value
          }
        }

        // Show image in select field, and take its key as the field's value
        this.selectOptions[id] = item
        // The picked item's id becomes the field's submitted value, while selectOptions keeps the
        // item itself so the field can show its image.
        updateValue(id, item.id)
        notifyDataSetChanged()

        // Update the cache
        this.authorisationListModel.selectedOptions?.let {
          // Writes the updated selections back under the partner id. The `!!` throws if no partner
          // is set. With a null selectedOptions, nothing is cached and the choice lives only in
          // the adapter.
          it[this.appModel.partner.value?.dataPartner?.id!!] =
            this.selectOptions
        }
      }
    }

    /**
     * Sends MISINFORMED_OPENED, fills the shared actionSheetModel and only then shows the sheet.
     * The first option only records analytics, the second opens the continue step, and cancel
     * records "cancel". If fragmentManager is null, nothing is shown, but the model has already
     * been filled.
     */
    private fun DataPartnerLoginFragment.showMisinformedOptionsSheet() {
      Belsaro.instance.segment?.track(
        TrackEvents.MISINFORMED_OPENED, AnalyticsEvent(
          partnerPn = this.dataPartner?.id,
          accountId = this.accountModel.accountLiveData.value?.id,
        )
      )

      actionSheetModel.items =
        mutableListOf<ActionSheetItem>().apply {
          this.add(
            index = 0, element = ActionSheetItem(
              getString(R.string.arg_misinformed_work_at),
              { this@showMisinformedOptionsSheet.onWorksHereClick() },
              0,
              false
            )
          )
          this.add(
            index = 1, element =
            ActionSheetItem(
              getString(R.string.arg_misinformed_account_at),
              { this@showMisinformedOptionsSheet.showMisinformedContinueSheet() },
              1,
              false
            )
          )
        }
      actionSheetModel.title = getString(R.string.arg_misinformed_unsuccessful_login)
      actionSheetModel.message =
        getString(
          R.string.arg_misinformed_unsuccessful_login_subtitle,
          dataPartner?.name
        )
      actionSheetModel.showCancel = true
      actionSheetModel.onCancel = { this@showMisinformedOptionsSheet.onCancelClick() }
      fragmentManager?.also {

        val modal = ModalBottomSheet()
        // The "MISINFORMED" tag keeps this sheet apart from the second-step sheet tagged
        // "MISINFORMED2".
        modal.show(it, "MISINFORMED")
      }
    }

    /**
     * This second step records "has_account_here", then replaces the shared sheet model with a
     * single Continue option whose callback receives the tapped index.
     */
    private fun DataPartnerLoginFragment.showMisinformedContinueSheet() {
      Belsaro.instance.segment?.track(
        TrackEvents.MISINFORMED_CLICKED, AnalyticsEvent(
          partnerPn = this.dataPartner?.id,
          accountId = this.accountModel.accountLiveData.value?.id,
          option = "has_account_here",
        )
      )

      actionSheetModel.items =
        mutableListOf<ActionSheetItem>().apply {
          this.add(
            index = 0, element =
            ActionSheetItem(
              getString(R.string.arg_continue),
              { index -> this@showMisinformedContinueSheet.onContinueClick(index) },
              0,
              false
            )

          )
        }
      actionSheetModel.title = getString(R.string.arg_misinformed_linking)
      actionSheetModel.message =
        getString(
          R.string.arg_misinformed_linking_subtitle,
          Belsaro.instance
            .config
            .companyName
        )
      actionSheetModel.showCancel = true
      actionSheetModel.onCancel = { this@showMisinformedContinueSheet.onCancelClick() }
      fragmentManager?.also {

        val modal = ModalBottomSheet()
        modal.show(it, "MISINFORMED2")
      }
    }

    private fun DataPartnerLoginFragment.startLogin() {
      // A failed validation returns before loginAttempted is set, so the user can correct the
      // fields and tap Connect again.
      if (!authFieldAdapter!!.validate()) {
        return
      }

      loginAttempted = true
      // Each pluginName emission requests a token for that client id unless appModel.verified is
      // already true. A successful token request is expected to flip verified, which drives the
      // observer below.
      appModel.pluginName.observe(this) { clientId ->

        when {
          appModel.verified.value != true -> {
            appModel.getToken(clientId)
          }

          else -> Unit
        }
      }

      // Once verified, submit login request
      appModel.verified.observe(this) {
        // Null and false are ignored; only a true verified value leads on to building and sending
        // the request.
        if (it != true) return@observe

        val id = Api.instance.userId

        // Identifies the analytics session with the API's user id, which may be null.
        Belsaro.instance.segment?.identify(id)

        val sessionId = (activity as? BelsaroMainActivity)?.viewModel?.sessionId?.value
        // The `!!` throws if the activity's viewModel holds no partner id at this point.
        val partnerId = (activity as? BelsaroMainActivity)?.viewModel?.partner?.value?.dataPartner?.id!!
        val accountConfig = authFieldAdapter!!.values
        // With no user id the request is null. Credentials are still stored, the connecting screen
        // still opens and LOGIN_SUBMITED is still tracked, but no account call is made.
        val request = when {
          id != null -> AccountRequest(
            id,
            accountConfig,
            partnerId,
            appModel.permissions.value!!,
            if (this.needsPayDistributionUpdate())
              Belsaro.instance.config.payDistributionConfig
            else
              null
          )
          else -> null
        }

        (activity as? BelsaroMainActivity)?.viewModel?.credentials?.value = accountConfig
        // Connecting opens before the request goes, so its reply reaches that screen as a fresh status
        navigateToConnecting()

        // A known session id means the account already exists, so putAccount updates it; otherwise
        // postAccount creates a new one.
        when {

          // The user already has an account; update it
          sessionId != null -> {

            request?.let {

              accountModel.putAccount(sessionId, it)
            }
          }

          // There is no account yet; create one
          else -> {

            request?.let {

              accountModel.postAccount(it)
            }
          }
        }

        // accountId carries the session id, which is null when a new account is being created.
        Belsaro.instance.segment?.track(
          TrackEvents.LOGIN_SUBMITED, AnalyticsEvent(
            accountId = sessionId,
            partnerPn = partnerId,
          )
        )
      }
    }

    /**
     * All four conditions must hold. For example, with a non-null payDistributionConfig, the
     * "update-pay-distribution" permission, partner support and the flow flag all true, the
     * request carries payDistributionConfig. A null config short-circuits before the `!!`, which
     * otherwise throws when permissions has no value.
     */
    private fun DataPartnerLoginFragment.needsPayDistributionUpdate(): Boolean {
      return Belsaro.instance.config.payDistributionConfig != null
        && appModel.permissions.value?.contains("update-pay-distribution")!!
        && (dataPartner?.features?.payDistributionUpdate?.supported ?: false)
        && Belsaro.instance.config.payDistributionUpdateFlow
    }
  }
}
