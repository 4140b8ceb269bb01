/*
 * Runs the whole pay distribution flow against the stub server. It logs in to a partner from the
 * fixed list and lands on the pay distribution screen. It then adds a bank through the add-bank
 * form and the account type picker, splits by percent, confirms, and reads back what the server
 * stored. Screens are compared through rows, which flattens each visible list row into its shown
 * texts joined by "|". addBank submits the form and reports the field tints; it returns an empty
 * list when the form closes, meaning the bank was accepted.
 */
package com.belsaro

import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.NinePatchDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/**
 * An account awaiting confirmation of its pay distribution opens the pay distribution
 * screen; a bank is added, the pay split, and the confirmed distribution is recorded on the stub.
 */
class PayDistributionTest : FlowTest() {

    /** The texts shown in each row of a list, "|" between them. */
    private fun rows(listId: Int): List<String> {
        val list = view(listId) as RecyclerView
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /**
     * Depth-first walk in which a hidden view and all its children give nothing and empty texts
     * are dropped, so a row reads like "New Bank|New|$100".
     */
    private fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("|")
        else -> ""
    }

    private fun clickRow(listId: Int, text: String) {
        val found = ArrayList<View>()
        // findViewsWithText appends to found, so the wait ends at the first try that finds the
        // text.
        waitFor("row $text") { view(listId)?.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT); found.isNotEmpty() }
        var row = found.first()
        // The match is a text view inside the row. The loop climbs to the direct child of the
        // RecyclerView, whose performClick must report a listener.
        while (row.parent !is RecyclerView) row = row.parent as View
        assertTrue(row.performClick())
    }

    private fun open(screen: Int, viewId: Int, seconds: Long = 20) {
        waitForScreen(screen, seconds)
        waitFor("view on screen") { view(viewId) != null }
    }

    private fun input(id: Int) = view(id) as EditText

    /** Fills the add-bank form, taps confirm and tells which fields are tinted as invalid. */
    private fun addBank(name: String, routing: String, account: String): List<Boolean> {
        input(R.id.accountName).setText(name)
        input(R.id.routingNumber).setText(routing)
        input(R.id.accountNumber).setText(account)
        click(R.id.pdsAddBankConfirm)
        // Still being on the add-bank screen means the form was rejected. The tint of each field
        // is then returned in the order name, routing, account.
        return if (destination() != R.id.dataPartnerAddBankFragment) emptyList()
        else listOf(R.id.accountName, R.id.routingNumber, R.id.accountNumber).map { tinted(input(it)) }
    }

    /** The tint that marks a field as invalid, on the nine-patch the field's background shows. */
    private fun tinted(field: EditText) =
        ((field.background as DrawableWrapper).drawable!!.current as NinePatchDrawable).paint.colorFilter != null

    @Test
    fun addABankSplitAndConfirmIsRecordedOnTheStub() {
        // The config names New Bank with an amount of 100, which shows as the New row with $100.
        startHost(linkItems = arrayOf("emp_copperleaf", "emp_lumen"), payDistributionConfig = "{\"bank\": {\"name\": " +
            "\"New Bank\", \"routing_number\": \"011000015\", \"account_number\": \"123456789\", \"account_type\": " +
            "\"checking\"}, \"amount\": {\"value\": \"100\"}}")
        waitForScreen(R.id.listFragment)
        clickRow(R.id.listDataPartnersRecyclerView, "Copperleaf Markets")
        waitForScreen(R.id.dataPartnerLoginFragment)
        for ((field, value) in mapOf("email" to "staff@copperleaf.example", "password" to "good_pass")) {
            val found = ArrayList<View>()
            // Auth fields are found by their content description, "<field>-auth-field".
            waitFor(field) { view(R.id.authFieldList)?.findViewsWithText(found, "$field-auth-field", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); found.isNotEmpty() }
            (found.first() as EditText).setText(value)
        }
        click(R.id.btnConnect)
        // Waits 40 s here instead of the default 20 s, which covers the login and the connection
        // before the screen opens.
        open(R.id.dataPartnerPDSFragment, R.id.pdsAllocationList, 40)
        assertEquals(listOf("New Bank|New|$100", "Granite Savings|Primary"), rows(R.id.pdsAllocationList))

        // Add a bank: each field out of its bounds is tinted and nothing is kept; the type comes from the picker.
        click(R.id.pdsAddBankButton)
        open(R.id.dataPartnerAddBankFragment, R.id.button)
        // All three fields are rejected: a one-letter name, an 8-digit routing number and a
        // 5-digit account number.
        assertEquals(listOf(true, true, true), addBank("M", "01100001", "12345"))
        assertEquals(listOf(true, true, true), addBank("M".repeat(51), "0110000150", "1".repeat(18)))
        // A two-letter name and a 17-digit account number pass, while this 7-digit routing number
        // is still tinted.
        assertEquals(listOf(false, true, false), addBank("My", "0210000", "1".repeat(17)))
        // The account type is chosen in the image list, which returns to the form with Savings on
        // the button.
        click(R.id.button)
        open(R.id.imageListFragment, R.id.list)
        clickRow(R.id.list, "Savings")
        open(R.id.dataPartnerAddBankFragment, R.id.button)
        assertEquals("Savings", (view(R.id.button) as Button).text.toString())
        // Accepted: the form closes, so addBank returns an empty list.
        assertEquals(emptyList<Boolean>(), addBank("My Bank", "021000021", "123456"))
        open(R.id.dataPartnerPDSFragment, R.id.pdsAllocationList)
        // My Bank replaces New Bank in the New row and keeps its $100.
        assertEquals(listOf("My Bank|New|$100", "Granite Savings|Primary"), rows(R.id.pdsAllocationList))

        // Editing prefills; system back leaves the added bank as it was.
        click(R.id.pdsAddBankButton)
        open(R.id.dataPartnerAddBankFragment, R.id.button)
        assertEquals("My Bank", input(R.id.accountName).text.toString())
        input(R.id.accountName).setText("Changed")
        activity.onBackPressed()
        open(R.id.dataPartnerPDSFragment, R.id.pdsAllocationList)
        assertEquals("My Bank|New|$100", rows(R.id.pdsAllocationList).first())

        // Split by percent: the primary bank takes the rest.
        click(R.id.pdsSplitButton)
        open(R.id.dataPartnerSplitBanksFragment, R.id.splitBankList)
        // Switches the split to percent before anything is typed.
        click(R.id.splitPercentButton)
        val split = (view(R.id.splitBankList) as RecyclerView).getChildAt(0).findViewById<EditText>(R.id.textInput)
        // A third decimal is rounded away, also where the locale writes a decimal comma.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // The locale is restored in finally, so a failing setText can't leave GERMANY set for
        // later tests.
        try { split.setText("12.345") } finally { Locale.setDefault(locale) }
        assertEquals("12.35%", split.text.toString())
        split.setText("60")
        // 60% typed for My Bank leaves 40% for Granite Savings, the primary bank, which is shown
        // with its previous role.
        assertEquals("Granite Savings|Previously: Primary|Primary|40%", rows(R.id.splitBankList)[1])
        click(R.id.splitSaveButton)
        open(R.id.dataPartnerPDSFragment, R.id.pdsAllocationList)
        assertEquals(listOf("My Bank|New|60%", "Granite Savings|Primary"), rows(R.id.pdsAllocationList))

        click(R.id.pdsConfirmButton)
        waitForScreen(R.id.dataPartnerConnectingFragment)
        // The connecting screen comes first, and success is given up to 30 s.
        waitForScreen(R.id.dataPartnerSuccessFragment, 30)
        assertTrue(callbacks().any { it.startsWith("onPayDistributionSuccess") })
        assertTrue(server.requests().any { it.method == "POST" && it.path.endsWith("/submit_pd") })
        @Suppress("UNCHECKED_CAST")
        val recorded = ((server.accounts(server.users().single()).single()["account_details"] as Map<String, Any?>)
            ["pay_distribution"] as Map<String, Any?>)["allocations"] as List<Map<String, Map<String, Any?>?>>
        // My Bank is stored as a manual Savings bank with percent 60. Granite Savings keeps its
        // masked account number and has no percent.
        assertEquals(
            listOf("My Bank 021000021 123456 Savings true 60", "Granite Savings 011000015 ****4321 checking false null"),
            recorded.map { a ->
                listOf("name", "routing_number", "account_number", "account_type", "is_manual").map { a["bank"]!![it] }
                    .joinToString(" ") + " " + a["percent"]?.get("value")
            }
        )
    }
}
