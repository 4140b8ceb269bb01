/*
 * Drives the host activity through the screens for accounts that already exist on the stub server.
 * Each test issues a token, seeds accounts with createAccount and starts the host with that token.
 * It then taps a tile on the intro grid and checks the screen shown, the accounts and requests the
 * server holds, and the callbacks reported. The FlowTest helpers used here (waitForScreen,
 * waitFor, click, view, destination, observers and callbacks) read the live activity. A tile
 * position only means something once the grid shows the expected count, so openConnection waits
 * for both the count and the row before tapping.
 */
package com.belsaro

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** An existing connection (connected, in error, awaiting MFA) and a disabled partner. */
class ManageAccountTest : FlowTest() {

    /**
     * Credentials seeded through createAccount. Tests add a wrong password to this map, and the
     * new entry replaces the password, to get an account that ends in a login error.
     */
    private val good = mapOf("username" to "good_user", "password" to "good_pass")
    private val copperleaf = mapOf("email" to "staff@copperleaf.example", "password" to "good_pass")
    /**
     * Passed to startHost as the pay distribution config. Only the bank is set, since amount and
     * percent are null.
     */
    private val pdConfig = "{\"bank\": {\"name\": \"New Bank\", \"routing_number\": \"011000015\", " +
        "\"account_number\": \"12345678\", \"account_type\": \"checking\"}, \"amount\": null, \"percent\": null}"

    /**
     * The nullable cast lets callers use safe calls while the intro screen has no connections list
     * yet.
     */
    private fun grid() = view(R.id.connectionsList) as RecyclerView?

    /** Taps the connection at [position] once the intro grid shows [count] connections. */
    private fun openConnection(position: Int = 0, count: Int = 1) {
        waitForScreen(R.id.introFragment)
        // The wait needs the view holder as well as the item count, because the tap below
        // dereferences the holder with !! and needs a laid-out row.
        waitFor("connection tiles") {
            grid()?.adapter?.itemCount == count && grid()?.findViewHolderForAdapterPosition(position) != null
        }
        // performClick returns true only when the tile has a click listener, so the assertion also
        // checks that the tile reacts to a tap.
        assertTrue(grid()!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick())
    }

    /** Waits for the screen [id] and its view [viewId]. */
    private fun screen(id: Int, viewId: Int) {
        // The destination alone is not enough, because the fragment's views may not be inflated
        // yet.
        waitForScreen(id)
        waitFor("view") { view(viewId) != null }
    }

    /**
     * With button given, the lookup is limited to that view, so labels that share R.id.label
     * inside different buttons can be told apart, as in text(R.id.label, R.id.tryAgainButton).
     */
    private fun text(id: Int, button: Int? = null) =
        ((button?.let { view(it)!! } ?: activity.window.decorView).findViewById<TextView>(id)).text.toString()

    /**
     * Accepts the most recent AlertDialog, which the remove buttons open before anything is
     * deleted.
     */
    private fun confirmRemove() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun removeConnectedAccount() {
        val (userId, token) = server.issueToken()
        // The Copperleaf account lands at grid position 1, and its id is kept for the callback
        // check.
        val id = server.createAccount(userId, "emp_copperleaf", copperleaf, settle = true)
        server.createAccount(userId, "emp_brightline", good, settle = true)
        startHost(userToken = token)
        openConnection(1, 2)
        screen(R.id.dataPartnerAlreadySuccessFragment, R.id.successTitle)
        assertEquals("Copperleaf Markets", text(R.id.successTitle))
        click(R.id.lowerButton)
        confirmRemove()
        screen(R.id.successfullyRemovedFragment, R.id.removedBackToSearchButton)
        // Only the other account is left on the server after the removal.
        assertEquals(listOf("emp_brightline"), server.accounts(userId).map { it["item_id"] })
        // The callback string carries the account id, the user id and the partner id, in that
        // order.
        assertTrue(callbacks().contains("onAccountRemoved $id $userId emp_copperleaf"))
        click(R.id.removedBackToSearchButton)
        // The other connection opens and stays: the removal was handled once.
        openConnection(0, 1)
        screen(R.id.dataPartnerAlreadySuccessFragment, R.id.successTitle)
        // Runs all queued main-looper tasks before the destination is read, so a second handling
        // of the removal would already have navigated away.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.dataPartnerAlreadySuccessFragment, destination())
    }

