/*
 * Turns a PartnerResponse into the PartnerItem list the UI observes, or posts a one-shot error
 * event on failure. setItems wraps each partner in a PartnerConfig and replaces the stored items.
 * updateItems then drops duplicate partner ids and caps the entries without a status.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belsaro.adapters.PartnersAdapter.PartnerItem
import com.belsaro.api.response.PartnerResponse
import com.belsaro.fragments.ListFragment
import com.belsaro.helpers.Event

class LinkItemsViewModel : ViewModel() {

    var nextCursor: String? = null
    val itemsLiveData = MutableLiveData<List<PartnerItem>>()
    val loadErrorLiveData = MutableLiveData<Event<Boolean>>()
    var category: ListFragment.ListCategory? = null
    var searchQuery: String? = null
    var skip = 0
    val loadingData = MutableLiveData<Boolean>()
    /**
     * Replaced whole by each setItems, so a new response never appends to earlier ones.
     */
    private var items: List<PartnerConfig>? = null
    private var hasLoaded = false

    private fun updateItems() {
        if (!hasLoaded) {
            // distinctBy keeps the first config seen for each partner id and drops later ones.
            items = items?.distinctBy { it.dataPartner.id }
            val list = items?.map{ PartnerItem(it.id, it.status, it.statusDetail, it.dataPartner, it.syncStatus, it.note) }
                    ?: emptyList()
            // Keep every item with a status plus the first 15 without one, in their order
            var idx = 15
            // Because || short-circuits, idx-- runs only for items without a status. For example,
            // 20 such items keep 15.
            itemsLiveData.value = list.filter { it.status != null || idx-- > 0 }
        }
    }

    private fun showLoadError() {
        loadErrorLiveData.value = Event(true)
    }

    /**
     * Runs the callback at once, so itemsLiveData is updated in this same call.
     */
    fun setItems(partnersResponse: PartnerResponse) = LoadItemsCallback(this).invoke(partnersResponse)

    /**
     * The throwable is ignored, and every failure posts the same Event(true).
     */
    fun showLoadError(error: Throwable) = LoadItemsErrorCallback(this).invoke(error)

    private class LoadItemsCallback(
        private val viewModel: LinkItemsViewModel
    ) : (PartnerResponse) -> Unit {

        override fun invoke(partnersResponse: PartnerResponse) {
            // A null partners list becomes empty, so itemsLiveData is then set to an empty list.
            viewModel.items = (partnersResponse.partners ?: emptyList()).map { PartnerConfig(it, null, null, null, null, null) }
            viewModel.updateItems()
        }
    }

    private class LoadItemsErrorCallback(
        private val viewModel: LinkItemsViewModel
    ) : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            viewModel.showLoadError()
        }
    }
}
