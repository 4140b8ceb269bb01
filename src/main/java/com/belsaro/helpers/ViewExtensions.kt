package com.belsaro.helpers

import android.view.View

/** Sets a focus change listener from a lambda. */
fun View.onFocusChange(listener: (View, Boolean) -> Unit) {
    onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> listener(v, hasFocus) }
}