    @Test
    fun pendingAccountPollsUntilConnected() {
        val (userId, token) = server.issueToken()
        // No settle, so the account starts pending and the success screen keeps polling it.
        val id = server.createAccount(userId, "emp_brightline", good)
        startHost(userToken = token)
        openConnection()
        screen(R.id.dataPartnerAlreadySuccessFragment, R.id.successTitle)
        // The view model's details carry this id once a poll has returned the account.
        waitFor("connected") { activity.viewModel.details.value?.id == id }
        // The poll count once connected. Four seconds later it must be unchanged, which shows that
        // polling stops.
        val polls = server.requests().count { it.method == "GET" && it.path.endsWith("/accounts/$id") }
        val end = System.currentTimeMillis() + 4000
        // Here waitFor only serves as a four-second wait.
        waitFor("no further polls") { System.currentTimeMillis() > end }
        assertEquals(polls, server.requests().count { it.method == "GET" && it.path.endsWith("/accounts/$id") })
    }

    @Test
    fun updatePayDistributionOnlyWhereSupported() {
        val (userId, token) = server.issueToken()
        server.createAccount(userId, "emp_brightline", good, settle = true)
        server.createAccount(userId, "emp_copperleaf", copperleaf, settle = true)
        startHost(userToken = token, payDistributionConfig = pdConfig)
        // emp_brightline has no pay distribution consent: no update button, no support check.
        openConnection(0, 2)
        screen(R.id.dataPartnerAlreadySuccessFragment, R.id.successTitle)
        click(R.id.toolbarBackHolder)
        openConnection(1, 2)
        screen(R.id.dataPartnerAlreadySuccessFragment, R.id.successTitle)
        // The first button is the update button for this partner. Waiting for it to become visible
        // avoids reading the requests before the support check is sent.
        waitFor("update button") { view(R.id.firstButton)!!.visibility == View.VISIBLE }
        // Snapshot for the comparison made after system back.
        val observed = observers()
        // Only emp_copperleaf, which passes the config, permission and consent rules, was asked for support.
        assertEquals(listOf("emp_copperleaf"), server.requests().filter { it.query["supports_pd"] == "true" }.map { it.query["id_in"] })
        click(R.id.firstButton)
        screen(R.id.dataPartnerConnectingFragment, R.id.myNavHostFragment)
        // Tapping update sends a POST ending in /update_pd.
        assertTrue(server.requests().any { it.method == "POST" && it.path.endsWith("/update_pd") })
        // Back on this screen, its observers replace those of its earlier view.
        activity.exitToSystemBack()
        screen(R.id.dataPartnerAlreadySuccessFragment, R.id.successTitle)
        assertEquals(observed, observers())
    }

    @Test
    fun retryErroredAccountIntoLogin() {
        val (userId, token) = server.issueToken()
        // The wrong password makes the settled account end in a login error.
        server.createAccount(userId, "emp_brightline", good + ("password" to "wrong"), settle = true)
        startHost(userToken = token)
        openConnection()
        screen(R.id.dataPartnerAlreadyErrorFragment, R.id.errorViewErrorText)
        // The message and both button labels are specific to a credential error.
        assertEquals("Your username and password combination has changed.", text(R.id.errorViewErrorText))
        assertEquals("Log in again", text(R.id.label, R.id.tryAgainButton))
        assertEquals("Remove connection", text(R.id.label, R.id.cancelButton))
        val observed = observers()
        click(R.id.tryAgainButton)
        waitForScreen(R.id.dataPartnerLoginFragment)
        activity.exitToSystemBack()
        screen(R.id.dataPartnerAlreadyErrorFragment, R.id.errorViewErrorText)
        // Returning from login must not add observers on top of those of the earlier view.
        assertEquals(observed, observers())
    }

