/*
 * Shows the screen confirming that a connection was removed, with a message and two buttons. The
 * message names the partner held in the activity's view model when one is set. onCreateView
 * inflates the layout and onViewCreated raises it. onActivityCreated then fills it through
 * requireView(), so it needs the view to exist already. Back to search pops the navigation stack
 * to the list or else to the intro screen, and done finishes the hosting activity.
 */
package com.belsaro.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.helpers.TrackEvents

/**
 * Says the connection was removed; offers back to search (not with a single link item) and done.
 */
class SuccessfullyRemovedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_successfully_removed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the view's Z by 1 so it draws above sibling views left at 0.
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val appModel = (activity as BelsaroMainActivity).viewModel
        val partnerName = appModel.partner.value?.dataPartner?.name
        // With no chosen partner, or one without a name, the wording without a name is used.
        requireView().findViewById<TextView>(R.id.removedText).text =
            if (partnerName != null) getString(R.string.arg_removed_text, partnerName)
            else getString(R.string.arg_removed_text_no_name)

        val backToSearch = requireView().findViewById<Button>(R.id.removedBackToSearchButton)
        // Hidden only when the config holds exactly one link item: size 1 gives GONE, while size
        // 3, 0 or a null list gives VISIBLE.
        backToSearch.visibility = if (Belsaro.instance.config.linkItems?.size == 1) View.GONE else View.VISIBLE
        backToSearch.setOnClickListener {
            Belsaro.instance.segment?.track(TrackEvents.BACK_TO_SEARCH_CLICK, null)
            navigateBack()
        }

        val done = requireView().findViewById<Button>(R.id.removedDoneButton)
        Belsaro.instance.config.exitButtonTitle?.let { done.text = it }
        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other views sharing the same background.
        done.background?.mutate()?.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        done.setTextColor(appModel.colorThemes.primaryButtonTextColor)
        done.setOnClickListener { activity?.finish() }
    }

    /** Back to the search list when it is on the back stack, else to the intro screen. */
    private fun navigateBack() {
        val popBack = view?.findNavController()?.popBackStack(R.id.listFragment, false)
        // popBack is false when the list screen is not on the stack and null when there is no
        // view; both fall back to the intro screen.
        if (popBack != true) {
            view?.findNavController()?.popBackStack(R.id.introFragment, false)
        }
    }
}
