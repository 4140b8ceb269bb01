/*
 * Shows a searchable list of countries and writes the tapped country into an activity-scoped
 * CountryViewModel before running the activity's back handling. All setup happens in
 * onActivityCreated. It observes load errors to navigate to an error screen and copies the view
 * model's countries into the adapter. It also attaches a text watcher that rebuilds the adapter's
 * filtered list on every keystroke, and sets up a single-column grid. The soft keyboard is hidden
 * at setup and again on every resume.
 */
package com.belsaro.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.CountryListAdapter
import com.belsaro.helpers.Event
import com.belsaro.helpers.ShadowFader
import com.belsaro.helpers.ToolbarTransitionHolder
import com.belsaro.helpers.onFocusChange
import com.belsaro.viewmodel.CountryViewModel

class CountryListFragment : Fragment() {

    private var adapter: CountryListAdapter? = null
    private var scrollShadow: ShadowFader? = null
    private lateinit var viewModel : CountryViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_country_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the root view's translation Z by 2 so it draws above sibling views with lower
        // elevation.
        ViewCompat.setTranslationZ(view, 2f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.let { hideKeyboard(it) }

        // Scoping to the activity gives every fragment of that activity the same view model, so
        // selectedCountry set here is visible elsewhere; activity!! throws if the fragment is
        // detached.
        viewModel = ViewModelProviders.of(activity!!).get(CountryViewModel::class.java)

        viewModel.loadError.observe(viewLifecycleOwner, Observer { event: Event<Boolean> ->

            if (event.getContentIfNotHandled() == true) {
                // Navigation only runs while the list is the current destination, so an error
                // event arriving after leaving it does not fire an action that belongs to
                // listFragment.
                val currentDestination = findNavController().currentDestination
                if (currentDestination != null && currentDestination.id == R.id.listFragment) {
                    view?.findNavController()?.navigate(R.id.action_listFragment_to_errorFragment)
                }
            }
        })

        // The selection is stored before handleSystemBack runs, so it is already set when the back
        // handling takes place.
        adapter = CountryListAdapter { country ->
            viewModel.selectedCountry.value = country
            (activity as BelsaroMainActivity).handleSystemBack()
        }

        adapter?.items?.clear()
        adapter?.items?.addAll(viewModel.countries)

        adapter?.notifyDataSetChanged()

        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                adapter?.let { adapter: CountryListAdapter ->

                    val filterString = text.toString()

                    // A blank or whitespace-only query sets filterQuery to null and empties
                    // filteredCountries.
                    if (filterString.isBlank()) {
                        adapter.filterQuery = null
                        adapter.filteredCountries.clear()
                    } else {
                        adapter.filterQuery = filterString
                        adapter.filteredCountries.clear()

                        // Splitting on single spaces and dropping empty pieces turns "new  ze"
                        // into ["new", "ze"]. A name matches if it contains any piece, ignoring
                        // case, so "New Zealand" matches. The code check uses the whole string, so
                        // "n z" would not match against a code.
                        val filterPieces = filterString.split(" ").filter { it.isNotEmpty() }

                        for (c in adapter.items) {
                            // check if any of the filter pieces match the name.
                            val matchesName = filterPieces.any { c.name.contains(it, ignoreCase = true) }

                            // check if the country code contains the filter string.
                            if (matchesName || c.code.toLowerCase().contains(filterString.toLowerCase())) {
                                adapter.filteredCountries.add(c)
                            }
                        }
                    }
                    // Runs after either branch so the list redraws on every text change, including
                    // when the query is cleared.
                    adapter.notifyDataSetChanged()
                }
            }
        })

        val searchEditText = requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
        // Focus changes on the search field drive the toolbar transition built for
        // countryListView.
        searchEditText.onFocusChange(ToolbarTransitionHolder.toolbarTransition(requireView().findViewById<ConstraintLayout>(R.id.countryListView)))

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            (activity as BelsaroMainActivity).handleSystemBack()
        }

        // One item per row, vertical and not reversed, so the grid lays out as a plain
        // top-to-bottom list.
        val itemsPerRow = 1
        val dir = GridLayoutManager.VERTICAL
        val reverseLayout = false

        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.list).context, itemsPerRow, dir, reverseLayout)
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        adapter?.notifyDataSetChanged()

        scrollShadow = ShadowFader(requireView().findViewById(R.id.list), requireView().findViewById(R.id.shadowLine))

    }

    override fun onResume() {
        super.onResume()
        // Hides the keyboard again whenever the fragment resumes, for example on returning from
        // another destination.
        view?.let { hideKeyboard(it) }
    }

    /**
     * Uses the view's window token to hide the keyboard, passing 0 so no extra hide flags are set.
     */
    private fun hideKeyboard(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