    @Test
    fun syncErrorShowsMappedMessageAndRemoves() {
        val (userId, token) = server.issueToken()
        server.createAccount(userId, "emp_brightline", good + ("password" to "wrong"), settle = true)
        // This account has good credentials, yet its screen shows a sync error message that names
        // the host and the partner, not a login error.
        val id = server.createAccount(userId, "emp_ironbridge", good, settle = true)
        startHost(userToken = token, payDistributionConfig = pdConfig)
        // The login error of the connection opened first does not carry over to the next one.
        openConnection(0, 2)
        screen(R.id.dataPartnerAlreadyErrorFragment, R.id.errorViewErrorText)
        click(R.id.toolbarBackHolder)
        openConnection(1, 2)
        screen(R.id.dataPartnerAlreadyErrorFragment, R.id.errorViewErrorText)
        assertEquals("Example Bank could not update your Ironbridge Steelworks data.", text(R.id.errorViewErrorText))
        click(R.id.cancelButton)
        confirmRemove()
        // Removing from the error screen returns to intro and leaves only the errored Brightline
        // account.
        waitForScreen(R.id.introFragment)
        assertEquals(1, server.accounts(userId).size)
        assertTrue(callbacks().contains("onAccountRemoved $id $userId emp_ironbridge"))
    }

    @Test
    fun awaitingMfaAccountUpdatesOrRemoves() {
        val (userId, token) = server.issueToken()
        // Once settled, this partner's account awaits MFA, which opens the two-factor screen.
        val id = server.createAccount(userId, "emp_harborview", good, settle = true)
        startHost(userToken = token)
        openConnection()
        screen(R.id.dataPartnerAlreadyTwoFactorFragment, R.id.successTextView)
        assertEquals("Harborview Health needs you to verify your identity to finish connecting.", text(R.id.successTextView))
        // A cleared partner leaves the screen as it is.
        val partner = activity.viewModel.partner.value
        activity.viewModel.partner.value = null
        activity.viewModel.partner.value = partner
        // Update opens the login screen for the same partner.
        click(R.id.updateConnectionConstraintLayout)
        waitForScreen(R.id.dataPartnerLoginFragment)
        // Back from login returns to intro, where openConnection opens the same tile again.
        activity.onBackPressed()
        openConnection()
        screen(R.id.dataPartnerAlreadyTwoFactorFragment, R.id.removeConstraintLayout)
        click(R.id.removeConstraintLayout)
        confirmRemove()
        // Removal from this screen leads to the removed screen. Done then finishes the activity
        // and reports onClose as the last callback.
        screen(R.id.successfullyRemovedFragment, R.id.removedDoneButton)
        assertTrue(callbacks().contains("onAccountRemoved $id $userId emp_harborview"))
        click(R.id.removedDoneButton)
        assertTrue(activity.isFinishing)
        assertEquals("onClose", callbacks().last())
    }

    @Test
    fun disabledPartnerAsSingleLinkItem() {
        // A single disabled link item opens the disabled screen directly. The back button is
        // hidden, and done closes the host with onClose as the only callback.
        startHost(userToken = server.issueToken().token, linkItems = arrayOf("emp_oakhollow"))
        screen(R.id.dataPartnerDisabledFragment, R.id.disabledPartnerText)
        assertEquals("Oakhollow is unavailable", text(R.id.disabledPartnerTitleText))
        assertEquals("Connections to Oakhollow School District are paused for maintenance. Please try again later.",
            text(R.id.disabledPartnerText))
        assertEquals(View.GONE, view(R.id.disabledBackToButton)!!.visibility)
        click(R.id.disabledDoneButton)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("onClose"), callbacks())
    }
}
