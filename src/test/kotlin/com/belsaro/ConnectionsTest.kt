package com.belsaro

import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/** The intro's grid of existing connections, its polling, and opening a connection. */
class ConnectionsTest : FlowTest() {

    private val good = mapOf("username" to "good_user", "password" to "good_pass")

    private fun grid() = view(R.id.connectionsList) as RecyclerView

    /** The tile's view [id] at grid position [position], once the grid has laid it out. */
    private fun tile(position: Int, id: Int): View? = grid().findViewHolderForAdapterPosition(position)?.itemView?.findViewById(id)

    @Test
    fun introShowsConnectionsWithBadgesAndPollsPendingOnes() {
        val (userId, token) = server.issueToken()
        val pending = server.createAccount(userId, "emp_brightline", good)
        // One poll of the account moves it to authenticating, so the SDK's first fetch finds it
        // connected and awaiting connection.
        URL("${server.url}link/v1/accounts/$pending").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer $token") }.getInputStream().close()
        server.createAccount(userId, "emp_lumen", good - "username", settle = true)
        startHost(userToken = token)
        waitForScreen(R.id.introFragment)
        waitFor("both tiles") { tile(1, R.id.progressBar) != null }
        assertEquals(View.VISIBLE, view(R.id.connectionsHeading)!!.visibility)
        val fetch = server.requests().first { it.path == "/link/v1/accounts" }
        assertEquals(mapOf("limit" to "100", "user" to userId), fetch.query)
        // emp_brightline syncing: small logo with progress; emp_lumen in error: the status dot
        assertEquals(View.VISIBLE, tile(0, R.id.progressBar)!!.visibility)
        assertEquals(View.GONE, tile(1, R.id.progressBar)!!.visibility)
        assertEquals(View.VISIBLE, tile(1, R.id.largeItemNotifOrange)!!.visibility)
        // Polled every 10 s: scanning, then success, when the badge goes
        val fetches = { server.requests().count { it.path == "/link/v1/accounts" } }
        waitFor("sync success badge") { tile(0, R.id.progressBar)?.visibility == View.GONE }
        assertEquals(3, fetches())
        assertEquals(View.GONE, tile(0, R.id.largeItemNotifOrange)!!.visibility)
        assertEquals(View.VISIBLE, tile(0, R.id.largeItemIcon)!!.visibility)
        // Nothing is syncing any more, so polling stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, fetches())
    }

    @Test
    fun tappingAConnectionOpensItsScreen() {
        val (userId, token) = server.issueToken()
        val id = server.createAccount(userId, "emp_lumen", good - "username", settle = true)
        startHost(userToken = token)
        waitForScreen(R.id.introFragment)
        waitFor("tile") { tile(0, R.id.progressBar) != null }
        assertTrue(grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick())
        waitForScreen(R.id.dataPartnerAlreadyErrorFragment)
        val accountModel = ViewModelProviders.of(activity).get(AccountViewModel::class.java)
        assertEquals(id, accountModel.accountLiveData.value?.id)
        assertEquals("loginUpdate", accountModel.errorLiveData.value?.type)
        assertEquals("emp_lumen", ViewModelProviders.of(activity).get(AppModel::class.java).partner.value?.dataPartner?.id)
    }

    @Test
    fun refusedTokenOpensTokenExpiredScreen() {
        val (_, token) = server.issueToken()
        server.expireToken(token)
        startHost(userToken = token)
        waitForScreen(R.id.tokenExpireFragment)
        assertTrue(callbacks().contains("onError EXPIRED_TOKEN"))
    }
}
