/*
 * Opens the account-type picker by turning the bank account type string array into a list of
 * options, passing title and options through the shared SelectionViewModel, and navigating to the
 * image list screen.
 */
package com.belsaro.fragments

import android.view.View
import androidx.navigation.findNavController
import com.belsaro.R
import com.belsaro.adapters.ImageListAdapter
import java.util.LinkedList

internal class AccountTypeClickListener(private val fragment: DataPartnerAddBankFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        val accountTypes = fragment.resources.getStringArray(R.array.arg_bank_account_types)
        val accountList = LinkedList(
            accountTypes.map {
                // Each type string fills both of the first two arguments.
                ImageListAdapter.ImageItem(it, it, null, null)
            }
        )
        fragment.imageListViewModel.title = "Account type"
        fragment.imageListViewModel.options = accountList
        fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAddBankFragment_to_imageListFragment)
    }
}
