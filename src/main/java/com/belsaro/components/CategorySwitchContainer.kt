/*
 * After inflation, walks the children once in index order. Each child with no horizontal
 * constraint is attached after the previous child, or to the parent's start if it is first. It is
 * also pinned to the parent's top unless it already has a top constraint. Children with their own
 * horizontal constraints are left alone but still anchor the next child.
 */
package com.belsaro.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Holds the category tab buttons. Children declared without horizontal constraints are lined up
 * in a row, start to end, in their XML order.
 */
class CategorySwitchContainer(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    override fun onFinishInflate() {
        super.onFinishInflate()
        var previous: View? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Chaining refers to the previous child by id, so a child without one gets a generated
            // id.
            if (child.id == View.NO_ID) child.id = View.generateViewId()
            val params = child.layoutParams as LayoutParams
            val unconstrained = params.startToStart == LayoutParams.UNSET && params.startToEnd == LayoutParams.UNSET &&
                    params.leftToLeft == LayoutParams.UNSET && params.leftToRight == LayoutParams.UNSET &&
                    params.endToEnd == LayoutParams.UNSET && params.endToStart == LayoutParams.UNSET &&
                    params.rightToRight == LayoutParams.UNSET && params.rightToLeft == LayoutParams.UNSET
            if (unconstrained) {
                // With three unconstrained tabs A, B and C: A starts at the parent's start, B
                // after A's end and C after B's end.
                if (previous == null) params.startToStart = LayoutParams.PARENT_ID else params.startToEnd = previous.id
                if (params.topToTop == LayoutParams.UNSET && params.topToBottom == LayoutParams.UNSET) {
                    params.topToTop = LayoutParams.PARENT_ID
                }
                // The params are assigned back so the new constraints are applied.
                child.layoutParams = params
            }
            previous = child
        }
    }
}
