/*
 * Fills a Material bottom sheet dialog from the activity-scoped ActionSheetModel. onCreateView
 * only inflates the layout, and onViewCreated reads the model once to fill the title, the message,
 * one inflated row per item and the cancel row. Each row's click handler runs its callback before
 * dismissing the sheet, so the model must be filled before the sheet is shown.
 */
package com.belsaro.components

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.belsaro.R
import com.belsaro.viewmodel.ActionSheetModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet showing the activity's ActionSheetModel: title, message, one row per item and an
 * optional Cancel row. Every row dismisses the sheet after running its action.
 */
class ModalBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.arg_modal_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping the provider to requireActivity() gives the instance the caller filled; a
        // provider on this fragment would create a separate, empty model.
        val model = ViewModelProvider(requireActivity()).get(ActionSheetModel::class.java)

        view.findViewById<AppCompatTextView>(R.id.sheetTitle).apply {
            text = model.title
            visibility = if (model.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<AppCompatTextView>(R.id.sheetMessage).apply {
            text = model.message
            visibility = if (model.message.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        val rows = view.findViewById<LinearLayout>(R.id.sheetItems)
        // Clears the container first, so it holds only the rows built below.
        rows.removeAllViews()
        for (item in model.items) {
            // With attachToRoot false, the row gets its layout params from the container but is
            // added explicitly below; the cast requires the item layout's root to be an
            // AppCompatTextView.
            val row = layoutInflater.inflate(R.layout.arg_modal_bottom_sheet_item, rows, false) as AppCompatTextView
            row.text = item.text
            if (item.highlighted) {
                row.setTypeface(row.typeface, Typeface.BOLD)
                row.setTextColor(ContextCompat.getColor(row.context, R.color.arg_colorAccent))
            }
            row.setOnClickListener {
                item.action(item.index)
                // dismissAllowingStateLoss does not throw if the tap arrives after the host's
                // state has been saved.
                dismissAllowingStateLoss()
            }
            rows.addView(row)
        }

        view.findViewById<AppCompatTextView>(R.id.sheetCancel).apply {
            visibility = if (model.showCancel) View.VISIBLE else View.GONE
            setOnClickListener {
                model.onCancel?.invoke()
                dismissAllowingStateLoss()
            }
        }
    }
}
