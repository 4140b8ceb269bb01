/*
 * Leaves the add-bank form without saving: clears field tints, republishes the prior account,
 * resets the shared picker and update state, and pops back.
 */
package com.belsaro.fragments

import android.view.View
import androidx.navigation.findNavController

internal class BackClickListener(private val fragment: DataPartnerAddBankFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.invalidFields.clear()
        fragment.highlightInvalidFields()
        // selectedAccount is null in add mode, so null is published then.
        fragment.accountModel.setPdResult(fragment.selectedAccount)
        fragment.imageListViewModel.reset()
        fragment.accountModel.setUpdatePdResult(null)
        fragment.accountModel.isPending = false
        fragment.view?.findNavController()?.popBackStack()
    }
}
