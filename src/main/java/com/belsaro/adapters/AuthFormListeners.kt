package com.belsaro.adapters

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import com.belsaro.api.response.PartnerResponse

/** Stores a text field's value in the form after each change, a cleared field's too. */
class FieldTextWatcher(private val adapter: AuthFormAdapter, private val fieldId: String) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        adapter.updateValue(fieldId, s?.toString().orEmpty())
    }
}

/** Stores a phone field's value in the form after each change. */
class FieldValueListener(private val adapter: AuthFormAdapter, private val fieldId: String) : (String) -> Unit {
    override fun invoke(value: String) {
        adapter.updateValue(fieldId, value)
    }
}

/** Stores the key of the option chosen in a select field; options are in key order. */
class FieldSelectionListener(
    private val adapter: AuthFormAdapter,
    private val options: Map<String, PartnerResponse.PartnerDetails.SelectOption>,
    private val fieldId: String
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val key = options.keys.elementAtOrNull(position) ?: return
        adapter.updateValue(fieldId, key)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

/** Highlights a field while it has focus and resets it when focus leaves. */
class FieldFocusListener(private val adapter: AuthFormAdapter) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) adapter.highlightField(v) else adapter.resetField(v)
    }
}
