package com.belsaro.helpers

import android.os.Bundle
import android.view.View
import androidx.navigation.findNavController
import com.belsaro.R
import com.belsaro.adapters.PartnersAdapter
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.SyncStatus

/**
 * Opens the screen for a chosen partner: login when there is no account, the disabled screen for
 * a disabled partner, and otherwise the screen for the account's state.
 */
object PartnerNavigator {

    /**
     * With a single link item the flow starts from the intro screen, which stays invisible; the
     * routing is the same.
     */
    fun navigate(
        view: View,
        start: StartDestination,
        item: PartnersAdapter.PartnerItem,
        active: Boolean?,
        singleLinkItem: Boolean?
    ) {
        val fromIntro = start == StartDestination.INTRO
        val hasAccount = !item.id.isNullOrBlank() && active != false
        var args: Bundle? = null
        val actionId = when {
            !hasAccount && item.dataPartner.disabled ->
                if (fromIntro) R.id.action_introFragment_to_dataPartnerDisabledFragment
                else R.id.action_listFragment_to_dataPartnerDisabledFragment
            !hasAccount ->
                if (fromIntro) R.id.action_introFragment_to_dataPartnerLoginFragment
                else R.id.action_listFragment_to_dataPartnerLoginFragment
            item.status == ConnectionStatus.ERROR ||
                (item.status == ConnectionStatus.CONNECTED && item.syncStatus == SyncStatus.ERROR) ->
                if (fromIntro) R.id.action_introFragment_to_dataPartnerAlreadyErrorFragment
                else R.id.action_listFragment_to_dataPartnerAlreadyErrorFragment
            item.status == ConnectionStatus.AWAITING_MFA ->
                if (fromIntro) R.id.action_introFragment_to_dataPartnerAlreadyTwoFactorFragment
                else R.id.action_listFragment_to_dataPartnerAlreadyTwoFactorFragment
            else -> {
                args = item.status?.let { Bundle().apply { putString("accountStatus", it.name) } }
                if (fromIntro) R.id.action_introFragment_to_dataPartnerAlreadySuccessFragment
                else R.id.action_listFragment_to_dataPartnerAlreadySuccessFragment
            }
        }
        view.findNavController().navigate(actionId, args)
    }
}
