/*
 * Covers the partner search list. Typing sends a search to the server's /search/link-items path,
 * and the tests check the list, the tabs, the carousel, the single platform view and the
 * can't-find row. They read the adapter items and the recorded query parameters to do so. searches
 * lists every recorded search query in order, and rows maps the adapter items to partner names,
 * with the can't-find item as a fixed label. type enters text one key at a time, with 50 ms of
 * main-looper time between keys, then waits for the search of the whole text. Other tests start
 * the host with fixed link items or a hand-built config and check the screen that opens and the
 * callbacks reported.
 */
package com.belsaro

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.adapters.PartnersAdapter
import com.belsaro.api.Api
import com.belsaro.example.ExampleHostActivity
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.viewmodel.ListViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The search list, its tabs and carousel, can't-find, single platforms, fixed link items. */
class SearchTest : FlowTest() {

    /**
     * Label used by rows for an item marked notFound, so that lists compare as plain strings.
     */
    private val cantFind = "can't find"

    private fun openList() {
        waitForScreen(R.id.introFragment)
        click(R.id.searchEditTextIntro)
        waitForScreen(R.id.listFragment)
    }

    /**
     * Queries of every search request, in the order the server received them.
     */
    private fun searches() = server.requests().filter { it.path.endsWith("/search/link-items") }.map { it.query }

    private fun list() = view(R.id.listDataPartnersRecyclerView) as RecyclerView

    private fun rows() = (list().adapter as PartnersAdapter).items.map { if (it.notFound) cantFind else it.dataPartner.name }

    /** Types key by key, 50 ms apart, then waits for the search of the whole text and its rows. */
    private fun type(text: String, rowCount: Int) {
        text.forEach {
            (view(R.id.searchEditText) as EditText).append(it.toString())
            // typedQuerySearchesOnce relies on these spaced keystrokes giving a single search for
            // the whole word.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Both the last q and the row count must match, since rows from an earlier search may
        // still be shown.
        waitFor("results of $text") { searches().lastOrNull()?.get("q") == text && rows().size == rowCount }
    }

    private fun row(position: Int): View {
        // Scrolls first, because a row that is off screen has no view holder.
        list().scrollToPosition(position)
        waitFor("row $position") { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun typedQuerySearchesOnceAndShowsStatusIcons() {
        val user = server.issueToken()
        server.createAccount(user.userId, "emp_brightline", mapOf("username" to "good_user", "password" to "good_pass"), settle = true)
        startHost(user.token)
        openList()
        // Waits for the user's accounts, which the status icon of the connected partner needs.
        waitFor("accounts") { ViewModelProviders.of(activity).get(ListViewModel::class.java).accountsResponse != null }
        type("Bright", 2)
        assertEquals(listOf("Bright"), searches().mapNotNull { it["q"] })
        // The can't-find row follows the result here.
        assertEquals(listOf("Brightline Logistics", cantFind), rows())
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.statusImageView).visibility)
        click(R.id.listScreenBackButton)
        waitForScreen(R.id.introFragment)
    }

    @Test
    fun tabsSendTheirKindAndAnEmptyQueryShowsCarouselOrPlaceholders() {
        startHost()
        openList()
        type("ri", 6)
        // Each tab sends a new search with its kind, and All sends none. The counts are those the
        // server returns for "ri".
        for ((tab, kind, count) in listOf(Triple(R.id.employersTabButton, "employer", 5), Triple(R.id.gigTabButton, "gig", 2),
                Triple(R.id.payrollTabButton, "platform", 1), Triple(R.id.allTabButton, null, 6))) {
            // Only searches with a q are counted, which leaves out other requests to the same
            // path.
            val before = searches().filter { it["q"] != null }.size
            click(tab)
            waitFor("$kind results") { searches().filter { it["q"] != null }.size > before && rows().size == count }
            assertEquals(kind, searches().last { it["q"] != null }["kind"])
        }
        (view(R.id.searchEditText) as EditText).setText("")
        // Clearing the query empties the list and shows the placeholder, titled with the
        // configured search screen title.
        waitFor("placeholders") { rows().isEmpty() && view(R.id.emptyListPlaceholderTitle)!!.visibility == View.VISIBLE }
        assertEquals(Belsaro.instance.config.searchScreenTitle, (view(R.id.emptyListPlaceholderTitle) as TextView).text)
        click(R.id.employersTabButton)
        val carousel = view(R.id.animatedListRecyclerView) as RecyclerView
        // With an empty query on the employers tab, the carousel takes the place of both the list
        // and the placeholder.
        waitFor("carousel") { carousel.adapter!!.itemCount == 15 && view(R.id.animatedItemListContainer)!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, list().visibility)
        assertEquals(View.GONE, view(R.id.emptyListPlaceholderTitle)!!.visibility)
        // The carousel scrolls on its own once shown.
        waitFor("carousel scrolls") { carousel.computeHorizontalScrollOffset() > 0 }
    }

    @Test
    fun cantFindWithATermReportsItAndCloses() {
        startHost()
        openList()
        type("zzz", 1)
        assertEquals(listOf(cantFind), rows())
        // Tapping can't-find with a term reports that term, then closes.
        row(0).performClick()
        assertEquals(listOf("onCantFindLinkItemClicked zzz", "onClose"), callbacks())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun singlePlatformOpensTheListForItAndCantFindWithoutTermFocusesSearch() {
        startHost()
        openList()
        type("PayStream", 2)
        // Tapping the platform row filters the search by its grouping.
        row(0).performClick()
        waitFor("platform list") { view(R.id.singlePlatformHeaderWrapper)?.visibility == View.VISIBLE && rows().size == 4 }
        assertEquals(listOf("Alder Dental", "Beacon Bakery", "Cobalt Clinics", cantFind), rows())
        assertEquals("plt_paystream", searches().last()["grouping"])
        assertEquals("PayStream", (view(R.id.singlePlatformTitle) as TextView).text)
        assertEquals("Find your employer that pays you through PayStream.", (view(R.id.listSinglePlatformInfoText) as TextView).text)
        assertEquals("Search employers on PayStream", (view(R.id.searchEditText) as EditText).hint)
        waitFor("logo") { (view(R.id.listSinglePlatformLogo) as ImageView).drawable != null }
        // The search field is not focused until can't-find is tapped with no term. The field then
        // takes focus and the activity stays open.
        assertFalse(view(R.id.searchEditText)!!.hasFocus())
        row(3).performClick()
        assertTrue(view(R.id.searchEditText)!!.hasFocus())
        assertFalse(activity.isFinishing)
        type("C", 3)
        // Searches inside the platform keep its grouping.
        assertEquals("plt_paystream", searches().last()["grouping"])
        click(R.id.backImageView)
        // Back restores the two rows of the earlier PayStream search.
        waitFor("search list") { view(R.id.singlePlatformHeaderWrapper)?.visibility == View.GONE && rows().size == 2 }
    }

    @Test
    fun oneLinkItemGoesStraightToItsLoginAndBackCloses() {
        // One link item skips both intro and list, and back from its login closes with only
        // onClose.
        startHost(linkItems = arrayOf("emp_brightline"))
        waitForScreen(R.id.dataPartnerLoginFragment)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("onClose"), callbacks())
    }

    @Test
    fun oneLinkItemWithAnAccountGoesStraightToTheAccount() {
        val user = server.issueToken()
        server.createAccount(user.userId, "emp_brightline", mapOf("username" to "good_user", "password" to "good_pass"), settle = true)
        startHost(userToken = user.token, linkItems = arrayOf("emp_brightline"))
        waitForScreen(R.id.dataPartnerAlreadySuccessFragment)
        val nav = activity.findViewById<View>(R.id.myNavHostFragment).findNavController()
        // Intro sits under the account screen on the back stack.
        assertEquals(R.id.introFragment, nav.previousBackStackEntry?.destination?.id)
    }

    @Test
    fun severalLinkItemsListOnlyThemWithExitInsteadOfBackAndSystemBackReturnsToThem() {
        startHost(linkItems = arrayOf("gig_zipcart", "emp_brightline"))
        waitForScreen(R.id.listFragment)
        waitFor("fixed items") { rows().size == 3 }
        // The fixed items are shown in this order, not in the order passed.
        assertEquals(listOf("Brightline Logistics", "ZipCart", cantFind), rows())
        assertEquals(View.GONE, view(R.id.listScreenBackButton)!!.visibility)
        // With no back button shown, system back keeps returning to the list, three times in a
        // row.
        repeat(3) {
            activity.onBackPressed()
            waitFor("list again") { destination() == R.id.listFragment && rows().size == 3 }
        }
        // The exit button closes the host with only onClose.
        click(R.id.successExitButton)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("onClose"), callbacks())
    }

