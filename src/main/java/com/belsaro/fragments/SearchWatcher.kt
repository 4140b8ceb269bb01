package com.belsaro.fragments

import android.text.Editable
import android.text.TextWatcher

/**
 * Filters the image list's options by title as the user types; blank text shows them all.
 */
internal class SearchWatcher(private val fragment: ImageListFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val adapter = ImageListFragment.getAdapter(fragment) ?: return
        val query = s?.toString()?.trim().orEmpty()
        adapter.filter = query.ifEmpty { null }
        adapter.filteredItems.clear()
        adapter.filteredItems.addAll(adapter.items.filter { it.title.contains(query, ignoreCase = true) })
        adapter.notifyDataSetChanged()
    }
}
