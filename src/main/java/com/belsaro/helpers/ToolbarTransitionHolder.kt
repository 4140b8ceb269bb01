package com.belsaro.helpers

import android.view.View
import com.belsaro.R

/** Slides a search screen's toolbar away while its search field has focus. */
object ToolbarTransitionHolder {

    /**
     * A focus listener for the search field of the screen whose view is given: on focus the
     * screen's toolbar (its back button and title, or the view itself when it has neither) slides
     * up by its height and fades out; on blur it comes back.
     */
    fun toolbarTransition(view: View): (View, Boolean) -> Unit = { _, hasFocus ->
        val parts = listOfNotNull(
            view.findViewById<View>(R.id.toolbarBackHolder),
            view.findViewById<View>(R.id.toolbarTitleTextView)
        ).ifEmpty { listOf(view) }
        for (part in parts) {
            part.animate()
                .translationY(if (hasFocus) -part.height.toFloat() else 0f)
                .alpha(if (hasFocus) 0f else 1f)
                .setDuration(300)
                .start()
        }
    }
}
