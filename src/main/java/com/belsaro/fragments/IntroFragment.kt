/*
 * Runs the intro screen of a link flow: a close button, a search field that opens the list screen,
 * a grid of the user's active connections and the client logo. In onActivityCreated it takes three
 * view models scoped to the activity, and observers on their LiveData drive the views. A
 * main-thread handler repeats an accounts fetch every 10 s while any stored connection is pending
 * or syncing, and onDestroyView removes it. With exactly one configured link item, the view stays
 * hidden and the matching item opens on its own through onClickCallback, which fills the view
 * models before PartnerNavigator navigates. With multiple custom partners it jumps to the list
 * screen once a plugin name arrives.
 */
package com.belsaro.fragments

import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.DataPartnerAdapter
import com.belsaro.adapters.PartnersAdapter.PartnerItem
import com.belsaro.api.Api
import com.belsaro.api.response.AccountError
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.SyncStatus
import com.belsaro.components.MyConnections
import com.belsaro.components.MyConnections.ConnectionClickAction
import com.belsaro.components.SwitchingDots
import com.belsaro.helpers.Event
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.ImageLoader
import com.belsaro.helpers.InterpolatorHelper
import com.belsaro.helpers.PartnerNavigator
import com.belsaro.helpers.StartDestination
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.ListViewModel
import com.belsaro.viewmodel.PartnerConfig

