package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.adapters.PartnersAdapter.PartnerItem
import com.belsaro.api.Api
import com.belsaro.api.response.Account
import com.belsaro.api.response.AccountList
import com.belsaro.api.response.PartnerResponse
import com.belsaro.fragments.ListFragment
import com.belsaro.helpers.Event

/** The search list: results with the user's account states, and the user's connections. */
class ListViewModel : ViewModel() {

    val linkItemsData = MutableLiveData<List<PartnerItem>>()
    val accountsData = MutableLiveData<List<PartnerItem>>()
    val loadingData = MutableLiveData<Boolean>()
    val errorData = MutableLiveData<Event<Boolean>>()
    var accountsResponse: AccountList? = null
    var selectedItem: PartnerConfig? = null

    /** The non-blank query of the latest search, null when it had none. */
    var searchTerm: String? = null

    /** The query kept while a partner's screens are open, restored when the list shows again. */
    var savedQuery: String? = null

    /** Counts searches; only the reply to the latest one reaches the list. */
    private var searchCount = 0

    /**
     * Searches link items by query, category and (in single platform mode) platform. Results
     * end with the "can't find it" row, unless nothing matched an empty query. An empty query
     * lists nothing, except for a single platform or several fixed link items.
     */
    fun search(query: String?, singlePlatformId: String?, category: ListFragment.ListCategory) {
        val count = ++searchCount
        searchTerm = query?.takeIf { it.isNotBlank() }
        if (searchTerm == null && singlePlatformId == null && !Belsaro.instance.isMultipleCustomPartners) {
            linkItemsData.value = emptyList()
            return
        }
        val kind = if (category == ListFragment.ListCategory.ALL) null else category.string
        Api.instance.searchLinkItems(query, singlePlatformId, kind, null, { response ->
            if (count != searchCount) return@searchLinkItems
            val items = toItems(response)
            val notFound = if (items.isEmpty() && searchTerm == null) emptyList()
                else listOf(PartnerItem(null, null, null, CANT_FIND, true, false, null, null))
            linkItemsData.value = items + notFound
        }, { if (count == searchCount) errorData.value = Event(true) })
    }

    fun initFetch(singlePlatformId: String) {
        linkItemsData.value = emptyList()
        search(null, singlePlatformId, ListFragment.ListCategory.ALL)
    }

    /** The config's fixed link items with the user's account states. */
    fun fetchLinkItems() {
        val ids = Belsaro.instance.config.linkItems ?: return
        Api.instance.getLinkItems(ids.toList(), { linkItemsData.value = toItems(it) }, { errorData.value = Event(true) })
    }

    /** The user's accounts, then (when loadItems) the link items of those accounts for the connections grid. */
    fun fetchAccounts(onAccounts: (AccountList) -> Unit, loadItems: Boolean = false) {
        Api.instance.getAccounts({ list ->
            accountsResponse = list
            onAccounts(list)
            val ids = list.accounts.orEmpty().mapNotNull { it.itemId }.distinct()
            if (loadItems && ids.isNotEmpty()) {
                Api.instance.getLinkItems(ids, { accountsData.value = toItems(it) }, { errorData.value = Event(true) })
            }
            loadingData.value = false
        }, { errorData.value = Event(true) })
    }

    fun clearSearch() {
        searchCount++
        searchTerm = null
        linkItemsData.value = emptyList()
    }

    fun reset() {
        clearSearch()
        selectedItem = null
    }

    private fun toItems(response: PartnerResponse): List<PartnerItem> = response.partners.orEmpty().map { details ->
        val account: Account? = accountsResponse?.accounts?.firstOrNull { it.itemId == details.id }
        PartnerItem(account?.id, account?.partner?.status, account?.partner?.statusDetail, details,
            account?.accountDetails?.syncStatus, account?.note)
    }

    companion object {
        private val CANT_FIND = PartnerResponse.PartnerDetails("", "", null, null, null, null, null,
            false, false, false, null, null, null, null, null, null, null)
    }
}
