/*
 * Hosts the SDK UI. On creation it reads the shared Belsaro config and either verifies the user
 * token or marks the flow completed. It then requests the plugin and the app config through
 * callbacks that feed the AppModel view model, and starts analytics tracking. Back presses are
 * routed by the number of link items and by AccountViewModel's pending state. finish reports the
 * close to analytics and to the host listener.
 */
package com.belsaro

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.api.Api
import com.belsaro.api.FirebaseLinkApi
import com.belsaro.api.request.AnalyticsEvent
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.Event
import com.belsaro.helpers.SegmentTracker
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel

class BelsaroMainActivity : AppCompatActivity() {

    lateinit var viewModel: AppModel

    lateinit var accountModel: AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.arg_main_activity)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        viewModel = ViewModelProviders.of(this).get(AppModel::class.java)

        // With no token, completed is set right away. PluginKeyObserver, which is registered
        // further down in onCreate, receives this latest LiveData value once the activity is
        // started and then loads the plugin.
        if (Belsaro.getInstance().config.userToken == null) {
            viewModel.completed.value = Event(true)
        } else {
            Belsaro.getInstance().config.userToken?.let { userToken ->
                try {
                    // If updateTokenWithUserToken throws, the token is treated as expired: the
                    // error flag is raised, the listener gets EXPIRED_TOKEN, and verified is never
                    // set.
                    Api.instance.updateTokenWithUserToken(userToken)
                    viewModel.verified.value = true
                } catch (e: Exception) {
                    Api.instance.showTokenExpireError.value = Event(true)
                    Belsaro.getInstance().config.onBelsaroResultListener.onError(BelsaroErrorType.EXPIRED_TOKEN);
                }
            }
        }

        val pluginKey = Belsaro.getInstance().config.pluginKey
        // The plugin lookup runs whether or not the token check succeeded; its result or error
        // reaches the view model through the callbacks.
        Api.instance.getPlugin(
            pluginKey,
            AppModel.PluginCallback(viewModel),
            AppModel.ErrorCallback(viewModel)
        )

        accountModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)

        if (Belsaro.getInstance().config.payDistributionConfig != null) {
            // The warning is only logged; nothing stops the flow.
            if (!Belsaro.getInstance().config.payDistributionUpdateFlow && !Belsaro.getInstance().config.payDistributionItemsOnly) {
                Log.w("PayrollConnect","Pay distribution config is defined but not used as payDistributionUpdateFlow and payDistributionItemsOnly are both false")
            }
        }

        // Belsaro.segment stays null until this point, so every use goes through a safe call.
        Belsaro.getInstance().segment = SegmentTracker(this)
        // identify uses whatever Api.instance.userId holds at this moment, after any token update
        // above.
        Belsaro.getInstance().segment?.identify(Api.instance.userId)
        Belsaro.getInstance().segment?.track(TrackEvents.LINK_INIT, null)

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        viewModel.completed.observe(this, PluginKeyObserver(this))
        // errorEvent values are only marked as handled, so they are not delivered again as new
        // content.
        viewModel.errorEvent.observe(this, FlagObserver.instance)

        viewModel.colorThemes = ColorThemes()

        FirebaseLinkApi.instance.getAppConfig(AppModel.AppConfigCallback(viewModel))
    }

    override fun onBackPressed() {
        // With exactly one link item, back closes the whole activity through finish, which also
        // fires the analytics event and onClose.
        if (Belsaro.getInstance().config.linkItems != null && Belsaro.getInstance().config.linkItems!!.size == 1) {
            finish()
        } else if(this.accountModel.isPending) {
            if (this.accountModel.updatePdResultLiveData.value != null) {
                this.accountModel.setPdResult(this.accountModel.updatePdResultLiveData.value)
                this.accountModel.setUpdatePdResult(null)
            }
            this.accountModel.isPending = false

            super.onBackPressed()
        } else {
            // Otherwise back returns to introFragment and keeps it on the stack, because inclusive
            // is false. The !! throws if the nav host fragment is missing.
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.myNavHostFragment)!!
            val navController = findNavController(navHostFragment.id)
            navController?.popBackStack(R.id.introFragment, false)
        }
    }

    /**
     * This runs the default back behaviour directly and skips the routing in onBackPressed;
     * handleSystemBack below does the same.
     */
    fun exitToSystemBack() {
        super.onBackPressed()
    }

    override fun finish() {
        // Every path through finish sends this event, including back with a single link item. The
        // partner name and session id are null if the view model has not received them yet.
        Belsaro.getInstance().segment?.track(TrackEvents.LINK_CLOSED,
                                       AnalyticsEvent(dataPartner = viewModel.partner.value?.dataPartner?.name, sessionId = viewModel.sessionId.value))

        Belsaro.getInstance().config.onBelsaroResultListener.onClose()

        super.finish()
    }

    fun handleSystemBack() {
        super.onBackPressed()
    }

    override fun onPostResume() {
        try {
            super.onPostResume()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    // Only consumes the event; nothing else is done with it
    private class FlagObserver private constructor() : Observer<Event<Boolean>> {

        override fun onChanged(event: Event<Boolean>) {
            event.getContentIfNotHandled()
        }

        companion object {

            val instance = FlagObserver()
        }
    }

    /**
     * The plugin is loaded only when getContentIfNotHandled returns content, so an event whose
     * content was already taken does not load the plugin again.
     */
    private class PluginKeyObserver(val activity: BelsaroMainActivity) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            if (event.getContentIfNotHandled() != null) {
                val pluginKey = Belsaro.getInstance().config.pluginKey
                activity.viewModel.loadPlugin(pluginKey)
            }
        }
    }
}