class IntroFragment : Fragment() {
    private lateinit var appModel: AppModel
    private lateinit var listModel: ListViewModel
    private lateinit var accountModel: AccountViewModel
    /**
     * Last unfiltered connection list from accountsData. While it is null, loadAccounts does
     * nothing.
     */
    private var items: List<PartnerItem>? = null
    /**
     * Limits the multiple-custom-partners jump to one navigation per view. onViewCreated resets it
     * so a recreated view can navigate again.
     */
    private var hasNavigated: Boolean = false
    /**
     * Bound to the main looper, so the poll runs on the UI thread alongside the LiveData
     * observers.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted with a 10 s delay by the accountsData observer and again by loadAccounts itself,
     * which forms the polling chain.
     */
    private val poll = Runnable { loadAccounts() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Shared elements that enter this fragment animate with this image-transform transition.
        sharedElementEnterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.arg_change_image_transform)
        return inflater.inflate(R.layout.arg_fragment_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A translation Z of 1 draws this view above sibling views that have zero elevation.
        ViewCompat.setTranslationZ(view, 1F)
        hasNavigated = false
        // These two cases navigate away on their own further down, so the intro content is not
        // shown.
        if (hasSingleLinkItem() || Belsaro.instance.isMultipleCustomPartners) {
            view.visibility = View.INVISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // All three models are scoped to the activity, so their state is shared with the other
        // screens it hosts. The cast throws if the host is not BelsaroMainActivity.
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity)
            .get(AppModel::class.java)
        accountModel = ViewModelProviders.of(activity as BelsaroMainActivity)
            .get(AccountViewModel::class.java)
        listModel = ViewModelProviders.of(activity as BelsaroMainActivity)
            .get(ListViewModel::class.java)

        // close the link flow
        requireView().findViewById<AppCompatImageView>(R.id.introCloseButton).setOnClickListener {
            // Records "x" as the close source for tracking before the activity finishes. A null
            // segment skips this.
            Belsaro.instance.segment?.closeSource = "x"
            activity?.finish()
        }

        // hint for search
        val hintText = requireView().findViewById<TextView>(R.id.hintTextView)
        hintText.text = Belsaro.instance.config.introSearchPlaceholder

        requireView().findViewById<AppCompatEditText>(R.id.searchEditTextIntro)
            .setOnClickListener {
                // Clears list state and the saved query before the list screen opens.
                listModel.reset()
                listModel.savedQuery = null


                // Each view is paired with a transition name. The list screen's views must carry
                // the same names for the transition to match them.
                val sharedElements = listOf(
                    requireView().findViewById<View>(R.id.introLogoImageView) to "linkLogoPlaceholder",
                    requireView().findViewById<View>(R.id.searchLayout) to "linkIntroSearchButton",
                    requireView().findViewById<View>(R.id.emptyListPlaceholder) to "moneySubtitleHolder",
                    requireView().findViewById<View>(R.id.emptyListPlaceholder2) to "moneyTitleHolder",
                )

                val extras = FragmentNavigatorExtras(
                    *sharedElements.toTypedArray(),
                )
                requireView().findNavController()
                    .navigate(
                        R.id.action_introFragment_to_listFragment, null, null, extras
                    )
            }

        // load connections
        listModel.accountsData.observe(viewLifecycleOwner, Observer { connections ->
            val c = requireView().findViewById<MyConnections>(R.id.introConnections)

            // Keeps a connection only when its account in accountsResponse (itemId equal to
            // dataPartner.id) is active. For example, a connection whose account has active false,
            // or that has no account or no response at all, is dropped.
            val newResult = connections.filter {
                listModel.accountsResponse?.accounts?.firstOrNull { a -> a.itemId == it.dataPartner.id }?.active == true
            }

            // The diff is computed before the items are cleared, because the callback is handed
            // the adapter's own list. Clearing first would compare an empty list.
            val oldAdapter = (c?.adapter) as DataPartnerAdapter?
            oldAdapter?.let { adapter ->
                DiffUtil.calculateDiff(
                    DataPartnerAdapter.DataPartnerDiffCallback(
                        adapter.items,
                        newResult
                    )
                ).apply {
                    adapter.items.clear()
                    adapter.items.addAll(newResult)
                    this.dispatchUpdatesTo(adapter)
                }
            }
            c.adapter?.notifyDataSetChanged()

            // The heading shows only when at least one active connection is listed. A null adapter
            // counts as zero.
            if ((c.adapter?.itemCount ?: 0) > 0) {
                (c.findViewById<AppCompatTextView>(R.id.connectionsHeading)).visibility =
                    View.VISIBLE
            } else {
                (c.findViewById<AppCompatTextView>(R.id.connectionsHeading)).visibility =
                    View.GONE
            }

            // Stores the unfiltered list, including inactive ones, for loadAccounts to check
            // pending and syncing states. Each new list is checked again in 10 s.
            handler.removeCallbacks(poll)
            handler.postDelayed(poll, 10000)
            items = connections
        })

        // With a single link item, each loadingData emission fetches the link items again. This is
        // the fetch that verified users wait for (see below).
        listModel.loadingData.observe(viewLifecycleOwner, Observer {
            if (hasSingleLinkItem()) {
                listModel.fetchLinkItems()
            }
        })

        // A token-expiry event sends the user to the token-expire screen.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpiredObserver(this))

        (activity as? BelsaroMainActivity)?.viewModel?.verified?.observe(
            viewLifecycleOwner,
            AccountsObserver(this@IntroFragment)
        )

        // First polling check. It does nothing until items has been set by an accountsData
        // emission.
        loadAccounts()

        // The content slides up from 150 px below its place over 300 ms while fading in. fillAfter
        // keeps it at the end position.
        TranslateAnimation(
            0f,
            0f, 150f, 0f
        ).apply {
            duration = 300
            fillAfter = true
            interpolator = InterpolatorHelper.interpolator()
            requireView().findViewById<ConstraintLayout>(R.id.introContent).startAnimation(this)
        }

        requireView().findViewById<ConstraintLayout>(R.id.introContent).alpha = 0f
        requireView().findViewById<ConstraintLayout>(R.id.introContent).animate().alpha(1f)
            .apply { duration = 300 }

        // load client information
        appModel.pluginName.observe(viewLifecycleOwner, Observer {
            // The logo URL is derived from the plugin name each time that name changes.
            val url = ImageLoader.logoUrl(it)
            ImageLoader.load(
                url,
                requireView().findViewById<AppCompatImageView>(R.id.introLogoImageView),
                null,
                null
            )
        })

        appModel.loadPlugin(Belsaro.instance.config.pluginKey)

        val c = requireView().findViewById<MyConnections>(R.id.introConnections)
        // LiveData delivers to observers only once the lifecycle is started, which comes after
        // this method. So the accountsData observer above already finds this adapter set. Tapping
        // a connection goes through onClickCallback, the same path a single link item takes.
        c.adapter = DataPartnerAdapter(
            ConnectionClickAction(
                c,
                ::resetDots,
                ::onClickCallback,
                requireView(),
            )
        )

        val rv = c.findViewById<RecyclerView>(R.id.connectionsList)
        // Connections are laid out five to a row.
        rv.layoutManager = GridLayoutManager(rv.context, 5)
        rv.setPadding(0, 0, 0, 0)
        rv.setClipToPadding(false)
        rv.setClipChildren(false)
        // The RecyclerView uses the same adapter as the MyConnections view, so the diff updates
        // above reach it.
        rv.adapter = c.adapter
        // Compares the raw pixel width of the whole display. Below 600 px the hint gets 10 px of
        // left padding.
        if (Resources.getSystem().displayMetrics.widthPixels < 600) {
            requireView().findViewById<TextView>(R.id.hintTextView).setPadding(10, 0, 0, 0)
        }

            // fade in on create
            requireView().findViewById<TextView>(R.id.hintTextView).apply {
                alpha = 0f
            }
            // The hint fades in over 500 ms after a 500 ms delay while moving 50 px to the left.
            requireView().findViewById<TextView>(R.id.hintTextView).animate().apply {
                alpha(1f).apply {
                    duration = 500
                    startDelay = 500
                    translationX(-50f)
                }
            }

        if (hasSingleLinkItem()) {
            listModel.linkItemsData.observe(viewLifecycleOwner, LinkItemObserver(this@IntroFragment, requireView()))
            // A verified user's item is fetched once the accounts are in (loadingData), so the flow
            // opens on the account's screen rather than on the login first.
            if (appModel.verified.value != true) listModel.fetchLinkItems()
        } else {
            // Navigates to the list screen on the first non-null plugin name only. hasNavigated
            // blocks later emissions from navigating again.
            if(Belsaro.instance.isMultipleCustomPartners ) {
                appModel.pluginName.observe(viewLifecycleOwner, Observer {
                    if(it != null && !hasNavigated) {
                        requireView().findNavController()
                            .navigate(
                                R.id.action_introFragment_to_listFragment, null, null, null
                            )
                        hasNavigated = true
                    }
                })
            }
        }
        FlagUrlProvider.setupFlags(
            requireView().findViewById(R.id.typeButtonContainer),
            requireView().findViewById(R.id.employersTabButton),
            requireView().findViewById(R.id.gigTabButton),
            requireView().findViewById(R.id.payrollTabButton),
        )
    }

