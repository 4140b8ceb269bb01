/*
 * Holds what the next bottom sheet shows: its items, title, message, whether it offers cancel, and
 * the cancel action.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.ViewModel
import com.belsaro.components.ActionSheetItem

/** The content of the next ModalBottomSheet. */
class ActionSheetModel : ViewModel() {
    var items: MutableList<ActionSheetItem> = mutableListOf()
    var title: String? = null
    var message: String? = null
    var showCancel = false
    var onCancel: (() -> Unit)? = null
}
