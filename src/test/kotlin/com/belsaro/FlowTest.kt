package com.belsaro

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.navigation.findNavController
import com.belsaro.example.ExampleHostActivity
import com.belsaro.stub.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Starts the SDK the way a host does, from the example host, against the stub server: in-process on a
 * free loopback port, or the one at the system property belsaro.apiHost when that is set.
 */
@RunWith(RobolectricTestRunner::class)
abstract class FlowTest {

    lateinit var server: StubServer
    lateinit var activity: BelsaroMainActivity

    @Before
    fun startServer() {
        server = StubServer().start()
    }

    @After
    fun stopServer() {
        server.stop()
        ExampleHostActivity.LoggingListener.newToken = null
    }

    /** The example host's start; returns the SDK's activity once it is set up. */
    fun startHost(
        userToken: String? = null, linkItems: Array<String>? = null, payDistributionConfig: String? = null
    ): BelsaroMainActivity {
        val intent = Intent().putExtra(ExampleHostActivity.EXTRA_USER_TOKEN, userToken)
            .putExtra(ExampleHostActivity.EXTRA_LINK_ITEMS, linkItems)
            .putExtra(ExampleHostActivity.EXTRA_PAY_DISTRIBUTION_CONFIG, payDistributionConfig)
        if (System.getProperty("belsaro.apiHost") == null) intent.putExtra(ExampleHostActivity.EXTRA_API_HOST, server.url)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        activity = Robolectric.buildActivity(BelsaroMainActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        return activity
    }

    /** Runs the main looper (its clock and real time) until the condition holds. */
    fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun destination(): Int? = activity.findViewById<View>(R.id.myNavHostFragment).findNavController().currentDestination?.id

    fun waitForScreen(id: Int, seconds: Long = 20) =
        waitFor(activity.resources.getResourceEntryName(id), seconds) { destination() == id && view(R.id.myNavHostFragment) != null }

    fun view(id: Int): View? = activity.findViewById(id)

    fun click(id: Int) {
        assertTrue(activity.findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The example host's log of the listener's callbacks. */
    fun callbacks(): List<String> = ShadowLog.getLogsForTag(ExampleHostActivity.TAG).map { it.msg }

    /** How many observers the streams a screen shares with the others hold. */
    fun observers() = listOf(activity.viewModel.partner, activity.accountModel.accountLiveData, activity.accountModel.failureLiveData)
        .sumOf { (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(it) as SafeIterableMap<*, *>).size() }
}
