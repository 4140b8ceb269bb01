/*
 * Shows an error screen whose try-again and close controls each post a one-shot Event into a
 * fragment-scoped LoadingViewModel, and whose own observers then act on it. Setup runs in
 * onActivityCreated: it reads the plugin name and colour theme from the activity-scoped AppModel,
 * loads the toolbar logo, themes the button, then wires the clicks. Try-again goes back through
 * the activity's onBackPressed, close sets closeSource on the segment and finishes the activity,
 * and onResume hides the soft keyboard.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.helpers.Event
import com.belsaro.helpers.ImageLoader
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.LoadingViewModel

class ErrorFragment: Fragment() {
    /**
     * Public and lateinit, so reading it before onActivityCreated has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: LoadingViewModel
    lateinit private var appModel: AppModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_error, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the host activity, so the plugin name and colour theme are shared with other
        // screens. The cast throws if the host is not BelsaroMainActivity.
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)
        // Scoped to this fragment, so the try-again and close events are never seen by other
        // screens.
        viewModel = ViewModelProviders.of(this).get(LoadingViewModel::class.java)

        // The plugin name is read once here, so a later change to it does not reload the logo.
        val imageUrl = ImageLoader.logoUrl(appModel.pluginName.value)
        val logoView = requireView().findViewById<AppCompatImageView>(R.id.toolbarLogoHolder)
        ImageLoader.load(imageUrl, logoView, null, null)

        // The == true test treats null and false content alike, so only an unhandled true triggers
        // the back navigation.
        viewModel.tryAgain.observe(this, Observer<Event<Boolean>> {
            if(it.getContentIfNotHandled() == true) {
                activity?.onBackPressed()
            }
        })

        requireView().findViewById<View>(R.id.btnTryAgain).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.primaryButtonTextColor)

        // The rounded drawable must be set before the colour filter below, which tints whichever
        // background is current; SRC_ATOP keeps the drawable's shape and paints the theme colour
        // over it.
        requireView().findViewById<View>(R.id.btnTryAgain).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        requireView().findViewById<View>(R.id.btnTryAgain).background.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<View>(R.id.btnTryAgain).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_try_again)

        requireView().findViewById<View>(R.id.btnTryAgain).setOnClickListener {
            // The click does not navigate itself; it only sets the event, and the try-again
            // observer above does the work.
            viewModel.tryAgain.value = Event(true)
        }
        viewModel.close.observe(this, Observer<Event<Boolean>> {
            if (it.getContentIfNotHandled() == true) {
                // closeSource is set only when a segment exists, and before finish so it is in
                // place as the activity closes.
                Belsaro.instance.segment?.closeSource = "x"
                activity?.finish()
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener {
            viewModel.close.value = Event(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns early when the view is already gone, since its window token is needed below.
        val view = view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
