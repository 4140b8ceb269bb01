/*
 * Exercises the login screen end to end. Helpers find inputs by content description, type after
 * taking focus, treat a background color filter as the invalid tint, and tap list rows by climbing
 * to the RecyclerView's child. Tests cover local validation that sends nothing, and creating a
 * user then an account. They also cover the help page keeping typed values, login errors and
 * credential updates, pickers that filter and feed the form, the misinformed-login sheet with its
 * refetches, and the update title.
 */
package com.belsaro

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.components.ModalBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Logging in to a partner from its auth form, with its pickers, help page and login errors. */
class LoginTest : FlowTest() {

    /** The shown input of auth field [id] (content description "id-auth-field"), or null when hidden. */
    private fun field(id: String): View? {
        val found = ArrayList<View>()
        view(R.id.authFieldList)?.findViewsWithText(found, "$id-auth-field", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // findViewsWithText matches descriptions by substring, so the exact comparison stops one
        // id from matching a longer id that contains it.
        return found.firstOrNull { it.contentDescription == "$id-auth-field" }
    }

    /** Taps the field (it takes focus) and types [text]. */
    private fun type(id: String, text: String) {
        // Focus comes first, as a tap would give it, and the idle afterwards lets the form react
        // to the new text.
        field(id)!!.requestFocus()
        (field(id) as EditText).setText(text)
        idle()
    }

    private fun tinted(id: String) = field(id)!!.background.colorFilter != null

    /**
     * Runs the looper for ms of real time; the condition is nothing but the clock.
     */
    private fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        waitFor("idle") { System.currentTimeMillis() > end }
    }

    /** Waits for the screen and one of its views. */
    private fun open(screen: Int, viewId: Int) {
        waitForScreen(screen)
        waitFor("view") { view(viewId) != null }
        idle()
    }

