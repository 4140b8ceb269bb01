/*
 * Shows a searchable single-column list of image items taken from the activity-scoped
 * SelectionViewModel; tapping one stores it as the selection and goes back. onActivityCreated
 * builds the adapter with that click callback, copies the view model's options into it, then
 * attaches a search watcher, a toolbar focus transition, the layout manager and a scroll shadow.
 * The companion functions reach the private adapter and view model through a fragment reference.
 * The keyboard is hidden on creation and on resume.
 */
package com.belsaro.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.ImageListAdapter
import com.belsaro.helpers.ShadowFader
import com.belsaro.helpers.ToolbarTransitionHolder
import com.belsaro.helpers.onFocusChange
import com.belsaro.viewmodel.SelectionViewModel

class ImageListFragment: Fragment() {

    companion object {

        /**
         * Null until onActivityCreated has built the adapter.
         */
        fun getAdapter(fragment: ImageListFragment): ImageListAdapter? {
            return fragment.adapter
        }

        private fun hideKeyboard(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun postSelection(fragment: ImageListFragment, it: ImageListAdapter.ImageItem) {
            // Skipped when the view model has no selected holder, since the assignment is
            // null-safe.
            fragment.viewModel.selected?.value = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.arg_fragment_image_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Z 2 places this list above the external page, which uses 1.1.
        ViewCompat.setTranslationZ(view, 2f)
    }

    private lateinit var viewModel: SelectionViewModel
    private var adapter: ImageListAdapter? = null
    /**
     * Reset to true on each onActivityCreated.
     */
    var firstLoad = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.let { hideKeyboard(it) }

        // Activity scope lets the screen that opened this list read the selection; activity!!
        // throws if the fragment is detached.
        viewModel = ViewModelProviders.of(activity!!).get(SelectionViewModel::class.java)
        firstLoad = true

        // The selection is posted before back handling, so it is already set when the previous
        // screen reappears.
        adapter = ImageListAdapter() {
            postSelection(this, it)
            (activity as BelsaroMainActivity).handleSystemBack()
        }
        val toolbarTitle = viewModel.title
        requireView().findViewById<TextView>(R.id.toolbarTitleTextView).text = toolbarTitle

        adapter?.apply {
            // Throws if the view model has no options. toList copies the options, so the adapter
            // keeps its own list.
            val itemList = viewModel.options?.toList() ?: throw NullPointerException()
            // Clearing first means a repeated onActivityCreated replaces the items rather than
            // appending a second copy.
            items.clear()
            items.addAll(itemList)
        }
        adapter?.notifyDataSetChanged()

        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).addTextChangedListener(SearchWatcher(this))
        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).onFocusChange(ToolbarTransitionHolder.toolbarTransition(requireView().findViewById(R.id.countryListView)))
        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener { (activity as BelsaroMainActivity).handleSystemBack() }

        // A span count of 1, vertical and not reversed, lays the items out as a plain one-column
        // list.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.list).context, 1, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        adapter?.notifyDataSetChanged()
        scrollShadow = ShadowFader(requireView().findViewById<RecyclerView>(R.id.list), shadowLine = requireView().findViewById(R.id.shadowLine))
    }

    private var scrollShadow:  ShadowFader? = null

    override fun onResume() {
        super.onResume()
        view?.let { hideKeyboard(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
