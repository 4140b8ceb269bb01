/*
 * Checks which destination PartnerNavigator.navigate picks for a partner item, starting from each
 * StartDestination. The inputs are whether the item has an account, its connection and sync
 * status, the active flag, and whether the partner is disabled. A NavHostController is built on
 * the real navigation graph, but the fragment navigator is replaced by one that creates no
 * fragment and records the arguments. The tests therefore observe only the chosen destination id
 * and the arguments passed to it.
 */
package com.belsaro

import android.os.Bundle
import android.view.View
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.Navigator
import com.belsaro.adapters.PartnersAdapter.PartnerItem
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.ConnectionStatus.AWAITING_MFA
import com.belsaro.api.response.ConnectionStatus.CONNECTED
import com.belsaro.api.response.ConnectionStatus.ERROR
import com.belsaro.api.response.ConnectionStatus.PENDING
import com.belsaro.api.response.PartnerResponse.PartnerDetails
import com.belsaro.api.response.SyncStatus
import com.belsaro.helpers.PartnerNavigator
import com.belsaro.helpers.StartDestination
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The screen PartnerNavigator opens for each state of a chosen partner, from intro and from list. */
@RunWith(RobolectricTestRunner::class)
class PartnerNavigatorTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Arguments of the latest navigate call, written by the recording navigator and read after
     * open returns.
     */
    private var args: Bundle? = null

    /**
     * Returns the resource entry name of the destination reached, for example
     * "dataPartnerLoginFragment".
     */
    private fun open(
        start: StartDestination, id: String?, status: ConnectionStatus?, sync: SyncStatus? = null,
        active: Boolean? = true, disabled: Boolean = false
    ): String {
        // The graph's destinations, with a navigator that only records the arguments.
        val nav = NavHostController(context)
        nav.navigatorProvider.addNavigator("fragment", object : Navigator<NavDestination>() {
            override fun createDestination() = NavDestination("fragment")
            override fun navigate(d: NavDestination, a: Bundle?, o: NavOptions?, e: Extras?) = d.also { args = a }
            override fun popBackStack() = true
        })
        nav.setGraph(R.navigation.arg_nav_graph)
        // setGraph makes the graph's start destination current; for LIST the controller moves on
        // to listFragment so that navigate starts from there.
        if (start == StartDestination.LIST) nav.navigate(R.id.listFragment)
        val view = View(context).also { Navigation.setViewNavController(it, nav) }
        // disabled is the tenth argument, the only field the cases vary.
        val partner = PartnerDetails("emp_x", "X", null, null, null, null, null, false, true, disabled,
            null, null, null, null, null, null, null)
        // The item holds the account id, status and sync status, while active is passed as its own
        // argument.
        PartnerNavigator.navigate(view, start, PartnerItem(id, status, null, partner, sync, null), active, false)
        return context.resources.getResourceEntryName(nav.currentDestination!!.id)
    }

    @Test
    fun eachStateOpensItsScreen() {
        // Each start point must lead to the same screen for the same state.
        for (start in StartDestination.values()) {
            // With no account the result is login unless the partner is disabled. In ERROR, active
            // false still goes to login, while active null shows the error screen. A CONNECTED
            // account whose sync failed also shows the error screen. PENDING and CONNECTED share
            // the success screen and pass the status as accountStatus.
            assertEquals("dataPartnerLoginFragment", open(start, null, null))
            assertEquals("dataPartnerLoginFragment", open(start, "acc", ERROR, active = false))
            assertEquals("dataPartnerDisabledFragment", open(start, null, null, disabled = true))
            assertEquals("dataPartnerAlreadyErrorFragment", open(start, "acc", ERROR, active = null))
            assertEquals("dataPartnerAlreadyErrorFragment", open(start, "acc", CONNECTED, SyncStatus.ERROR))
            assertEquals("dataPartnerAlreadyTwoFactorFragment", open(start, "acc", AWAITING_MFA))
            assertEquals("dataPartnerAlreadySuccessFragment", open(start, "acc", PENDING))
            assertEquals("PENDING", args?.getString("accountStatus"))
            assertEquals("dataPartnerAlreadySuccessFragment", open(start, "acc", CONNECTED, SyncStatus.SUCCESS))
            assertEquals("CONNECTED", args?.getString("accountStatus"))
        }
    }
}