    @Test
    fun searchKeptThroughAPartnerStaysForTheTabs() {
        startHost(linkItems = arrayOf("gig_zipcart", "emp_brightline"))
        waitForScreen(R.id.listFragment)
        waitFor("fixed items") { rows().size == 3 }
        type("Bright", 2)
        row(0).performClick()
        waitForScreen(R.id.dataPartnerLoginFragment)
        activity.onBackPressed()
        // Back from login restores the list and runs the same search again.
        waitFor("restored search") { destination() == R.id.listFragment && searches().last()["q"] == "Bright" && rows().size == 2 }
        click(R.id.employersTabButton)
        // Requests carrying a limit parameter are skipped. The employer tab must keep the query
        // "Bright".
        waitFor("employer search") { searches().last { it["limit"] == null }["kind"] == "employer" }
        assertEquals("Bright", searches().last { it["limit"] == null }["q"])
    }

    @Test
    fun aServerFailureOnSearchOpensTheErrorScreen() {
        startHost()
        openList()
        // Stopping the server makes the next search fail, which must open the error screen.
        server.stop()
        (view(R.id.searchEditText) as EditText).setText("Bright")
        waitForScreen(R.id.errorFragment)
    }

    @Test
    fun configOptionsShapeTheSearchAndTheTabs() {
        val pd = """{"bank": {"name": "Granite Savings"}, "percent": {"value": "10"}}"""
        // Inits the SDK again with excluded items and categories, hidden categories and pay
        // distribution items only.
        Belsaro.getInstance().init(BelsaroConfig.Builder().loginWith("pk_test_example", server.url)
            .excludeLinkItems(arrayOf("emp_lumen")).excludeCategories(arrayOf("gig")).showCategories(false)
            .payDistributionConfig(pd).payDistributionItemsOnly(true)
            .setCallbackListener(ExampleHostActivity.LoggingListener).build())
        var found: List<String>? = null
        // Searches with no filters, and a failure is rethrown so that it fails the test.
        Api.instance.searchLinkItems(null, null, null, null, { found = it.partners!!.map { p -> p.id } }, { throw it })
        waitFor("search") { found != null }
        assertEquals(listOf("emp_copperleaf", "emp_beacon", "plt_ledgerly"), found)
        val views = List(4) { View(RuntimeEnvironment.getApplication()) }
        // Under this config setupFlags hides the first and third views and shows the other two.
        FlagUrlProvider.setupFlags(views[0], views[1], views[2], views[3])
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE), views.map { it.visibility })
    }
}
