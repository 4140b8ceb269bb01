package com.belsaro.viewmodel

import androidx.lifecycle.ViewModel
import com.belsaro.adapters.ImageListAdapter

/** Entered field values and chosen select options, kept per partner while the flow runs. */
class CacheViewModel : ViewModel() {
    var valuesPartnerId: String? = null
    var fieldValues: MutableMap<String, String>? = null
    var selectedOptions: MutableMap<String, MutableMap<String, ImageListAdapter.ImageItem>>? = mutableMapOf()
}
