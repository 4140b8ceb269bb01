/*
 * Collects every setting the SDK reads at runtime through a fluent Builder, whose setters each
 * store one value and return the same Builder for chaining. build copies the builder's current
 * fields into a BelsaroConfig. Of those fields, only userToken and companyName stay mutable
 * afterwards. Options that are never set keep the builder defaults: an empty plugin key and
 * company name, empty arrays, true for showBackToSearchButton, showCategories and
 * payDistributionUpdateFlow, and fixed English search texts.
 */
package com.belsaro

class BelsaroConfig(
    val pluginKey: String,
    val apiHost: String,
    var userToken: String?,
    val linkItems: Array<String>?,
    val excludeLinkItems: Array<String>,
    val payDistributionConfig: String?,
    val payDistributionItemsOnly: Boolean,
    val onBelsaroResultListener: Belsaro.BelsaroResultListener,
    var companyName: String,
    val cantFindLinkItemTitle: String?,
    val onCantFindLinkItemClicked:((String) -> Unit)?,
    val exitButtonTitle: String?,
    val showBackToSearchButton: Boolean,
    val introSearchPlaceholder: String,
    val searchScreenTitle: String,
    val searchScreenSubtitle: String,
    val showCategories: Boolean,
    val excludeCategories: Array<String>,
    val payDistributionUpdateFlow: Boolean,
) {

    class Builder {
        private var pluginKey: String = ""
        private var apiHost: String? = null
        private var userToken: String? = null
        /**
         * The default is an empty array rather than null, though linkItems(null) can still store
         * null. Empty and null behave alike in Belsaro.isMultipleCustomPartners and in
         * BelsaroMainActivity's back handling, since both only check for a size above 1 or equal
         * to 1.
         */
        private var linkItems: Array<String>? = arrayOf()
        private var excludeLinkItems: Array<String> = arrayOf()
        private var payDistributionConfig: String? = null
        private var payDistributionItemsOnly: Boolean = false
        /**
         * build reads this field, so calling build without setCallbackListener throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var onBelsaroResultListener: Belsaro.BelsaroResultListener
        private var companyName: String = ""
        private var cantFindLinkItemTitle: String? = null
        private var onCantFindLinkItemClicked: ((String) -> Unit)? = null
        private var exitButtonTitle: String? = null
        private var showBackToSearchButton: Boolean = true
        private var introSearchPlaceholder:  String = "Find and link your employer"
        private var searchScreenTitle: String = "Search for your income source"
        private var searchScreenSubtitle: String = "Find your employer, gig platform, or payroll provider."
        private var showCategories: Boolean = true
        private var excludeCategories: Array<String> = arrayOf()
        /**
         * When payDistributionConfig is set but this and payDistributionItemsOnly are both false,
         * BelsaroMainActivity logs a warning.
         */
        private var payDistributionUpdateFlow: Boolean = true

        /**
         * Each call overwrites all three values, so calling loginWith("key") after
         * loginWith("key", host, token) resets apiHost and userToken to null. A null apiHost is
         * replaced by the built-in default host only when build runs.
         */
        fun loginWith(pluginKey: String, apiHost: String? = null, userToken: String? = null): Builder {
            this.pluginKey = pluginKey
            this.apiHost = apiHost
            this.userToken = userToken

            return this
        }

        fun linkItems(linkItems: Array<String>?): Builder {
            this.linkItems = linkItems

            return this
        }

        fun excludeLinkItems(value: Array<String>): Builder {
            this.excludeLinkItems = value

            return this
        }

        fun payDistributionConfig(payDistributionConfig: String?): Builder {
            this.payDistributionConfig = payDistributionConfig

            return this
        }

        /**
         * The parameter is a nullable Boolean so callers can pass an optional flag; null is stored
         * as false, the same as the default.
         */
        fun payDistributionItemsOnly(payDistributionItemsOnly: Boolean?): Builder {
            this.payDistributionItemsOnly = payDistributionItemsOnly ?: false

            return this
        }

        fun companyName(companyName: String): Builder {
            this.companyName = companyName

            return this
        }

        /**
         * The parameter is non-null even though the field is nullable, so the only way to keep the
         * title null is never to call this setter.
         */
        fun exitButtonTitle(exitButtonTitle: String): Builder {
            this.exitButtonTitle = exitButtonTitle

            return this
        }

        fun cantFindLinkItemTitle(value: String): Builder {
            this.cantFindLinkItemTitle = value

            return this
        }

        fun introSearchPlaceholder(value: String): Builder {
            this.introSearchPlaceholder = value

            return this
        }

        fun searchScreenTitle(value: String): Builder {
            this.searchScreenTitle = value

            return this
        }

        fun searchScreenSubtitle(value: String): Builder {
            this.searchScreenSubtitle = value

            return this
        }

        fun showCategories(value: Boolean): Builder {
            this.showCategories = value

            return this
        }

        fun excludeCategories(value: Array<String>): Builder {
            this.excludeCategories = value

            return this
        }

        fun payDistributionUpdateFlow(value: Boolean): Builder {
            this.payDistributionUpdateFlow = value

            return this
        }

        /**
         * Passing null clears a callback set earlier.
         */
        fun onCantFindLinkItemClicked(value: ((String) -> Unit)?): Builder {
            this.onCantFindLinkItemClicked = value

            return this
        }

        fun showBackToSearchButton(value: Boolean): Builder {
            this.showBackToSearchButton = value

            return this
        }

        fun setCallbackListener(onBelsaroResultListener: Belsaro.BelsaroResultListener): Builder {
            this.onBelsaroResultListener = onBelsaroResultListener

            return this
        }

        /**
         * build can be called more than once, and each call creates a new config from the current
         * builder values. The arrays are passed as references, so later changes to a caller's
         * array show up in the config.
         */
        fun build(): BelsaroConfig {
            return BelsaroConfig(
                pluginKey,
                apiHost ?: "https://api.payrollconnect.example/v1/",
                userToken,
                linkItems,
                excludeLinkItems,
                payDistributionConfig,
                payDistributionItemsOnly,
                onBelsaroResultListener,
                companyName,
                cantFindLinkItemTitle,
                onCantFindLinkItemClicked,
                exitButtonTitle,
                showBackToSearchButton,
                introSearchPlaceholder,
                searchScreenTitle,
                searchScreenSubtitle,
                showCategories,
                excludeCategories,
                payDistributionUpdateFlow,
            )
        }
    }
}