    /**
     * Looks for connections that are pending or syncing. For example, one item with syncStatus
     * UPDATING causes an accounts fetch now and another check in 10 s. Once none are pending, the
     * chain stops until the next accountsData emission posts it again. A null or empty items does
     * nothing.
     */
    private fun loadAccounts() {
        val pending = items?.filter {
            it.status == ConnectionStatus.PENDING ||
                    it.syncStatus == SyncStatus.UPDATING ||
                    it.syncStatus == SyncStatus.SCANNING ||
                    it.syncStatus == SyncStatus.AWAITING_CONNECTION
        }
        if (pending?.isNotEmpty() == true) {
            // fetch now, then check again in 10 seconds
            listModel.fetchAccounts({
                accountModel.setAccounts(it)
            }, true)

            handler.postDelayed(poll, 10000)
        }
    }

    private class TokenExpiredObserver(private val fragment: IntroFragment) : Observer<Event<Boolean>> {
        override fun onChanged(value: Event<Boolean>) {
            // A null or false content skips navigation.
            val shouldTrigger = value.getContentIfNotHandled()
            if (shouldTrigger == true) {
                // After the view is destroyed, view is null and nothing happens.
                fragment.view?.also { view ->
                    view.findNavController()
                        .navigate(R.id.action_introFragment_to_tokenExpireFragment)
                }
            }
        }
    }

    private class AccountsObserver(private val fragment: IntroFragment) :
        Observer<Boolean> {
        override fun onChanged(verified: Boolean) {
            // Only a true value fetches accounts. The second argument is false when exactly one
            // link item is configured.
            if (verified) {
                fragment.listModel.fetchAccounts({
                    fragment.accountModel.setAccounts(it)
                }, !hasSingleLinkItem())
            }
        }
    }

    private fun resetDots() {
        // Stops the consent dots. This runs on stop and is also handed to the connection click
        // action.
        requireView().findViewById<SwitchingDots>(R.id.consentOptions).stopAnimation()
    }

    override fun onStop() {
        resetDots()
        super.onStop()
    }

    override fun onDestroyView() {
        // Stops a queued poll from running after the view is gone.
        handler.removeCallbacks(poll)
        super.onDestroyView()
    }

    private class LinkItemObserver(private val fragment: IntroFragment, private val rootView: View)
        : Observer<List<PartnerItem>>
    {
        override fun onChanged(t: List<PartnerItem>?) {
            if(t?.isNotEmpty() == true) {
                // The observer is only registered when linkItems has exactly one entry, so the
                // non-null assertion and index 0 hold there. If no item matches that id, nothing
                // opens.
                t.firstOrNull{ it.dataPartner.id == Belsaro.instance.config.linkItems!![0] }?.also {
                    fragment.onClickCallback(it, rootView)
                }
            }
        }
    }

    /**
     * Turns a tapped or auto-selected item into shared state, then hands navigation to
     * PartnerNavigator.
     */
    private fun onClickCallback(item: PartnerItem, view: View) {
        // config model
        val partnerConfig = PartnerConfig(
            item.dataPartner, item.status,
            item.statusDetail, item.id, item.syncStatus, item.note
        )
        appModel.selectPartner(partnerConfig)

        // Only selectable partners become the list's selected item.
        if (item.dataPartner.isSelectable) {
            listModel.selectedItem = partnerConfig
        }
        appModel.sessionId.value = item.id

        // tracking
        Belsaro.instance.segment?.accountId = item.id

        // Here accounts are matched on the account id, unlike the itemId match in the connections
        // filter. The result is null when there is no response or no match.
        val account = listModel.accountsResponse?.accounts?.let { accounts ->
            accounts.firstOrNull { a ->
                a.id == item.id
            }
        }

        accountModel.accountLiveData.value = account
        // A status of ERROR with the detail "auth_required" sets a login update error before
        // navigating; any other clears the one a connection opened before may have left.
        accountModel.clearError()
        if (item.status == ConnectionStatus.ERROR && item.statusDetail == "auth_required") {
            accountModel.setError(
                AccountError(
                    "Your username and password combination has changed.",
                    "loginUpdate"
                )
            )
        }

        // account?.active is null when no matching account was found.
        PartnerNavigator.navigate(view, StartDestination.INTRO, item, account?.active, hasSingleLinkItem())
    }

    companion object {
        /**
         * True only when linkItems is non-null with exactly one entry. For example, a null list or
         * two items gives false. Because it lives in the companion, the nested observer classes
         * can call it without a fragment reference.
         */
        private fun hasSingleLinkItem(): Boolean {
            return Belsaro.instance.config.linkItems?.size == 1;
        }
    }
}
