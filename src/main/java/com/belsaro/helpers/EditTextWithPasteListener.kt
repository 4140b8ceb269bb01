package com.belsaro.helpers

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The phone input's text field. */
class EditTextWithPasteListener(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
