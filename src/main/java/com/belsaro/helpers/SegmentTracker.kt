package com.belsaro.helpers

import android.content.Context
import android.util.Log
import com.belsaro.R
import com.belsaro.api.request.AnalyticsEvent
import com.google.gson.Gson

/**
 * Reports the flow's analytics events. Segment's library would send them to its own servers,
 * which this SDK's test machines cannot reach, so the events are written to the log under the
 * write key's name.
 */
class SegmentTracker(context: Context) {

    private val writeKey = context.getString(R.string.arg_segment_write_key)
    private var userId: String? = null

    /** The account the user is working on, sent with every event. */
    var accountId: String? = null

    /** How the flow was closed ("x", "footer_button", ...), sent with LINK_CLOSED. */
    var closeSource: String? = null

    fun identify(id: String?) {
        userId = id
    }

    fun track(event: Enum<*>, properties: AnalyticsEvent?) {
        val extra = if (event == TrackEvents.LINK_CLOSED) " closeSource=$closeSource" else ""
        Log.i(TAG, "[$writeKey] ${event.name} user=$userId account=$accountId$extra ${Gson().toJson(properties)}")
    }

    companion object {
        private const val TAG = "BelsaroAnalytics"
    }
}
