/*
 * Provides one shared SDK entry point that a host app reaches through getInstance or instance. The
 * app hands it a BelsaroConfig with init, then calls startSDK to launch BelsaroMainActivity. The
 * config, the context passed to startSDK and the segment tracker created by that activity all live
 * on this one instance, so every screen reads the same state.
 */
package com.belsaro

import android.content.Context
import android.content.Intent
import com.belsaro.helpers.SegmentTracker

class Belsaro private constructor() {

    /**
     * These callbacks are supplied by the host app inside the config. Every account and pay
     * distribution event carries the same three identifiers, and only linkItemId may be null.
     */
    interface BelsaroResultListener {
        fun onAccountCreated(
            accountId: String,
            userId: String,
            linkItemId: String?
        )
        fun onAccountUpdated(
            accountId: String,
            userId: String,
            linkItemId: String?
        )
        fun onAccountConnected(
            accountId: String,
            userId: String,
            linkItemId: String?
        )
        fun onAccountError(
            accountId: String,
            userId: String,
            linkItemId: String?
        )
        fun onAccountRemoved(
            accountId: String,
            userId: String,
            linkItemId: String?
        )
        fun onPayDistributionSuccess(
            accountId: String,
            userId: String,
            linkItemId: String?
        )
        fun onPayDistributionError(
            accountId: String,
            userId: String,
            linkItemId: String?
        )
        fun onClose()
        fun onTokenExpired(handler: (String?) -> Unit)
        fun onUserCreated(userToken: String?, userId: String)
        fun onError(error: BelsaroErrorType)
    }

    /**
     * Because config is lateinit, reading it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: BelsaroConfig
    internal var segment: SegmentTracker? = null
    internal var context: Context? = null

    /**
     * This is true only when there are two or more entries; a null array, an empty array and a
     * single item all give false.
     */
    internal val isMultipleCustomPartners: Boolean
        get() = config.linkItems != null && config.linkItems!!.size > 1

    /**
     * Must run before startSDK, because BelsaroMainActivity reads config as soon as it is created.
     */
    fun init(config: BelsaroConfig) {
        this.config = config
    }

    fun startSDK(context: Context) {
        val intent = Intent(context, BelsaroMainActivity::class.java)
        context.startActivity(intent)
        this.context = context
    }

    companion object {
        private var belsaro: Belsaro? = null
        const val version = "3.0.10"

        // Lazily creates the shared instance on first access
        fun getInstance(): Belsaro {
            belsaro?.let { return it }
            belsaro = Belsaro()
            return belsaro!!
        }

        val instance: Belsaro
            /**
             * JvmName renames the Java getter to sharedInstance(), because its default JVM name,
             * getInstance(), would clash with the companion's getInstance method.
             */
            @JvmName("sharedInstance") get() = getInstance()
    }
}
