package com.belsaro.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.adapters.PartnersAdapter.PartnerItem

/** The intro screen's grid of existing connections, under a heading shown once there are any. */
class MyConnections(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val list: RecyclerView

    init {
        orientation = VERTICAL
        inflate(context, R.layout.arg_my_connections, this)
        list = findViewById(R.id.connectionsList)
    }

    /** The adapter of the connections list. */
    var adapter: RecyclerView.Adapter<*>?
        get() = list.adapter
        set(value) {
            list.adapter = value
        }

    /**
     * Tap on a connection: stops the intro's dots, then opens the connection's flow from root.
     * The connections view is taken for the caller's symmetry and not needed here.
     */
    class ConnectionClickAction(
        @Suppress("UNUSED_PARAMETER") connections: MyConnections,
        private val resetDots: () -> Unit,
        private val onClick: (PartnerItem, View) -> Unit,
        private val root: View
    ) : (PartnerItem) -> Unit {
        override fun invoke(item: PartnerItem) {
            resetDots()
            onClick(item, root)
        }
    }
}
