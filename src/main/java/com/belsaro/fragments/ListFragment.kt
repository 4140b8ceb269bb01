/*
 * Shows a searchable list of link items and lets the user open one, using view models scoped to
 * the activity so their state outlives this fragment. onActivityCreated wires everything in order:
 * it resets cached selection state, registers LiveData observers, builds the two adapters,
 * attaches a search watcher with a 200 ms delay, and, outside single platform mode, restores the
 * saved query. Search results reach the vertical list through ListItemsObserver. A category tab
 * with a blank search fills the horizontal auto-scrolling list instead, and the watcher and both
 * list observers swap which of the two containers is visible. A "singlePlatformId" argument
 * reopens this same fragment for one platform, and clicking an item either does that, hands the
 * typed text to a configured callback, or selects the partner and navigates onward.
 */
package com.belsaro.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.AnimatedListAdapter
import com.belsaro.adapters.PartnersAdapter
import com.belsaro.api.Api
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.api.response.AccountError
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.PartnerResponse
import com.belsaro.components.AutoScrollingRecyclerView
import com.belsaro.components.CategorySwitchContainer
import com.belsaro.helpers.Event
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.PartnerNavigator
import com.belsaro.helpers.SafeGridLayoutManager
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.ShadowFader
import com.belsaro.helpers.StartDestination
import com.belsaro.helpers.TrackEvents
import com.belsaro.helpers.onFocusChange
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.CacheViewModel
import com.belsaro.viewmodel.LinkItemsViewModel
import com.belsaro.viewmodel.ListViewModel
import com.belsaro.viewmodel.PartnerConfig
import com.belsaro.viewmodel.SelectionViewModel
import com.google.android.material.tabs.TabLayout
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ListFragment : Fragment() {
    private lateinit var listModel: ListViewModel
    private lateinit var appModel: AppModel
    private lateinit var accountModel: AccountViewModel
    private var listAdapter: PartnersAdapter? = null
    private var animatedAdapter: AnimatedListAdapter? = null
    private lateinit var animatedListModel: LinkItemsViewModel
    /**
     * Pending search from the text watcher; each keystroke cancels it and starts a new one, so
     * only the last change within 200 ms runs a search.
     */
    private var searchJob: Job? = null
    /**
     * Non-null only when the fragment was opened with a "singlePlatformId" argument; passed to
     * listModel.search by the watcher and by refreshList.
     */
    private var singlePlatformId: String? = null
    /**
     * Changed only by the four tab buttons; it keeps its value while this fragment instance lives,
     * so a recreated view highlights the same tab again.
     */
    private var selectedTab: ListCategory = ListCategory.ALL
    /**
     * Last query that reached listModel.search after the delay; isSearchCleared and refreshList
     * read it, and onPartnerClicked copies it into listModel.savedQuery.
     */
    private var searchQuery: String? = null
    private lateinit var scrollShadow: ShadowFader
    /**
     * True only until the end of the first onActivityCreated of this instance.
     */
    private var firstLoad = true
    /**
     * When true, the next text change is swallowed by the watcher instead of searching;
     * onActivityCreated recomputes it when an API host is set.
     */
    private var skipTextChange = true
    /**
     * Tells the watcher whether a swallowed change keeps its text (true) or clears the field
     * (false); set back to true at the end of the first setup and whenever ListItemsObserver
     * receives an empty list.
     */
    private var restoreTextPending = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A single platform screen is opened from this same fragment and gets no shared-element
        // enter transition. Only the screen reached from the intro animates the logo and search
        // bar, and not when the intro opens it by itself (several custom partners): it shares no
        // views then, and a shared-element transition with none makes the fragment manager run
        // its default transition over the whole screen, which can't copy the TabLayout's child.
        if (arguments?.getString("singlePlatformId") == null && !Belsaro.instance.isMultipleCustomPartners) {
            // Only the screen reached from the intro gets this transition, which pairs with the
            // shared logo and search views handed over by navigation.
            sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.arg_change_image_transform)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.arg_fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lift the view when it shows a single platform
        if (arguments?.getString("singlePlatformId") != null) {
            // A higher translation Z draws this view above sibling views with lower Z in the same
            // container, such as the list screen it is opened from.
            ViewCompat.setTranslationZ(view, 0.5f)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hides any keyboard left open by the previous screen before the list is set up.
        view?.let { hideKeyboard(it) }

        // Activity-scoped providers return the same instances to every fragment of the activity,
        // so savedQuery, selectedItem and account data survive navigation away from this screen
        // and back.
        listModel = ViewModelProviders.of(activity!!).get(ListViewModel::class.java)
        animatedListModel = ViewModelProviders.of(activity!!).get(LinkItemsViewModel::class.java)
        // The !! makes this throw when the host is not a BelsaroMainActivity or its viewModel is
        // null.
        appModel = (activity as? BelsaroMainActivity)?.viewModel!!
        accountModel = ViewModelProviders.of(activity!!).get(AccountViewModel::class.java)
        // Clears cached field values, their partner id and the selected options, so nothing from a
        // previously opened partner carries over to the next one chosen here.
        ViewModelProviders.of(activity!!).get(CacheViewModel::class.java).apply {
            fieldValues = null
            valuesPartnerId = null
            selectedOptions = mutableMapOf()
        }
        val selectionModel = ViewModelProviders.of(activity!!).get(SelectionViewModel::class.java)
        selectionModel.reset()

        val logo = ImageLoader.logoUrl(appModel.pluginName.value)
        ImageLoader.load(logo, requireView().findViewById<AppCompatImageView>(R.id.logoHolder), null, null)

        (activity as? BelsaroMainActivity)?.viewModel?.verified?.observe(viewLifecycleOwner, AccountsObserver())
        listModel.linkItemsData.observe(viewLifecycleOwner, ListItemsObserver())
        animatedListModel.itemsLiveData.observe(viewLifecycleOwner, AnimatedListObserver())
        // Load errors of the animated list and of the main list both go to the error screen
        // through the same observer type.
        animatedListModel.loadErrorLiveData.observe(viewLifecycleOwner, ErrorNavigationObserver())
        listModel.errorData.observe(viewLifecycleOwner, ErrorNavigationObserver())
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver())

        // Runs before the API host check, so the exit button works even when no host is
        // configured; the call inside that block sets the same listener again.
        setupSuccessExitButton()

        requireView().findViewById<AppCompatImageView>(R.id.listScreenBackButton).setOnClickListener {
            view?.let { hideKeyboard(it) }
            // The two views are handed to the intro under these transition names, so the logo and
            // search bar animate back into place.
            val extras = FragmentNavigatorExtras(
                    view!!.findViewById<View>(R.id.logoHolder) to "linkLogoPlaceholder",
                    view!!.findViewById<View>(R.id.searchLayout) to "linkIntroSearchButton"
            )
            // Clearing the saved query means a later return from the intro starts with an empty
            // field, since the restore below only runs for a non-blank query outside multiple
            // custom partners mode.
            listModel.savedQuery = null
            view!!.findNavController().navigate(R.id.action_listFragment_to_introFragment, null, null, extras)
            listModel.clearSearch()
        }

        // This back button is in the single platform header; popping returns to the list instance
        // this one was opened from.
        requireView().findViewById<AppCompatImageView>(R.id.backImageView).setOnClickListener {
            view?.let { hideKeyboard(it) }
            view?.findNavController()?.popBackStack()
            listModel.clearSearch()
        }

        // In multiple custom partners mode there is no intro to return to, so the back button is
        // hidden and the exit button is shown instead.
        requireView().findViewById<AppCompatImageView>(R.id.listScreenBackButton).visibility =
                if (Belsaro.instance.isMultipleCustomPartners) View.GONE else View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.successExitButton).visibility =
                if (Belsaro.instance.isMultipleCustomPartners) View.VISIBLE else View.GONE

        // Each tab stores its category, then refreshList restyles the tabs, searches again and,
        // for any tab but ALL, reloads the animated list.
        requireView().findViewById<Button>(R.id.allTabButton).setOnClickListener {
            selectedTab = ListCategory.ALL
            refreshList()
        }
        requireView().findViewById<Button>(R.id.employersTabButton).setOnClickListener {
            selectedTab = ListCategory.EMPLOYERS
            refreshList()
        }
        requireView().findViewById<Button>(R.id.gigTabButton).setOnClickListener {
            selectedTab = ListCategory.GIG
            refreshList()
        }
        requireView().findViewById<Button>(R.id.payrollTabButton).setOnClickListener {
            selectedTab = ListCategory.PAYROLL
            refreshList()
        }
        // Applies the style of the current selectedTab, which may be left over from an earlier
        // view of this instance.
        highlightSelectedTab()
        FlagUrlProvider.setupFlags(
                requireView().findViewById<CategorySwitchContainer>(R.id.typeButtonContainer),
                requireView().findViewById<Button>(R.id.employersTabButton),
                requireView().findViewById<Button>(R.id.gigTabButton),
                requireView().findViewById<Button>(R.id.payrollTabButton)
        )

        requireView().findViewById<TextView>(R.id.emptyListPlaceholderTitle).text = Belsaro.instance.config.searchScreenTitle
        requireView().findViewById<TextView>(R.id.emptyListPlaceholderSubtitle).text = Belsaro.instance.config.searchScreenSubtitle
        // Starts with the placeholders visible, unless multiple custom partners mode hides them;
        // results and searches hide them later.
        updateEmptyPlaceholders(true)
        // Nothing is selected while the list is showing; onPartnerClicked sets these again before
        // leaving the screen.
        appModel.sessionId.value = null
        appModel.partner.value = null
        val singlePlatformId = arguments?.getString("singlePlatformId")
        val isSinglePlatform = singlePlatformId != null
        if (isSinglePlatform) {
            listModel.initFetch(singlePlatformId!!)
            this.singlePlatformId = singlePlatformId
        }
        // The shadow fader follows the main list's scrolling; both list observers reset it with
        // updateShadow(0) after each change.
        scrollShadow = ShadowFader(
            requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView),
            requireView().findViewById<ConstraintLayout>(R.id.shadowLine)
        )

        // Adapters, the search watcher, the list setup and the single platform views are created
        // only when an API host is configured; otherwise the lists get no adapter.
        if (Belsaro.instance.config.apiHost != "") {
            // Arms the watcher below to swallow the text change of the search restore below.
            // restoreTextPending is not reset here, so it only lets text through on the first
            // setup of this fragment instance.
            skipTextChange = !isSinglePlatform && (!listModel.savedQuery.isNullOrBlank() || Belsaro.instance.isMultipleCustomPartners)

            // The first lambda finds the cached account whose id matches a row's id, or null;
            // clicks go to onPartnerClicked; the last flag tells the adapter it shows a single
            // platform.
            listAdapter = PartnersAdapter(
                listModel,
                { listItem ->
                    listModel.accountsResponse?.accounts?.firstOrNull { it.id == listItem.id }
                },
                { onPartnerClicked(it) },
                isSinglePlatform
            )

            animatedAdapter = AnimatedListAdapter(animatedListModel, { onPartnerClicked(it) })

            requireView().findViewById<AppCompatEditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editableText: Editable?) {}

                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

                // The restore's text change is consumed here and never starts a search. On
                // the first setup restoreTextPending is true, so restored text stays; on any later
                // setup of this instance the field is cleared. Either way both flags then drop to
                // false, so every later change runs a search.
                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                    if (skipTextChange) {
                        if (!restoreTextPending) {
                            requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
                                .editableText
                                .clear()
                        }
                        restoreTextPending = false
                        skipTextChange = false
                        return
                    }

                    val query = charSequence.toString()
                    // Cancelling before launching gives a 200 ms debounce: typing "a", "ab", "abc"
                    // in quick succession results in one search, for "abc".
                    searchJob?.cancel()
                    // The coroutine runs in the view's lifecycle scope, so a pending search is
                    // cancelled when the view is destroyed.
                    searchJob = viewLifecycleOwner.lifecycleScope.launch {
                        delay(200)
                        // searchQuery changes only after the delay, so a tab tapped within those
                        // 200 ms still searches with the previous query.
                        searchQuery = query
                        listModel.search(query, this@ListFragment.singlePlatformId, selectedTab)

                        // The animated list replaces the main list only for a blank query, outside
                        // single platform mode, on a category tab; isSearchCleared is never true
                        // in multiple custom partners mode, so that mode always shows the main
                        // list here.
                        if (isSearchCleared() &&
                            this@ListFragment.singlePlatformId.isNullOrBlank() &&
                            selectedTab != ListCategory.ALL
                        ) {
                            requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.GONE
                        } else {
                            requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
                            requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.VISIBLE
                        }

                        // Placeholders are hidden for any non-blank query and, with a blank one,
                        // only in single platform mode; otherwise ListItemsObserver decides
                        // whether they show.
                        if (isSearchCleared()) {
                            if (!this@ListFragment.singlePlatformId.isNullOrBlank()) {
                                updateEmptyPlaceholders(false)
                            }
                        } else {
                            updateEmptyPlaceholders(false)
                        }
                    }
                }
            })

            // On focus the single platform info slides away, on blur it slides back
            requireView().findViewById<EditText>(R.id.searchEditText).onFocusChange { _, hasFocus ->
                if (hasFocus) {
                    // Records a focus event each time the field gains focus.
                    Belsaro.instance.segment?.track(TrackEvents.SEARCH_FOCUS, null)
                    requireView().findViewById<AppCompatImageView>(R.id.searchIcon)
                        ?.setImageResource(R.drawable.arg_ic_search_icon_colored)
                    if (!this@ListFragment.singlePlatformId.isNullOrBlank()) {
                        // Moves the search bar and the content up by the info block's height over
                        // 300 ms, then hides the block so it takes no touches.
                        requireView().findViewById<ConstraintLayout>(R.id.searchLayout).animate()
                            .translationY(-requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).height.toFloat())
                            .setDuration(300)
                            .withEndAction {
                                // Uses view?. because the end action can run after the view is
                                // gone.
                                view?.findViewById<ConstraintLayout>(R.id.platformInfoWrapper)?.visibility = View.INVISIBLE
                            }
                            .start()
                        requireView().findViewById<ConstraintLayout>(R.id.contentWrapper).animate()
                            .translationY(-requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).height.toFloat())
                            .setDuration(300)
                            .start()
                    }
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.searchIcon)
                        ?.setImageResource(R.drawable.arg_ic_search_bw)
                    if (!this@ListFragment.singlePlatformId.isNullOrBlank()) {
                        // The info block is shown at once, and the search bar and content slide
                        // back to their resting position after a 300 ms delay.
                        requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper)?.visibility = View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.searchLayout).animate()
                            .translationY(0f).setDuration(300).setStartDelay(300).start()
                        requireView().findViewById<ConstraintLayout>(R.id.contentWrapper).animate()
                            .translationY(0f).setDuration(300).setStartDelay(300).start()
                    }
                }
            }

            setupSuccessExitButton()

            // Configure recycler view
            requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).apply {
                // A vertical one-span grid gives a single-column list.
                layoutManager = SafeGridLayoutManager(context, GridLayoutManager.VERTICAL)
                adapter = listAdapter
            }

            requireView().findViewById<AutoScrollingRecyclerView>(R.id.animatedListRecyclerView).apply {
                // The horizontal grid feeds the auto-scrolling strip shown for a category tab with
                // a blank search.
                layoutManager = SafeGridLayoutManager(context, GridLayoutManager.HORIZONTAL)
                adapter = animatedAdapter
            }
            requireView().findViewById<AutoScrollingRecyclerView>(R.id.animatedListRecyclerView).start()

            // Set up the selected item view in single platform mode
            if (arguments?.getString("singlePlatformId") != null) {
                // onPartnerClicked stores this config in the shared list model just before
                // navigating to the single platform screen.
                val partnerConfig = listModel.selectedItem
                requireView().findViewById<TabLayout>(R.id.dataPartnerCategoryTabs).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseButtonWrapper).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.singlePlatformHeaderWrapper).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).visibility = View.VISIBLE
                requireView().findViewById<CategorySwitchContainer>(R.id.typeButtonContainer).visibility = View.GONE

                // Falls back to an empty name, so the texts below never receive null.
                val selectedName = partnerConfig?.dataPartner?.name
                    ?: ""

                requireView().findViewById<AppCompatTextView>(R.id.listSinglePlatformInfoText)
                    .text = getString(R.string.arg_list_single_platform_info, selectedName)

                requireView().findViewById<TextView>(R.id.singlePlatformTitle).text = selectedName
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).hint =
                    getString(R.string.arg_search_platform_placeholder, selectedName)

                // Loads the platform logo 100 ms later through a Handler on the main thread's
                // looper.
                partnerConfig?.dataPartner?.let { details ->
                    Handler().postDelayed({
                        updateSinglePlatformLogo(details)
                    }, 100)
                }
            } else {
                // Outside single platform mode the info block stays hidden, so the focus
                // animations above never run.
                requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).visibility = View.GONE
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).hint =
                    getString(R.string.arg_search_placeholder)
            }

            // Resets account state each time the list is set up.
            accountModel.resetState()
        }
        // Screen tracking runs whether or not an API host is configured.
        Belsaro.instance.segment?.track(ScreenEvents.ITEM_LIST, null)

        // Restore the last search when not in single platform mode
        if (!isSinglePlatform) {
            // With nothing to restore, or in multiple custom partners mode, the field gets focus
            // and the keyboard is forced open.
            if (listModel.savedQuery.isNullOrBlank()||Belsaro.instance.isMultipleCustomPartners) {
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText)?.requestFocus()
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText)?.callOnClick()
                // Runs on a Timer thread 500 ms later, not on the main thread; does nothing once the
                // fragment has no context.
                val timer = Timer("SettingUp", false)
                timer.schedule(timerTask {
                    val imm: InputMethodManager? = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                    // Cancelling after the single run lets the timer's non-daemon thread end.
                    timer.cancel()
                }, 500)
            }
            // In multiple custom partners mode this branch and the one above both run: the field
            // gets focus and the keyboard, and the saved query is searched. setText is swallowed
            // by the watcher on first load, so the search is issued directly here.
            if (!listModel.savedQuery.isNullOrBlank()||Belsaro.instance.isMultipleCustomPartners) {
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).apply {
                    // In multiple custom partners mode savedQuery may be null, and setText(null)
                    // leaves the field empty.
                    setText(listModel.savedQuery)
                }
                searchQuery = listModel.savedQuery
                // Searches with a null platform id, since this branch runs only outside single
                // platform mode.
                listModel.search(listModel.savedQuery, null, selectedTab)
            }
        }
        if (firstLoad) {
            // The first setup's restore has already set this to false in the watcher, so setting
            // it to true here makes the next swallowed change keep its text too; later setups
            // leave it as the watcher or ListItemsObserver left it.
            restoreTextPending = true
            firstLoad = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the keyboard each time the screen resumes.
        view?.let { hideKeyboard(it) }
    }

    /**
     * Sets up the exit button, which closes the link flow.
     */
    private fun setupSuccessExitButton() {

        requireView().findViewById<AppCompatImageView>(R.id.successExitButton).setOnClickListener {
            view?.let { hideKeyboard(it) }
            // Records "x" as the close source on the tracker before the activity finishes.
            Belsaro.instance.segment?.closeSource = "x"
            activity?.finish()
        }
    }

    private fun highlightSelectedTab() {
        // All tabs go back to grey text and default icons first, so only the selected tab ends up
        // blue.
        resetTabStyles()
        when (selectedTab) {
            // The ALL tab has no icon, so only its text colour changes.
            ListCategory.ALL -> {
                requireView()
                    .findViewById<Button>(R.id.allTabButton)
                    .setTextColor(resources.getColor(R.color.arg_LinkItemTagBlue))
            }
            ListCategory.EMPLOYERS -> {
                requireView().findViewById<Button>(R.id.employersTabButton).setTextColor(
                    resources.getColor(R.color.arg_LinkItemTagBlue)
                )
                requireView().findViewById<Button>(R.id.employersTabButton)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.arg_ic_employers_blue,
                        0,
                        0,
                        0
                    )
            }
            ListCategory.GIG -> {
                requireView().findViewById<Button>(R.id.gigTabButton).setTextColor(
                    resources.getColor(R.color.arg_LinkItemTagBlue)
                )
                requireView().findViewById<Button>(R.id.gigTabButton)
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_gig_blue, 0, 0, 0)
            }
            ListCategory.PAYROLL -> {
                requireView().findViewById<Button>(R.id.payrollTabButton).setTextColor(
                    resources.getColor(R.color.arg_LinkItemTagBlue)
                )
                requireView().findViewById<Button>(R.id.payrollTabButton)
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_payroll_blue, 0, 0, 0)
            }
        }
    }

    private fun resetTabStyles() {
        requireView()
            .findViewById<Button>(R.id.allTabButton)
            .setTextColor(resources.getColor(R.color.arg_colorGrey60))
        requireView().findViewById<Button>(R.id.employersTabButton)
            .setTextColor(resources.getColor(R.color.arg_colorGrey60))
        requireView().findViewById<Button>(R.id.employersTabButton)
            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_employers, 0, 0, 0)
        requireView().findViewById<Button>(R.id.gigTabButton)
            .setTextColor(resources.getColor(R.color.arg_colorGrey60))
        requireView().findViewById<Button>(R.id.gigTabButton)
            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_gig, 0, 0, 0)
        requireView().findViewById<Button>(R.id.payrollTabButton)
            .setTextColor(resources.getColor(R.color.arg_colorGrey60))

        requireView().findViewById<Button>(R.id.payrollTabButton)
            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_payroll, 0, 0, 0)
    }

    //Mark: Helpers

    private fun hideKeyboard(view: View) {
        // Hides the keyboard for the window the given view is attached to.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun updateEmptyPlaceholders(show: Boolean) {
        // Both lines compute the same rule: shown only when show is true and multiple custom
        // partners mode is off; for example, show = true in that mode still hides both.
        requireView().findViewById<TextView>(R.id.emptyListPlaceholderTitle).visibility =
            if (!Belsaro.instance.isMultipleCustomPartners && show) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.emptyListPlaceholderSubtitle).visibility =
            if (Belsaro.instance.isMultipleCustomPartners || !show) View.GONE else View.VISIBLE
    }

    private fun isSearchCleared(): Boolean {
        // Multiple custom partners mode never counts as cleared, so the animated list and the
        // empty placeholders are never chosen in that mode because of a blank query.
        return searchQuery.isNullOrBlank() && !Belsaro.instance.isMultipleCustomPartners
    }

    private fun refreshList() {
        highlightSelectedTab()
        // Searches again with the last debounced query, the single platform id (if any) and the
        // new tab.
        listModel.search(searchQuery, singlePlatformId, selectedTab)
        if (selectedTab != ListCategory.ALL) {
            animatedListModel.apply {
                // Only non-ALL tabs reach this line, so category is always the selected tab.
                this.category = if (this@ListFragment.selectedTab == ListCategory.ALL) null else this@ListFragment.selectedTab
                // Results go to setItems, which feeds AnimatedListObserver; failures go to
                // showLoadError, whose event ErrorNavigationObserver turns into navigation to the
                // error screen.
                Api.instance.getLinkItemsList(
                    Belsaro.instance.config.linkItems,
                    15,
                    skip,
                    loadingData,
                    this.category,
                    { animatedListModel.setItems(it) },
                    { animatedListModel.showLoadError(it) }
                )
            }
        }
    }

    private fun onPartnerClicked(item: PartnersAdapter.PartnerItem) {
        // Saving the query lets the restore in onActivityCreated fill the field again when the
        // user comes back to this list.
        listModel.savedQuery = searchQuery
        Belsaro.instance.segment?.track(
            TrackEvents.LINK_ITEM_CLICKED,
            AnalyticsEvent(
                searchQueryText = requireView().findViewById<AppCompatEditText>(R.id.searchEditText).text.toString(),
                linkItemOpened = item.dataPartner.id
            )
        )
        // A not-found row with no search term focuses the search field and scrolls to the top;
        // with a term it passes the typed text to the configured callback and finishes, and does
        // nothing when no callback is set.
        if (item.notFound) {
            if (listModel.searchTerm == null) {
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).requestFocus()
                requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).smoothScrollToPosition(0)
            } else {
                Belsaro.instance.config.onCantFindLinkItemClicked?.let {
                    it(requireView().findViewById<AppCompatEditText>(R.id.searchEditText).text.toString())
                    activity?.finish()
                }
            }
        } else if (item.dataPartner.isSinglePlatform) {
            // A single platform item opens this same fragment again, with the id as argument and
            // the item's config stored in the shared model for the new instance to read.
            val navArgs = Bundle().also {
                it.putString("singlePlatformId", item.dataPartner.id)
            }
            listModel.selectedItem = PartnerConfig(item.dataPartner, item.status, item.statusDetail, item.id, item.syncStatus, item.note)
            view?.findNavController()?.navigate(R.id.action_listFragment_to_listFragment, navArgs)
        } else {
            // If the item has no account id, take it from the cached account of its link item
            if (item.id.isNullOrBlank()) {
                listModel.accountsResponse?.accounts?.firstOrNull {
                    it.itemId == item.dataPartner.id
                }?.also {
                    item.status = it.partner?.status
                    item.statusDetail = it.partner?.statusDetail
                    item.id = it.id
                    item.syncStatus = it.accountDetails?.syncStatus
                }
            }

            // The partner config, session id and tracker account id are all set from the same item
            // id, which may have just been filled in from the cached account.
            appModel.selectPartner(PartnerConfig(item.dataPartner, item.status, item.statusDetail, item.id, item.syncStatus, item.note))
            appModel.sessionId.value = item.id
            Belsaro.instance.segment?.accountId = item.id
            // Null when no cached account has this id; then null is also passed as the active flag
            // below.
            val account = listModel.accountsResponse?.accounts?.firstOrNull { it.id == item.id }
            accountModel.accountLiveData.value = account
            // An error status with detail "auth_required" puts a loginUpdate error on the account
            // model before navigating, so the next screen can ask for new credentials.
            if (item.status == ConnectionStatus.ERROR && item.statusDetail == "auth_required") {
                accountModel.setError(AccountError("Your username and password combination has changed.", "loginUpdate"))
            }
            PartnerNavigator.navigate(view!!, StartDestination.LIST, item, account?.active, null)
        }
    }

    private fun updateSinglePlatformLogo(details: PartnerResponse.PartnerDetails) {
        ImageLoader.load(requireView().findViewById<AppCompatImageView>(R.id.listSinglePlatformLogo), details, null, null)
    }

    //MARK: - Observers -
    inner class ErrorNavigationObserver : Observer<Event<Boolean>> {

        override fun onChanged(event: Event<Boolean>) {
            // Acts only when getContentIfNotHandled returns true; the destination check keeps the
            // listFragment action from being run while another destination is current.
            if (event.getContentIfNotHandled() == true) {
                if (findNavController().currentDestination?.id == R.id.listFragment) {
                    view?.findNavController()?.navigate(R.id.action_listFragment_to_errorFragment)
                }
            }
        }
    }

    inner class TokenExpireObserver : Observer<Event<Boolean>> {

        override fun onChanged(event: Event<Boolean>) {
            if (event.getContentIfNotHandled() == true) {
                // Same guard as ErrorNavigationObserver, reached through view?. so nothing happens
                // once the view is gone.
                if (view?.findNavController()?.currentDestination?.id == R.id.listFragment) {
                    view?.findNavController()?.navigate(R.id.action_listFragment_to_tokenExpireFragment)
                }
            }
        }
    }

    inner class AccountsObserver : Observer<Boolean> {

        override fun onChanged(verified: Boolean) {
            // Fetches accounts only when verified becomes true, and hands the result to the
            // account model.
            if (verified) {
                listModel.fetchAccounts({ accounts ->
                    accountModel.setAccounts(accounts)
                })
            }
        }
    }

    inner class ListItemsObserver : Observer<List<PartnersAdapter.PartnerItem>> {

        override fun onChanged(itemList: List<PartnersAdapter.PartnerItem>) {
            // The adapter gets its own ArrayList copy of the list.
            listAdapter?.items = ArrayList(itemList)
            if (itemList.isEmpty()) {
                // An empty result sets the flag to true, so the next swallowed text change keeps
                // its text.
                restoreTextPending = true
            }
            listAdapter?.notifyDataSetChanged()
            scrollShadow.updateShadow(0)
            // Any result shows the main list and hides the placeholders and the animated list.
            if (itemList.isNotEmpty()) {
                updateEmptyPlaceholders(false)
                requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.VISIBLE
                return
            }
            // Empty on ALL: placeholders come back only for a cleared search outside single
            // platform mode, the animated list is hidden, and the main list's visibility is not
            // changed.
            if (selectedTab == ListCategory.ALL) {
                if (isSearchCleared() && singlePlatformId == null) {
                    updateEmptyPlaceholders(true)
                }
                requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
                return
            }
            // Empty on a category tab: placeholders are hidden, and a cleared search shows the
            // animated list in place of the main list; for example, GIG with a blank query outside
            // multiple custom partners mode.
            updateEmptyPlaceholders(false)
            if (isSearchCleared()) {
                requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.GONE
            }
        }
    }

    inner class AnimatedListObserver : Observer<List<PartnersAdapter.PartnerItem>> {

        override fun onChanged(itemList: List<PartnersAdapter.PartnerItem>) {
            // Unlike ListItemsObserver, this hands the list over as it is, without a copy.
            animatedAdapter?.items = itemList
            animatedAdapter?.notifyDataSetChanged()
            scrollShadow.updateShadow(0)
            // Auto-scroll restarts on every update; this observer only ever hides the container,
            // which the watcher and ListItemsObserver show.
            requireView().findViewById<AutoScrollingRecyclerView>(R.id.animatedListRecyclerView).startAutoScroll()
            if (itemList.isEmpty()) {
                requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
            }
        }
    }

    /**
     * The string value is not read here; listModel.search receives the enum itself, and
     * refreshList never passes ALL as a category.
     */
    enum class ListCategory(val string: String) {
        ALL("All"),
        EMPLOYERS("employer"),
        GIG("gig"),
        PAYROLL("platform")
    }
}
