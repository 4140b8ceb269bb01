package com.belsaro

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Closing the flow tracks LINK_CLOSED with how it was closed and reports onClose to the host. */
class CloseTest : FlowTest() {

    @Test
    fun closeFromIntroReportsOnClose() {
        startHost()
        waitForScreen(R.id.introFragment)
        click(R.id.introCloseButton)
        assertTrue(activity.isFinishing)
        assertTrue(callbacks().contains("onClose"))
        assertTrue(ShadowLog.getLogsForTag("BelsaroAnalytics").any { it.msg.contains("LINK_CLOSED") && it.msg.contains("closeSource=x") })
    }
}
