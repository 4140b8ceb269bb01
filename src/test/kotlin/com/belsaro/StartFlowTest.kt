package com.belsaro

import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.belsaro.viewmodel.AppModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** The host starts the SDK; it opens on the intro screen with the plugin from the server. */
class StartFlowTest : FlowTest() {

    @Test
    fun startOpensIntroWithPluginFromServer() {
        startHost()
        waitForScreen(R.id.introFragment)
        assertEquals(Belsaro.instance.config.introSearchPlaceholder, (view(R.id.hintTextView) as TextView).text.toString())
        val appModel = ViewModelProviders.of(activity).get(AppModel::class.java)
        waitFor("plugin") { appModel.pluginName.value != null }
        assertEquals("acme", appModel.pluginName.value)
    }
}
