/*
 * Holds the flow's shared state as LiveData that screens observe, filled by callbacks passed to
 * Api. loadPlugin and getToken start requests. Their success callbacks set the plugin's name and
 * permissions, or mark the user verified. Each failure goes to ErrorCallback, which posts a
 * one-time error event. selectPartner records the link item the user chose, which later screens
 * read from partner.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.api.Api
import com.belsaro.api.response.Account
import com.belsaro.api.response.AccountError
import com.belsaro.api.response.PluginResponse
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.Event

/** The flow's state: the plugin, the user's verification, the chosen partner and its account. */
class AppModel : ViewModel() {

    val completed = MutableLiveData<Event<Boolean>>()
    val verified = MutableLiveData<Boolean>()
    /**
     * An Event, so each error is handled once even when LiveData redelivers its last value to a
     * re-subscribed observer.
     */
    val errorEvent = MutableLiveData<Event<Boolean>>()
    val pluginName = MutableLiveData<String>()
    val permissions = MutableLiveData<List<String>>()
    val partner = MutableLiveData<PartnerConfig>()
    val sessionId = MutableLiveData<String>()
    val details = MutableLiveData<Account>()
    val errorMapping = MutableLiveData<Map<String, AccountError>>()
    val credentials = MutableLiveData<Map<String, String>>()
    /**
     * lateinit: it must be assigned before any screen reads it, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var colorThemes: ColorThemes

    fun loadPlugin(pluginKey: String) {
        Api.instance.getPlugin(pluginKey, PluginCallback(this), ErrorCallback(this))
    }

    /** Creates the user and its token; verified turns true once the token is applied. */
    fun getToken(clientId: String?) {
        Api.instance.getToken(clientId, {
            verified.value = true
            // Passes the new user's token and id to the host app's result listener after verified
            // is set.
            Belsaro.instance.config.onBelsaroResultListener.onUserCreated(it.userToken, it.userId)
        }, ErrorCallback(this))
    }

    fun selectPartner(partnerConfig: PartnerConfig) {
        partner.value = partnerConfig
    }

    class PluginCallback(private val viewModel: AppModel) : (PluginResponse) -> Unit {
        override fun invoke(plugin: PluginResponse) {
            // A plugin without permissions gives an empty list, so observers never receive null
            // from here.
            viewModel.permissions.value = plugin.permissions ?: emptyList()
            viewModel.pluginName.value = plugin.name
        }
    }

    class ErrorCallback(private val viewModel: AppModel) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            viewModel.errorEvent.value = Event(true)
        }
    }

    /**
     * Stores the server's error map, keyed by string, for screens that look up an AccountError.
     */
    class AppConfigCallback(private val viewModel: AppModel) : (Map<String, AccountError>) -> Unit {
        override fun invoke(errorMapping: Map<String, AccountError>) {
            viewModel.errorMapping.value = errorMapping
        }
    }
}
