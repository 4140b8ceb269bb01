package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.adapters.ImageListAdapter
import java.util.LinkedList

/** The image-list picker's options, its title and the option picked. */
class SelectionViewModel : ViewModel() {
    var title: String? = null
    var fieldId: String? = null
    var options: LinkedList<ImageListAdapter.ImageItem>? = null
    var selected: MutableLiveData<ImageListAdapter.ImageItem>? = MutableLiveData()

    /** A new selection LiveData, so no observer of the previous picker sees a later choice. */
    fun reset() {
        title = null
        fieldId = null
        options = null
        selected = MutableLiveData()
    }
}
