/*
 * Drives the connecting screen directly. Each step resets the account model, navigates to
 * connecting, posts a hand-built Account into accountLiveData, and returns the resource name of
 * the screen the app moves to. One test covers connected, awaiting-MFA and user-action statuses.
 * The other covers error codes, which are routed through the app config's error mapping.
 */
package com.belsaro

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.belsaro.api.response.Account
import com.belsaro.api.response.AccountDetails
import com.belsaro.api.response.AccountPartner
import com.belsaro.api.response.ClientConfig
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.ConnectionStatus.AWAITING_MFA
import com.belsaro.api.response.ConnectionStatus.CONNECTED
import com.belsaro.api.response.ConnectionStatus.ERROR
import com.belsaro.api.response.SyncStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Connecting rules: the step each account status leads to, error steps from the app config's error mapping. */
class ConnectingRulesTest : FlowTest() {

    /**
     * Only the fields these rules read vary: partner status and code, sync status and its code,
     * MFA type and the user-action client config. The other positional arguments stay fixed.
     */
    private fun account(status: ConnectionStatus, sync: SyncStatus? = null, code: String? = null, syncCode: String? = null,
                        mfaType: String? = null, action: ClientConfig? = null) =
        Account("acc_1", "usr_1", "emp_brightline", true, null, true, mfaType, null,
            AccountPartner("Brightline Logistics", status, null, code), AccountDetails(sync, syncCode, null, action, null))

    /** Opens connecting, hands it [account] as a fresh status and returns the screen it goes to. */
    private fun step(account: Account, lastType: String? = null): String {
        // Every step reuses one activity, so mfaType and linkConfig are set explicitly rather than
        // left from the previous step. lastType stands for an earlier attempt's MFA type, which
        // the invalid_mfa cases depend on.
        activity.accountModel.resetState()
        activity.accountModel.mfaType = lastType
        activity.accountModel.linkConfig = null
        view(R.id.myNavHostFragment)!!.findNavController().navigate(R.id.dataPartnerConnectingFragment)
        // Waiting for the animation view means connecting is laid out and observing before the
        // account is posted.
        waitFor("connecting") { destination() == R.id.dataPartnerConnectingFragment && view(R.id.animation) != null }
        activity.accountModel.accountLiveData.value = account
        // Posting the account is what triggers routing. The wait ends once the destination leaves
        // connecting.
        waitFor("a step") { destination() != R.id.dataPartnerConnectingFragment && view(R.id.myNavHostFragment) != null }
        return activity.resources.getResourceEntryName(destination()!!)
    }

    private fun hint() = (view(R.id.codeEditText) as EditText).hint?.toString()

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Connected accounts are routed by sync status, and awaiting-MFA ones by mfaType, which sets
     * the code hint or hides the field. A required user action is routed by its client config,
     * which is also the source of the MFA text.
     */
    @Test
    fun eachStatusLeadsToItsStep() {
        // A partner with pay distribution consent, started with a pay distribution config: the success text follows the flow
        startHost(linkItems = arrayOf("emp_copperleaf"), payDistributionConfig = "{\"bank\": {\"name\": \"New Bank\"}}")
        waitForScreen(R.id.dataPartnerLoginFragment)
        assertEquals("dataPartnerSuccessFragment", step(account(CONNECTED, SyncStatus.SUCCESS)))
        assertEquals("Your pay distribution was updated.", text(R.id.successTextView))
        assertEquals("dataPartnerSuccessFragment", step(account(CONNECTED, SyncStatus.IDLE)))
        assertEquals("Your account is connected.", text(R.id.successTextView))
        assertEquals("dataPartnerSuccessFragment", step(account(CONNECTED, SyncStatus.UPDATE_SCHEDULED)))
        assertEquals("Submitted", text(R.id.successTitleTextView))
        assertEquals("dataPartnerPDSFragment", step(account(CONNECTED, SyncStatus.AWAITING_CONFIRMATION)))

        assertEquals("dataPartnerTwoFactorAuthFragment", step(account(AWAITING_MFA, mfaType = "email_code")))
        assertEquals("Email code", hint())
        assertEquals("dataPartnerTwoFactorAuthFragment", step(account(AWAITING_MFA, mfaType = "secret_question")))
        assertEquals("Your answer", hint())
        assertEquals("dataPartnerTwoFactorAuthFragment", step(account(AWAITING_MFA, mfaType = "email_link_confirmation")))
        // An email link needs no typed code, so the field is hidden instead of being given a hint.
        assertEquals(View.GONE, view(R.id.codeEditText)!!.visibility)
        val action = ClientConfig("sms_code", "ua_1", ClientConfig.Content("Tidewater sent a code."))
        assertEquals("dataPartnerTwoFactorAuthFragment", step(account(CONNECTED, SyncStatus.USER_ACTION_REQUIRED, action = action)))
        // assertSame checks that the posted config instance itself becomes linkConfig, not just an
        // equal copy.
        assertSame(action, activity.accountModel.linkConfig)
        assertEquals("Tidewater sent a code.", text(R.id.mfaTextView))
    }

    @Test
    fun errorStepsFollowTheErrorMapping() {
        startHost(linkItems = arrayOf("emp_brightline"))
        waitForScreen(R.id.dataPartnerLoginFragment)
        val model = activity.accountModel
        assertEquals("dataPartnerLoginFragment", step(account(ERROR, code = "invalid_credentials")))
        assertEquals("login", model.errorLiveData.value?.nextStep)
        assertEquals("dataPartnerTwoFactorAuthFragment", step(account(ERROR, code = "invalid_mfa"), "sms_code"))
        assertEquals("invalid_mfa", model.errorLiveData.value?.code)
        assertEquals("dataPartnerAlreadyErrorFragment", step(account(ERROR, code = "invalid_mfa"), "email_address"))
        assertEquals("dataPartnerAlreadyErrorFragment", step(account(ERROR)))
        assertEquals("error", model.errorLiveData.value?.nextStep)
        // A failed user action is retried only while its client config is known
        assertEquals("dataPartnerAlreadyErrorFragment", step(account(CONNECTED, SyncStatus.ERROR, syncCode = "invalid_mfa")))
        val action = ClientConfig("sms_code", "ua_1", null)
        assertEquals("dataPartnerTwoFactorAuthFragment", step(account(CONNECTED, SyncStatus.ERROR, syncCode = "invalid_mfa", action = action)))
        assertSame(action, model.linkConfig)

        // Connecting itself shows a close control; tapping it finishes the activity and reports
        // onClose last.
        view(R.id.myNavHostFragment)!!.findNavController().navigate(R.id.dataPartnerConnectingFragment)
        waitFor("connecting") { view(R.id.animation) != null }
        assertEquals(View.VISIBLE, view(R.id.toolbarCloseHolder)!!.visibility)
        click(R.id.toolbarCloseHolder)
        assertTrue(activity.isFinishing)
        assertEquals("onClose", callbacks().last())
    }
}
