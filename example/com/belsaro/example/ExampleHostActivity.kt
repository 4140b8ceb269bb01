package com.belsaro.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.belsaro.Belsaro
import com.belsaro.BelsaroConfig
import com.belsaro.BelsaroErrorType

/**
 * A host app's start of the SDK: builds the config, sets a listener that logs every callback and
 * starts the link flow. The API host (the stub server on this machine) comes from the intent or the
 * system property belsaro.apiHost; the intent may also carry a user token, link items and a pay
 * distribution config.
 */
class ExampleHostActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = BelsaroConfig.Builder()
            .loginWith(
                System.getProperty("belsaro.pluginKey", "pk_test_example"),
                intent.getStringExtra(EXTRA_API_HOST) ?: System.getProperty("belsaro.apiHost", "http://127.0.0.1:8080/"),
                intent.getStringExtra(EXTRA_USER_TOKEN)
            )
            .linkItems(intent.getStringArrayExtra(EXTRA_LINK_ITEMS) ?: arrayOf())
            .payDistributionConfig(intent.getStringExtra(EXTRA_PAY_DISTRIBUTION_CONFIG))
            .companyName("Example Bank")
            .onCantFindLinkItemClicked { log("onCantFindLinkItemClicked $it") }
            .setCallbackListener(LoggingListener)
            .build()
        Belsaro.getInstance().init(config)
        Belsaro.getInstance().startSDK(this)
    }

    /** Logs each result the SDK reports; asked for a new user token, hands back [newToken] (none unless set). */
    object LoggingListener : Belsaro.BelsaroResultListener {
        var newToken: String? = null
        override fun onAccountCreated(accountId: String, userId: String, linkItemId: String?) = log("onAccountCreated $accountId $userId $linkItemId")
        override fun onAccountUpdated(accountId: String, userId: String, linkItemId: String?) = log("onAccountUpdated $accountId $userId $linkItemId")
        override fun onAccountConnected(accountId: String, userId: String, linkItemId: String?) = log("onAccountConnected $accountId $userId $linkItemId")
        override fun onAccountError(accountId: String, userId: String, linkItemId: String?) = log("onAccountError $accountId $userId $linkItemId")
        override fun onAccountRemoved(accountId: String, userId: String, linkItemId: String?) = log("onAccountRemoved $accountId $userId $linkItemId")
        override fun onPayDistributionSuccess(accountId: String, userId: String, linkItemId: String?) = log("onPayDistributionSuccess $accountId $userId $linkItemId")
        override fun onPayDistributionError(accountId: String, userId: String, linkItemId: String?) = log("onPayDistributionError $accountId $userId $linkItemId")
        override fun onClose() = log("onClose")
        override fun onTokenExpired(handler: (String?) -> Unit) = log("onTokenExpired").also { handler(newToken) }
        override fun onUserCreated(userToken: String?, userId: String) = log("onUserCreated $userId")
        override fun onError(error: BelsaroErrorType) = log("onError $error")
    }

    companion object {
        const val TAG = "BelsaroExample"
        const val EXTRA_API_HOST = "apiHost"
        const val EXTRA_USER_TOKEN = "userToken"
        const val EXTRA_LINK_ITEMS = "linkItems"
        const val EXTRA_PAY_DISTRIBUTION_CONFIG = "payDistributionConfig"

        private fun log(message: String) {
            Log.i(TAG, message)
        }
    }
}
