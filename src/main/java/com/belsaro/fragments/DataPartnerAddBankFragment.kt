/*
 * Shows a form to add or edit a bank account: account name, routing number, account number, and an
 * account type chosen on a separate list screen. Edit mode applies when AccountViewModel already
 * holds an account to update, whose values prefill the form. Picking a type goes through the
 * activity-scoped SelectionViewModel: AccountTypeClickListener fills the options and navigates,
 * and the observer here applies the chosen item. Confirm validates the three text fields, tints
 * the failing ones, and on success publishes a new ResultAccount, clears the shared picker and
 * update state, and pops back.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.ImageListAdapter
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.models.ResultAccount
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.SelectionViewModel

internal class DataPartnerAddBankFragment : Fragment() {

    /**
     * Fields that failed validation; highlightInvalidFields tints exactly the ones listed.
     */
    enum class InvalidField {
        NAME,
        ROUTING,
        ACCOUNT
    }

    /**
     * Account being edited, taken from updatePdResultLiveData; it stays null when adding, and
     * BackClickListener publishes it unchanged.
     */
    internal var selectedAccount: ResultAccount? = null
    internal lateinit var accountModel: AccountViewModel
    internal lateinit var imageListViewModel: SelectionViewModel
    /**
     * Rebuilt on each confirm click and emptied on back.
     */
    internal var invalidFields: MutableList<InvalidField> = ArrayList()

    private lateinit var titleView: TextView
    private lateinit var confirmButton: Button

    private lateinit var backView: ConstraintLayout
    private lateinit var accountNameInput: AppCompatEditText
    private lateinit var routingNumberInput: AppCompatEditText
    private lateinit var accountNumberInput: AppCompatEditText
    private lateinit var errorMessageView: TextView

    /**
     * Blocks a second publish if confirm is tapped again before the pop completes; only
     * onActivityCreated clears it.
     */
    private var isSubmitting: Boolean = false
    /**
     * The literal placeholder means no type chosen; setAccountTypeLabel greys it, while confirm
     * compares against the arg_account_type_label resource.
     */
    private var accountTypeLabel = "Account type"
    private var isEditMode: Boolean = false

    private lateinit var appModel: AppModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.arg_fragment_data_partner_payment_distribution_add_bank,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lifts the form above sibling views with a lower Z so it draws on top.
        ViewCompat.setTranslationZ(view, 1.0f)

        // Activity scope lets the screen this fragment returns to read the results written here.
        accountModel = ViewModelProviders.of(activity as BelsaroMainActivity)
            .get(AccountViewModel::class.java)

        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)

        imageListViewModel = ViewModelProviders.of(activity!!).get(SelectionViewModel::class.java)
        // The account type is picked on the image list screen and reported back here
        imageListViewModel.selected?.observe(viewLifecycleOwner, Observer { image ->
            updateAccountType(image)
        })

        titleView = view.findViewById(R.id.toolbarTitleTextView)
        confirmButton = view.findViewById(R.id.pdsAddBankConfirm)
        backView = view.findViewById(R.id.toolbarBackHolder)

        accountNameInput = view.findViewById(R.id.accountName)
        attachFocusListener(accountNameInput)

        routingNumberInput = view.findViewById(R.id.routingNumber)
        attachFocusListener(routingNumberInput)

        accountNumberInput = view.findViewById(R.id.accountNumber)
        attachFocusListener(accountNumberInput)

        errorMessageView = view.findViewById(R.id.errorMessageHolder)

        // A pending account to update means edit mode: prefill all fields, using the placeholder
        // when its type is null.
        if (accountModel.updatePdResultLiveData.value != null) {
            selectedAccount = accountModel.updatePdResultLiveData.value
            accountNameInput.setText(selectedAccount?.accountName)
            routingNumberInput.setText(selectedAccount?.routingNumber)
            accountNumberInput.setText(selectedAccount?.accountNumber)
            accountTypeLabel = selectedAccount?.accountType ?: "Account type"
            setAccountTypeLabel(accountTypeLabel)
        }

        backView.setOnClickListener(BackClickListener(this))

        // The type picker is an included layout; its inner button carries both the label and the
        // click handler.
        val accountTypeInput = requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button)

        // Repeated so that add mode, which skipped the prefill block, also gets the grey
        // placeholder.
        setAccountTypeLabel(accountTypeLabel)

        accountTypeInput.setOnClickListener(AccountTypeClickListener(this))

        confirmButton.background.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        confirmButton.setTextColor(appModel.colorThemes.primaryButtonTextColor)

        // Same condition as above; it swaps title and button text to their edit versions and flags
        // edit mode for analytics.
        if (accountModel.updatePdResultLiveData.value != null) {
            titleView.text = getString(R.string.arg_add_bank_fragment_title_edit)
            confirmButton.text = getString(R.string.arg_save)
            isEditMode = true
        }

        // Marks an add or edit as in progress; both exits, back and successful confirm, set it
        // false again.
        accountModel.isPending = true

        // Skipped entirely when the segment client is null.
        Belsaro.getInstance().segment?.track(
            ScreenEvents.ADD_BANK_SCREEN_OPENED,
            AnalyticsEvent(
                dataPartnerTypeId = appModel.partner.value?.dataPartner?.id,
                selectedOptionId = appModel.details.value?.id,
                eventEditMode = isEditMode
            )
        )
    }

    /**
     * Called for prefill, for the initial state, and for each selection coming back from the list
     * screen.
     */
    private fun setAccountTypeLabel(label: String) {
        val accountTypeInput = requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button)
        accountTypeInput.setText(label)
        // The placeholder is shown grey, a chosen type black
        if (label == "Account type") {
            requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button).setTextColor(resources.getColor(R.color.arg_colorGrey40))
        } else {
            requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button).setTextColor(resources.getColor(R.color.arg_colorBlack))
        }
    }

    /**
     * The item's id becomes both the shown text and, on confirm, the saved account type.
     */
    private fun updateAccountType(accountType: ImageListAdapter.ImageItem) {
        accountTypeLabel = accountType.id
        setAccountTypeLabel(accountTypeLabel)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Reset whenever the activity is created again, so a recreated fragment can submit.
        isSubmitting = false

        confirmButton.setOnClickListener {
            Belsaro.getInstance().segment?.track(
                TrackEvents.ADD_BANK_CONFIRM_CLICKED,
                AnalyticsEvent(
                    dataPartnerTypeId = appModel.partner.value?.dataPartner?.id,
                    selectedOptionId = appModel.details.value?.id,
                    eventEditMode = isEditMode
                )
            )
            // Each click revalidates from scratch, so fields fixed since the last attempt lose
            // their tint.
            invalidFields.clear()
            val accountName = accountNameInput.text.toString()
            val routingNumber = routingNumberInput.text.toString()
            val accountNumber = accountNumberInput.text.toString()
            var isNotValid = false
            // Name must be 2 to 50 characters, counted on the raw text including spaces: "Al"
            // passes, "A" fails.
            if (accountName.length < 2 || accountName.length > 50) {
                invalidFields.add(InvalidField.NAME)
                isNotValid = true
            }

            // Only the length is checked, not whether the characters are digits.
            if (routingNumber.length != 9) {
                invalidFields.add(InvalidField.ROUTING)
                isNotValid = true
            }

            // Account number must be 6 to 17 characters: "123456" passes, "12345" fails.
            if (accountNumber.length < 6 || accountNumber.length > 17) {
                invalidFields.add(InvalidField.ACCOUNT)
                isNotValid = true
            }

            // Runs before the submit check, so failures are shown even when nothing will be
            // submitted.
            highlightInvalidFields()

            // Submits only when all three checks pass and no earlier submit happened.
            if (!isNotValid && !isSubmitting) {
                isSubmitting = true
                // With no type chosen, the label still equals the placeholder resource, so the
                // checking string is saved instead.
                val selectedType = if (accountTypeLabel != resources.getString(R.string.arg_account_type_label)) {
                    accountTypeLabel
                } else {
                    resources.getString(R.string.arg_checking)
                }
                // Clearing the update slot afterwards means the next visit to this screen opens in
                // add mode.
                accountModel.setPdResult(ResultAccount(accountName, routingNumber, accountNumber, selectedType, isActive = true))
                imageListViewModel.reset()
                accountModel.setUpdatePdResult(null)
                accountModel.isPending = false
                view?.findNavController()?.popBackStack()
            }
        }
    }

    /**
     * Removes the tint from all three inputs first, then tints each listed field; an empty list,
     * as back passes, leaves none tinted.
     */
    internal fun highlightInvalidFields() {
        accountNumberInput.background.clearColorFilter()
        routingNumberInput.background.clearColorFilter()
        accountNameInput.background.clearColorFilter()
        for (item in invalidFields) {
            when (item) {
                InvalidField.NAME -> accountNameInput.background.setColorFilter(
                    resources.getColor(R.color.arg_colorOminous10),
                    PorterDuff.Mode.SRC_ATOP
                )
                InvalidField.ROUTING -> routingNumberInput.background.setColorFilter(
                    resources.getColor(R.color.arg_colorOminous10),
                    PorterDuff.Mode.SRC_ATOP
                )
                InvalidField.ACCOUNT -> accountNumberInput.background.setColorFilter(
                    resources.getColor(R.color.arg_colorOminous10),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }
    }

    /**
     * Hides the keyboard when the field loses focus, for example when the user moves to another
     * input.
     */
    private fun attachFocusListener(v: View) {
        v.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideSoftKeyboard(v)
            }
        }
    }

    companion object {

        /**
         * Uses the view's window token, so the view must still be attached for the keyboard to
         * close.
         */
        private fun hideSoftKeyboard(view: View) {
            val input: InputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            input.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
