package com.belsaro.adapters

import android.animation.ValueAnimator
import android.graphics.PorterDuff
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.belsaro.R
import com.belsaro.api.response.PartnerResponse
import com.belsaro.components.PhoneInput
import com.belsaro.helpers.EditTextWithPasteListener
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.PhoneFormatter
import com.belsaro.helpers.SmartStringInput
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.CacheViewModel
import com.belsaro.viewmodel.CountryViewModel
import com.belsaro.viewmodel.SelectionViewModel

import java.util.LinkedList

class AuthFormAdapter(
    /** Receives the entered field values and the partner id. */
    val authorisationListModel: CacheViewModel,
    private val accountModel: AccountViewModel,
    /** Supplies the current partner whose id is stored alongside the values. */
    val appModel: AppModel,
    private val countryModel: CountryViewModel,
    /** Holds the options shown by the image picker for select fields. */
    private val imageListModel: SelectionViewModel,
    private val activity: FragmentActivity,
    var selectedCountry: CountryListAdapter.Country?,
    private var selectedItem: ImageListAdapter.ImageItem?,
    private val handleCountryFlagClick: () -> Unit,
    private val handleSelectFieldClick: () -> Unit,
    private val hideKeyboard: () -> Unit,
): RecyclerView.Adapter<AuthFormAdapter.ViewHolder>() {
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textInput: AppCompatEditText = itemView.findViewById(R.id.textInput)
        val phoneInput: PhoneInput = itemView.findViewById(R.id.phoneInput)
        val authSelectSpinner: Spinner = itemView.findViewById(R.id.authSelectSpinner)
        val authSpinnerButton: View = itemView.findViewById(R.id.authSpinnerButton)
        val rootView: View = itemView
        val lockIcon: ImageView = itemView.findViewById(R.id.lock)
        /** The value watcher of the field this cell shows now; a rebind swaps it. */
        var textWatcher: TextWatcher? = null
        var phoneWatched = false
    }

    /** Fields to render, each as its id and its spec. */
    var items: ArrayList<Pair<String, PartnerResponse.PartnerDetails.AuthFieldSpec>> = arrayListOf()

    /** Entered field values keyed by field id. */
    var values: MutableMap<String, String> = mutableMapOf()

    /** Result of the latest validate() call per field id; true marks an invalid field. */
    var validity: Map<String, Boolean> = emptyMap()

    /** Input view registered for each field id, used for highlighting and visibility. */
    private var fieldViews: MutableMap<String, Any> = mutableMapOf()

    private var viewTags: MutableMap<View, Long> = mutableMapOf()

    /** Chosen option per select field id. */
    var selectOptions: MutableMap<String, ImageListAdapter.ImageItem> = mutableMapOf()

    /** Removes an error tint from a field, or from its button when the field has no background. */
    private fun clearFieldHighlight(withRoot: View) {
        val bg = withRoot.background
        if (bg != null) {
            bg.clearColorFilter()
            return
        }
        val btn = withRoot.findViewById<Button>(R.id.button)
        btn.background.clearColorFilter()
    }

    /** Tints a field, or its button when the field has no background, with the error color. */
    private fun View.applyAuthError() {
        val context = context ?: return
        val color = ContextCompat.getColor(context, R.color.arg_colorOminous10)
        val bg = background
        if (bg != null) {
            bg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            return
        }
        val btn = findViewById<Button>(R.id.button)
        btn.background?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Stores a field value and copies all values together with the current partner id
     * into the authorisation list model.
     */
    fun updateValue(id: String, value: String) {
        values[id] = value
        authorisationListModel.valuesPartnerId = appModel.partner.value?.dataPartner?.id
        authorisationListModel.fieldValues = values
    }

    /** Marks a focused field and animates its fill background in. */
    fun highlightField(view: View) {
        focusedView = view
        view.setBackground(view.resources.getDrawable(R.drawable.arg_auth_list_item_fill))
        // Start at level 0 so the animation always begins from an empty fill.
        view.background.setLevel(0)
        // Drawable levels run from 0 to 10000, so the level climbs from empty to full over 300 ms.
        val anim = ValueAnimator.ofInt(0, 10000).apply {
            duration = 300
            addUpdateListener { valueAnimator ->
                val raw = valueAnimator.animatedValue
                // ofInt produces Int values, so this cast holds.
                view.background.setLevel(raw as Int)
            }
        }
        anim.start()
    }

    /** Resets a field's level to 0 and restores rounded corners. */
    fun resetField(rv: View) {
        val bg = rv.background
        bg.setLevel(0)
        rv.setBackground(rv.resources.getDrawable(R.drawable.arg_rounded_corners_bg))
    }

    /** Field that was highlighted last; its focus is cleared before validation. */
    private var focusedView: View? = null

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        // Setting a listener makes the row clickable, so taps on the row itself are consumed and
        // do nothing.
        holder.rootView.setOnClickListener { }
        val item = items[pos]
        val fieldId: String = item.first
        val spec: PartnerResponse.PartnerDetails.AuthFieldSpec = item.second
        val fieldType = spec.type
        val fieldLabel = spec.label
        // With no options the picker opens with an empty list.
        val fieldOptions: Map<String, PartnerResponse.PartnerDetails.SelectOption> = spec.options ?: emptyMap()

        val lockView = holder.lockIcon
        val textInput = holder.textInput
        val phoneInput = holder.phoneInput
        val authSelectSpinner = holder.authSelectSpinner
        val authSpinnerButton = holder.authSpinnerButton
        // The previous field's watcher must not see this field's text.
        textInput.removeTextChangedListener(holder.textWatcher)
        // Ids of fields this cell showed before no longer point at its views.
        fieldViews.values.removeAll(listOf(textInput, authSpinnerButton, phoneInput.findViewById<View>(R.id.phoneTextInput)))

        // Phone fields use the phone input, select fields the spinner button, all others the text input.
        phoneInput.visibility = if (fieldType == "tel") View.VISIBLE else View.GONE
        textInput.visibility = if (fieldType == "tel" || fieldType == "select") View.GONE else View.VISIBLE
        // Recycled cells keep the last field's visibility, so every input is reset here before the
        // select case shows the button.
        authSelectSpinner.visibility = View.GONE
        authSpinnerButton.visibility = View.GONE
        if (fieldType == "select") {
            authSpinnerButton.visibility = View.VISIBLE
        }

        // Clear content descriptions left over from a recycled cell.
        phoneInput.contentDescription = null
        textInput.contentDescription = null
        authSelectSpinner.contentDescription = null

        if (fieldType == "password") {
            textInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            textInput.transformationMethod = PasswordTransformationMethod()
            textInput.hint = fieldLabel
            // Restore only a non-blank stored value that differs from the shown text, so a blank
            // entry never clears the input and an equal one does not call setText again.
            values[fieldId]?.let { prev -> if (prev.isNotBlank() && textInput.text.toString() != values[fieldId]) textInput.setText(values[fieldId]) }
        } else if (fieldType == "email") {
            textInput.transformationMethod = null
            textInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            textInput.hint = fieldLabel
            values[fieldId]?.let { prev -> if (prev.isNotBlank() && textInput.text.toString() != values[fieldId]) textInput.setText(values[fieldId]) }
        } else if (fieldType == "number") {
            textInput.transformationMethod = null
            textInput.inputType = InputType.TYPE_CLASS_NUMBER
            textInput.hint = fieldLabel
            values[fieldId]?.let { prev -> if (prev.isNotBlank() && textInput.text.toString() != values[fieldId]) textInput.setText(values[fieldId]) }
        } else if (fieldType == "tel") {
            phoneInput.accountModel = accountModel
            phoneInput.countryModel = countryModel
            phoneInput.activity = activity
            // The cell's phone watchers are added once; they don't depend on the field.
            if (!holder.phoneWatched) {
                phoneInput.findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).addTextChangedListener(PhoneInput.PhoneTextWatcher(phoneInput, countryModel))
                phoneInput.findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).addTextChangedListener(PhoneNumberFormattingTextWatcher())
                holder.phoneWatched = true
            }
            phoneInput.findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).hint = fieldLabel
            phoneInput.setOnFlagClickListener(handleCountryFlagClick)
            // Without a selected country the phone input keeps whatever country it already shows.
            selectedCountry?.let { phoneInput.setSelectedCountry(it) }
            // A stored phone value is not shown again; a cell that shows no number resets it.
            values[fieldId]?.let { prev ->
                if (prev.isNotBlank() && phoneInput.findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).text.isNullOrEmpty()) values[fieldId] = ""
            }
        } else if (fieldType == "select") {
            val btn = authSpinnerButton.findViewById<Button>(R.id.button)
            btn.text = selectOptions[fieldId]?.title ?: fieldLabel
            // Grey caption while nothing is chosen, black once an option is selected.
            if (selectOptions[fieldId] == null) {
                authSpinnerButton.findViewById<Button>(R.id.button).setTextColor(holder.itemView.resources.getColor(R.color.arg_colorGrey40))
            } else {
                authSpinnerButton.findViewById<Button>(R.id.button).setTextColor(holder.itemView.resources.getColor(R.color.arg_colorBlack))
            }
            // Opens the image picker with one item per select option.
            authSpinnerButton.findViewById<Button>(R.id.button).setOnClickListener {
                // Options are listed by label, and each item carries the field id so a chosen
                // option can be mapped back to this field.
                val sortedItems = fieldOptions.toList().sortedBy { it.second.label }.map { (optionKey, optionValue) ->
                    val imageId = optionValue.imageId
                    // An option without an image id gets no image URL; the image is served by the API host.
                    val imageUrl = if (imageId == null) null else ImageLoader.logoUrl(imageId)
                    ImageListAdapter.ImageItem(optionKey, optionValue.label, imageUrl, fieldId)
                }
                val imageItems: LinkedList<ImageListAdapter.ImageItem> = LinkedList(sortedItems)
                imageListModel.title = fieldLabel
                imageListModel.fieldId = fieldId
                imageListModel.options = imageItems
                handleSelectFieldClick()
            }
        } else {
            // default: plain text inputType
            textInput.transformationMethod = null
            textInput.inputType = InputType.TYPE_CLASS_TEXT
            textInput.hint = fieldLabel
            values[fieldId]?.let { prev -> if (prev.isNotBlank() && textInput.text.toString() != values[fieldId]) textInput.setText(values[fieldId]) }
        }

        // The view that takes the input for this field.
        val control: View = when (fieldType) {
            "tel" -> phoneInput.findViewById<EditTextWithPasteListener>(R.id.phoneTextInput)
            "select" -> authSpinnerButton
            // password/email/number/text all share the text input.
            else -> textInput
        }
        // For example, a field id "username" gives "username-auth-field".
        control.contentDescription = "$fieldId-auth-field"
        // A later bind of the same id replaces the view stored here.
        fieldViews[fieldId] = control

        // A recycled cell may still carry the error tint of another field; validate() tints it
        // again when needed.
        clearFieldHighlight(control)

        holder.textWatcher = FieldTextWatcher(this, fieldId).also { textInput.addTextChangedListener(it) }
        phoneInput.setOnValueChangedListener(FieldValueListener(this, fieldId))
        authSelectSpinner.onItemSelectedListener = FieldSelectionListener(this, fieldOptions, fieldId)
        (control as? EditText)?.onFocusChangeListener = FieldFocusListener(this)

        // Fields whose view has not been bound yet are not in fieldViews and are skipped.
        updateFieldVisibility()
        // The lock icon is shown for text and phone inputs only.
        lockView.visibility = if (textInput.visibility == View.VISIBLE || phoneInput.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.arg_auth_form_list_cell, parent, false)
        return ViewHolder(view)
    }

    /** Validates every active field: phone numbers against the selected country's
     *  calling code, e-mails against the e-mail pattern and all other fields for being non-empty.
     *  Fills the validity map, tints invalid fields and returns true when no field is invalid. */
    fun validate(): Boolean {
        focusedView?.clearFocus()
        // With no country selected, phone numbers are checked against calling code 1.
        val currentCallingCode = (selectedCountry?.callingCode) ?: 1
        val next: MutableMap<String, Boolean> = mutableMapOf()
        // Every field is checked; a field that was never edited counts as empty.
        for (itemSrc in items) {
            val (id, spec) = itemSrc
            val stored = values[id] ?: ""
            val fieldType = spec.type
            // Inactive fields never count as invalid, whatever they hold.
            val active = SmartStringInput.isFieldActive(itemSrc, values)
            val invalid = when (fieldType) {
                "tel" -> active && !PhoneFormatter.isValid(stored, currentCallingCode)
                "email" -> active && !Patterns.EMAIL_ADDRESS.matcher(stored).matches()
                else -> active && TextUtils.isEmpty(stored)
            }
            next[id] = invalid
        }
        validity = next

        for ((id, rv) in fieldViews) {
            val invalid = validity[id] == true
            // Only View entries are tinted; anything else in fieldViews is ignored.
            when (rv) {
                is View -> if (invalid) rv.applyAuthError() else clearFieldHighlight(rv)
            }
        }
        // With no fields this returns true.
        return validity.toList().all { (_, invalid) -> !invalid }
    }

    /** Shows a field when it has no conditions or when any condition's allowed values contain the current value of the field it refers to; hides it otherwise. */
    private fun updateFieldVisibility() {
        for ((id, spec) in items) {
            // An empty conditions map hides the field, because any() is false on it; only a null
            // map means always visible. A referenced field with no stored value looks up null,
            // which matches no allowed value.
            val visible = spec.conditions?.any { (key, allowed) -> allowed.contains(values[key]) } ?: true
            (fieldViews[id] as? View)?.let { cv ->
                cv.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
