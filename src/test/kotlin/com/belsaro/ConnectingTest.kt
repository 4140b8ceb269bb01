/*
 * Runs whole connection flows against the stub server through the real screens. Helpers fill the
 * auth form, log in again to an account left in error, enter MFA codes and count requests by
 * method and path suffix. The tests cover the connecting back sheet, MFA retry and resend, and
 * sync and unmapped errors. They also check that observer counts stay steady on revisits, and
 * handle a server that stops answering and expired tokens.
 */
package com.belsaro

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.example.ExampleHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Connecting, MFA, success, and the error and token-expired screens. */
class ConnectingTest : FlowTest() {

    private fun field(id: String): EditText? {
        val found = ArrayList<View>()
        // Inputs are matched by the content description "id-auth-field"; the result is null until
        // the field is shown.
        view(R.id.authFieldList)?.findViewsWithText(found, "$id-auth-field", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.firstOrNull() as EditText?
    }

    /** Fills the login form with the accepted login, runs [before], then taps Connect. */
    private fun logIn(before: () -> Unit = {}) {
        waitForScreen(R.id.dataPartnerLoginFragment)
        waitFor("auth fields") { field("username") != null && field("password") != null }
        field("username")!!.setText("good_user")
        field("password")!!.setText("good_pass")
        before()
        click(R.id.btnConnect)
    }

    /** Logs in again to a connection to [item] in error, opened from the intro grid (so not as a single link item). */
    private fun logInAgain(item: String) {
        // The account is created with a wrong password and settle set, so the intro shows it as
        // the first tile and opens the already-error screen.
        val (userId, token) = server.issueToken()
        server.createAccount(userId, item, mapOf("username" to "good_user", "password" to "bad_pass"), settle = true)
        startHost(userToken = token)
        waitForScreen(R.id.introFragment)
        val grid = view(R.id.connectionsList) as RecyclerView
        waitFor("connection tile") { grid.findViewHolderForAdapterPosition(0) != null }
        assertTrue(grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick())
        waitForScreen(R.id.dataPartnerAlreadyErrorFragment)
        waitFor("log in again") { view(R.id.tryAgainButton) != null }
        click(R.id.tryAgainButton)
        logIn()
    }

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun enterCode(code: String) {
        (view(R.id.codeEditText) as EditText).setText(code)
        click(R.id.btnConnect)
    }

    private fun requests(method: String, suffix: String) = server.requests().count { it.method == method && it.path.endsWith(suffix) }

    /**
     * Both conditions are awaited so the error text is not read before the rejection arrives.
     */
    private fun waitForMfaError() =
        waitFor("MFA error") { destination() == R.id.dataPartnerTwoFactorAuthFragment && view(R.id.errorText)?.visibility == View.VISIBLE }

    /**
     * Back on connecting opens a stop-connecting sheet. Its second row keeps the flow running
     * instead of going to the intro.
     */
    @Test
    fun connectsToSuccessThenAddsAnother() {
        logInAgain("emp_brightline")
        waitForScreen(R.id.dataPartnerConnectingFragment)
        assertEquals(View.VISIBLE, view(R.id.toolbarBackHolder)!!.visibility)
        click(R.id.toolbarBackHolder)
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Stop connecting?", sheet.findViewById<TextView>(R.id.sheetTitle)!!.text.toString())
        val rows = sheet.findViewById<LinearLayout>(R.id.sheetItems)!!
        assertEquals("Back to Search", (rows.getChildAt(0) as TextView).text.toString())
        rows.getChildAt(1).performClick()
        assertNotEquals(R.id.introFragment, destination())

        waitForScreen(R.id.dataPartnerSuccessFragment, 30)
        val id = server.accounts(server.users()[0])[0]["id"] as String
        // Logging in again updates the existing account with one PUT, and it is polled with GET at
        // least three times before success.
        assertEquals(1, requests("PUT", "/link/v1/accounts/$id"))
        assertTrue(requests("GET", "/link/v1/accounts/$id") >= 3)
        assertTrue(callbacks().any { it.startsWith("onAccountConnected $id") })
        assertEquals("Your account is connected.", text(R.id.successTextView))
        assertEquals(View.VISIBLE, view(R.id.addAnotherAccountButton)!!.visibility)
        assertEquals("Add another account", view(R.id.addAnotherAccountButton)!!.findViewById<TextView>(R.id.label)!!.text.toString())
        // Here success offers Add another account, which returns to the intro. A single-link-item
        // start hides it instead.
        click(R.id.addAnotherAccountButton)
        waitForScreen(R.id.introFragment)
    }

    @Test
    fun mfaWithWrongThenRightCode() {
        startHost(linkItems = arrayOf("emp_harborview"))
        logIn()
        waitForScreen(R.id.dataPartnerTwoFactorAuthFragment, 30)
        assertEquals("Enter the code we sent to your phone ending in 0100.", text(R.id.mfaTextView))
        assertEquals("Verification code", (view(R.id.codeEditText) as EditText).hint.toString())
        // An empty code is refused on the device: the field is tinted and the screen stays.
        enterCode("")
        assertNotNull(view(R.id.codeEditText)!!.background.colorFilter)
        assertEquals(R.id.dataPartnerTwoFactorAuthFragment, destination())

        enterCode("000000")
        waitForMfaError()
        assertEquals("That code was not accepted. Please try again.", text(R.id.errorText))
        assertEquals("Resend code", text(R.id.MfaResendButton))
        click(R.id.MfaResendButton)
        waitFor("resent") { callbacks().last().startsWith("onAccountUpdated") }
        enterCode("123456")
        waitForScreen(R.id.dataPartnerSuccessFragment, 30)
        // One rejected and one accepted submission make exactly two MFA posts; the resend does not
        // post to submit_mfa.
        assertEquals(2, requests("POST", "/submit_mfa"))
        assertTrue(callbacks().last().startsWith("onAccountConnected"))
        assertEquals(View.GONE, view(R.id.addAnotherAccountButton)!!.visibility)
        assertEquals("Done", view(R.id.exitButton)!!.findViewById<TextView>(R.id.label)!!.text.toString())
        click(R.id.exitButton)
        assertTrue(activity.isFinishing)
        assertEquals("onClose", callbacks().last())
    }

    @Test
    fun syncErrorOpensAlreadyErrorAndIsReported() {
        startHost(linkItems = arrayOf("emp_ironbridge"))
        logIn()
        waitForScreen(R.id.dataPartnerAlreadyErrorFragment, 30)
        assertEquals("sync_failed", activity.accountModel.errorLiveData.value?.code)
        assertTrue(callbacks().last().startsWith("onAccountError acc_"))
    }

    @Test
    fun unmappedErrorCodeOpensAlreadyErrorWithGenericMessage() {
        startHost(linkItems = arrayOf("emp_ironbridge"))
        // Dropping sync_failed from the mapping leaves the code unmapped, so the message falls
        // back to one built from the partner name.
        activity.viewModel.errorMapping.value = activity.viewModel.errorMapping.value!! - "sync_failed"
        logIn()
        waitForScreen(R.id.dataPartnerAlreadyErrorFragment, 30)
        assertEquals("We could not connect to Ironbridge Steelworks. Please try again.", text(R.id.errorViewErrorText))
    }

    /**
     * Equal observer counts before and after returning from MFA show the revisited connecting
     * screen did not register its observers again.
     */
    @Test
    fun returningToConnectingAddsNoObservers() {
        startHost(linkItems = arrayOf("emp_harborview"))
        // The connecting screen alone, once the login or MFA screen under it has gone.
        val connecting = { waitFor("connecting alone") { view(R.id.animation) != null && view(R.id.btnConnect) == null } }
        logIn()
        connecting()
        val observed = observers()
        waitForScreen(R.id.dataPartnerTwoFactorAuthFragment, 30)
        activity.exitToSystemBack()
        connecting()
        assertEquals(observed, observers())
    }

    @Test
    fun failingServerOpensErrorScreen() {
        logInAgain("emp_harborview")
        waitForScreen(R.id.dataPartnerTwoFactorAuthFragment, 30)
        assertEquals(View.GONE, view(R.id.errorText)!!.visibility)
        enterCode("000000")
        waitForMfaError()
        click(R.id.MfaResendButton)
        waitFor("resent") { view(R.id.MfaResendButton)!!.visibility == View.GONE }
        val id = server.accounts(server.users()[0])[0]["id"] as String
        // The resend is a second PUT to the account; the first came from logging in again.
        assertEquals(2, requests("PUT", "/link/v1/accounts/$id"))
        assertTrue(callbacks().last().startsWith("onAccountUpdated $id"))

        // With the server stopped, the next submission fails and opens the generic error screen.
        server.stop()
        enterCode("123456")
        waitForScreen(R.id.errorFragment)
        click(R.id.btnTryAgain)
        waitForScreen(R.id.introFragment)
    }

    @Test
    fun expiredTokenEndsOnTokenExpiredScreen() {
        val token = server.issueToken().token
        startHost(userToken = token, linkItems = arrayOf("emp_brightline"))
        // The token expires between filling the form and tapping Connect. The token-expired screen
        // then sits over connecting, no error screen replaces it within two seconds, and
        // EXPIRED_TOKEN is reported once.
        logIn { server.expireToken(token) }
        waitForScreen(R.id.tokenExpireFragment)
        val end = System.currentTimeMillis() + 2000
        waitFor("the error screen not to follow") { System.currentTimeMillis() > end }
        assertEquals(R.id.tokenExpireFragment, destination())
        assertEquals(R.id.dataPartnerConnectingFragment, view(R.id.myNavHostFragment)!!.findNavController().previousBackStackEntry?.destination?.id)
        assertEquals(1, callbacks().count { it == "onError EXPIRED_TOKEN" })
        click(R.id.toolbarCloseHolder)
        assertTrue(activity.isFinishing)
        assertEquals("onClose", callbacks().last())
    }

    @Test
    fun freshTokenFromHostGetsPastTokenExpiredScreen() {
        val (_, token) = server.issueToken()
        val fresh = server.issueToken()
        server.createAccount(fresh.userId, "emp_brightline", mapOf("username" to "good_user", "password" to "good_pass"))
        server.expireToken(token)
        // The listener hands back a fresh token for another user with one account, so try again
        // loads that user's single tile.
        ExampleHostActivity.LoggingListener.newToken = fresh.token
        startHost(userToken = token)
        waitForScreen(R.id.tokenExpireFragment)
        click(R.id.btnTryAgain)
        waitFor("the fresh user's connection") { (view(R.id.connectionsList) as RecyclerView?)?.adapter?.itemCount == 1 }
        assertEquals(R.id.introFragment, destination())
    }
}
