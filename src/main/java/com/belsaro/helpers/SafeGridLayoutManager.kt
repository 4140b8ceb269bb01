package com.belsaro.helpers

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * One-span grid (a list) in the given orientation that survives the "inconsistency detected"
 * IndexOutOfBoundsException a RecyclerView throws when its data changed without notification.
 */
class SafeGridLayoutManager(context: Context?, orientation: Int) : GridLayoutManager(context, 1, orientation, false) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.w("SafeGridLayoutManager", "layout skipped", e)
        }
    }
}