    private fun tapRow(listId: Int, text: String) {
        val found = ArrayList<View>()
        waitFor(text) { view(listId)!!.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT); found.isNotEmpty() }
        var row = found.first()
        // The matched view is a text inside the row, so parents are climbed up to the
        // RecyclerView's direct child, which takes the click.
        while (row.parent !is RecyclerView) row = row.parent as View
        assertTrue(row.performClick())
    }

    private fun rowCount(listId: Int) = (view(listId) as RecyclerView).adapter!!.itemCount

    private fun accounts() = server.users().flatMap { server.accounts(it) }

    @Test
    fun connectCreatesUserThenAccount() {
        val pd = """{"bank":{"name":"Acme Bank"},"percent":{"value":"10"}}"""
        startHost(linkItems = arrayOf("emp_copperleaf"), payDistributionConfig = pd)
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        waitFor("fields") { field("email") != null && field("password") != null }
        assertEquals(View.VISIBLE, view(R.id.toolbarCloseHolder)!!.visibility)
        assertEquals(View.GONE, view(R.id.toolbarBackHolder)!!.visibility)

        // Typing then clearing the password leaves it empty, like email. Connect then tints both
        // fields and posts nothing.
        type("password", "good_pass")
        type("password", "")
        type("email", "")
        click(R.id.btnConnect)
        idle(1000)
        assertTrue(tinted("email") && tinted("password"))
        assertTrue(server.users().isEmpty() && server.requests().none { it.method == "POST" })

        type("email", "staff@copperleaf.example")
        type("password", "good_pass")
        click(R.id.btnConnect)
        waitForScreen(R.id.dataPartnerConnectingFragment)
        waitFor("onAccountCreated") { callbacks().any { it.startsWith("onAccountCreated") } }
        // The user callback comes first, then onAccountCreated with the account, user and partner
        // ids. The stored account keeps the credentials and the pay distribution string exactly as
        // given.
        assertTrue(callbacks()[0].startsWith("onUserCreated ${server.users().single()}"))
        val account = accounts().single()
        assertEquals("onAccountCreated ${account["id"]} ${account["user_id"]} emp_copperleaf",
            callbacks().first { it.startsWith("onAccountCreated") })
        assertEquals(mapOf("email" to "staff@copperleaf.example", "password" to "good_pass"), account["credentials"])
        assertEquals(pd, account["pay_distribution_config"])
    }

    @Test
    fun helpPageThenLoginErrorThenUpdate() {
        startHost(linkItems = arrayOf("emp_brightline"), payDistributionConfig = """{"bank":{"name":"Acme Bank"}}""")
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        waitFor("fields") { field("username") != null }
        type("username", "good_user")
        click(R.id.loginUrlText)
        open(R.id.externalPageFragment, R.id.webView1)
        assertEquals("Help", (view(R.id.toolbarTitleTextView) as TextView).text.toString())
        assertEquals("https://help.example.com/brightline", shadowOf(view(R.id.webView1) as WebView).lastLoadedUrl)
        click(R.id.toolbarBackHolder)
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        waitFor("fields") { field("username") != null }
        assertEquals("good_user", (field("username") as TextView).text.toString())

        type("password", "wrong")
        click(R.id.btnConnect)
        waitFor("login error", 30) { view(R.id.loginErrorText)?.visibility == View.VISIBLE }
        assertEquals("The details you entered for Brightline Logistics were not accepted. Please check them and try again.",
            (view(R.id.loginErrorText) as TextView).text.toString())
        val id = accounts().single()["id"]
        waitFor("fields") { field("password") != null }
        type("password", "good_pass")
        click(R.id.btnConnect)
        waitFor("onAccountUpdated") { callbacks().any { it.startsWith("onAccountUpdated $id") } }
        assertTrue(server.requests().any { it.method == "PUT" && it.path.endsWith("/$id") })
        assertEquals("good_pass", (accounts().single()["credentials"] as Map<*, *>)["password"])
        assertNull(accounts().single()["pay_distribution_config"])
    }

    @Test
    fun selectPickerFiltersAndShowsConditionalField() {
        startHost(linkItems = arrayOf("emp_sunfield"))
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        waitFor("fields") { field("login_method") != null && field("password") != null }
        // Conditional fields start hidden. With no method chosen, Connect creates no user.
        assertTrue(field("employee_id") == null && field("work_email") == null)
        type("password", "good_pass")
        click(R.id.btnConnect)
        idle(1000)
        assertTrue(server.users().isEmpty())

        assertTrue(field("login_method")!!.findViewById<Button>(R.id.button).performClick())
        open(R.id.imageListFragment, R.id.countryListView)
        assertEquals("Sign in with", (view(R.id.toolbarTitleTextView) as TextView).text.toString())
        assertEquals(2, rowCount(R.id.list))
        (view(R.id.searchEditText) as EditText).setText("MAIL")
        idle()
        assertEquals(1, rowCount(R.id.list))
        tapRow(R.id.list, "Work email")
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        waitFor("work_email shown") { field("work_email") != null }
        assertEquals("Work email", field("login_method")!!.findViewById<Button>(R.id.button).text.toString())
        assertNull(field("employee_id"))
        assertEquals("good_pass", (field("password") as TextView).text.toString())

        // A malformed email tints only its own field. The credentials then carry the chosen
        // option's value, email, instead of its label.
        type("work_email", "picker@")
        click(R.id.btnConnect)
        idle(1000)
        assertTrue(tinted("work_email"))
        assertFalse(tinted("password"))
        assertTrue(server.users().isEmpty())
        type("work_email", "picker@sunfield.example")
        click(R.id.btnConnect)
        waitFor("account") { accounts().isNotEmpty() }
        assertEquals(mapOf("login_method" to "email", "work_email" to "picker@sunfield.example", "password" to "good_pass"),
            accounts().single()["credentials"])
    }

    @Test
    fun countryPickerFiltersAndChecksPhoneAgainstCountry() {
        startHost(linkItems = arrayOf("emp_glowworm"))
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        waitFor("fields") { field("phone") != null }
        val phoneInput = { field("phone")!!.parent as View }
        assertEquals("+1", phoneInput().findViewById<TextView>(R.id.phoneCode).text.toString())

        assertTrue(phoneInput().findViewById<View>(R.id.phoneFlag).performClick())
        open(R.id.countryListFragment, R.id.countryListView)
        val search = view(R.id.searchEditText) as EditText
        // Search matches a country name despite the trailing space, and also matches the country
        // code.
        search.setText("kingdom ")
        idle()
        assertEquals(1, rowCount(R.id.list))
        search.setText("GB")
        idle()
        assertEquals(1, rowCount(R.id.list))
        tapRow(R.id.list, "United Kingdom")
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        waitFor("fields") { field("phone") != null }
        assertEquals("+44", phoneInput().findViewById<TextView>(R.id.phoneCode).text.toString())

        // A valid US number is not one in the United Kingdom
        type("phone", "4155550123")
        type("password", "good_pass")
        click(R.id.btnConnect)
        idle(1000)
        assertTrue(tinted("phone"))
        assertTrue(server.users().isEmpty())
        // A valid one is sent after the country's calling code
        type("phone", "20 7946 0958")
        click(R.id.btnConnect)
        waitFor("account") { accounts().isNotEmpty() }
        assertEquals("+442079460958", (accounts().single()["credentials"] as Map<*, *>)["phone"])
    }

    @Test
    fun misinformedPartnerLoginErrorOpensOptionsSheet() {
        // Two link items open the partner list first, and login then has a back control. A wrong
        // password for this partner opens the MISINFORMED sheet instead of inline text.
        startHost(linkItems = arrayOf("emp_riverbend", "emp_brightline"))
        open(R.id.listFragment, R.id.listDataPartnersRecyclerView)
        tapRow(R.id.listDataPartnersRecyclerView, "Riverbend")
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        assertEquals(View.VISIBLE, view(R.id.toolbarBackHolder)!!.visibility)
        waitFor("fields") { field("username") != null }
        type("username", "good_user")
        type("password", "wrong")
        click(R.id.btnConnect)
        val sheets = { activity.supportFragmentManager.findFragmentById(R.id.myNavHostFragment)!!.childFragmentManager }
        waitFor("options sheet", 30) { sheets().findFragmentByTag("MISINFORMED") != null }
        idle()
        val sheet = (sheets().findFragmentByTag("MISINFORMED") as ModalBottomSheet).requireView()
        assertEquals("Login unsuccessful", sheet.findViewById<TextView>(R.id.sheetTitle).text.toString())
        // The login made the user: the list, and then the intro, each fetch its accounts once on return.
        val fetches = { server.requests().count { it.method == "GET" && it.path == "/link/v1/accounts" } }
        // Each wait is followed by a pause and an exact count, so an extra fetch fails the test
        // instead of passing.
        click(R.id.toolbarBackHolder)
        open(R.id.listFragment, R.id.listDataPartnersRecyclerView)
        waitFor("list's accounts") { fetches() >= 1 }
        idle(500)
        assertEquals(1, fetches())
        activity.onBackPressed()
        open(R.id.listFragment, R.id.listDataPartnersRecyclerView)
        waitFor("intro's and new list's accounts") { fetches() >= 3 }
        idle(500)
        assertEquals(3, fetches())
    }

    @Test
    fun loginUpdateRetitlesAndBackGoesToAlreadyError() {
        val user = server.issueToken()
        server.createAccount(user.userId, "emp_brightline", mapOf("username" to "old", "password" to "old"), settle = true)
        startHost(userToken = user.token, linkItems = arrayOf("emp_brightline", "emp_sunfield"))
        open(R.id.listFragment, R.id.listDataPartnersRecyclerView)
        tapRow(R.id.listDataPartnersRecyclerView, "Brightline")
        open(R.id.dataPartnerAlreadyErrorFragment, R.id.tryAgainButton)
        click(R.id.tryAgainButton)
        open(R.id.dataPartnerLoginFragment, R.id.authFieldList)
        assertEquals("Update Connection", (view(R.id.loginTitle) as TextView).text.toString())
        assertEquals("Your username and password combination has changed.", (view(R.id.loginErrorText) as TextView).text.toString())
        click(R.id.toolbarBackHolder)
        waitForScreen(R.id.dataPartnerAlreadyErrorFragment)
    }
}
