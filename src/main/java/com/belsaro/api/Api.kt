/*
 * Keeps one Retrofit client per API host, reached through the companion's instance getter, and
 * wraps AppService and LinkService. Each public method enqueues one call and routes its reply
 * through handler. updateTokenWithUserToken sets userId and authorization, which every later
 * LinkService call sends. Until it runs, those calls go out with an empty authorization string and
 * a null userId. The search methods read Belsaro.instance.config on each call, so config changes
 * apply to the next request.
 */
package com.belsaro.api

import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.belsaro.Belsaro
import com.belsaro.BelsaroErrorType
import com.belsaro.api.request.AccountRequest
import com.belsaro.api.request.MfaCodeRequest
import com.belsaro.api.request.MfaRequest
import com.belsaro.api.request.PayDistributionRequest
import com.belsaro.api.request.PayDistributionUpdateRequest
import com.belsaro.api.request.TokenRequest
import com.belsaro.api.response.Account
import com.belsaro.api.response.AccountList
import com.belsaro.api.response.PartnerResponse
import com.belsaro.api.response.PluginResponse
import com.belsaro.api.response.TokenResponse
import com.belsaro.api.services.AppService
import com.belsaro.api.services.LinkService
import com.belsaro.errors.ErrorChecker
import com.belsaro.errors.TokenNotValidException
import com.belsaro.errors.UnauthorizedException
import com.belsaro.fragments.ListFragment
import com.belsaro.helpers.Event
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The SDK's client of the link API at config.apiHost. Replies arrive on the main thread; a reply
 * that ErrorChecker refuses goes to the failure callback; a refused user token instead raises
 * showTokenExpireError, reports EXPIRED_TOKEN to the host and asks it for a new token
 * (onTokenExpired), which the next request runs with.
 */
class Api private constructor(private val host: String) {

    /**
     * Taken from the token's payload and sent as the user filter of getAccounts.
     */
    var userId: String? = null
    /**
     * Becomes "Bearer <token>" once a token is set. It is passed unchanged as the first or second
     * argument of each LinkService call.
     */
    private var authorization = ""
    /**
     * Gets a new Event(true) each time a reply is refused for its token. It is set in handler,
     * which runs on the main thread.
     */
    val showTokenExpireError = MutableLiveData<Event<Boolean>>()

    /**
     * The callback executor posts every Retrofit callback to the main looper. That lets handler
     * and getLinkItemsList assign LiveData values directly. The Gson naming policy maps camelCase
     * fields to snake_case, for example userToken to user_token.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(host)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
    /**
     * Both services share the base URL of this client's host.
     */
    private val appService = retrofit.create(AppService::class.java)
    private val linkService = retrofit.create(LinkService::class.java)

    /** Takes the user id from the token's payload; throws when the token is not one. */
    fun updateTokenWithUserToken(userToken: String) {
        // Splits the token on dots and base64url-decodes the second part without padding; for
        // "a.b.c" it decodes "b". A token with no dot throws IndexOutOfBoundsException.
        val payload = String(Base64.decode(userToken.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING))
        // The payload must be a JSON object with a string user_id, or this throws. Because this
        // line comes first, a failed parse leaves authorization unchanged.
        userId = JsonParser.parseString(payload).asJsonObject.get("user_id").asString
        authorization = "Bearer $userToken"
    }

    fun getPlugin(pluginKey: String, onSuccess: (PluginResponse) -> Unit, onFailure: (Throwable) -> Unit) =
        appService.getClient(pluginKey, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun getToken(clientId: String?, onSuccess: (TokenResponse) -> Unit, onFailure: (Throwable) -> Unit) =
        appService.getToken(TokenRequest(clientId), FEATURES).enqueue(handler({
            // Keeps the new token both on this client, for its requests, and in the config. Only
            // after both are set does the caller's onSuccess run.
            updateTokenWithUserToken(it.userToken)
            Belsaro.instance.config.userToken = it.userToken
            onSuccess(it)
        }, onFailure))

    fun getAccounts(onSuccess: (AccountList) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.getAccounts(authorization, 100, userId, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun getAccount(accountId: String, onSuccess: (Account) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.getAccount(authorization, accountId, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun postAccount(request: AccountRequest, onSuccess: (Account) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.postAccount(authorization, request, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun putAccount(accountId: String, request: AccountRequest, onSuccess: (Account) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.putAccount(accountId, authorization, request, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun deleteAccount(accountId: String, onSuccess: (Any) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.deleteAccount(authorization, accountId, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun postMfa(accountId: String, request: MfaCodeRequest, onSuccess: (Account) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.postMfa(authorization, accountId, request, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun postUserAction(userActionId: String, request: MfaRequest, onSuccess: (Account) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.postUserAction(authorization, userActionId, request, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun postPd(accountId: String, request: PayDistributionRequest, onSuccess: (Account) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.postPd(authorization, accountId, request, FEATURES).enqueue(handler(onSuccess, onFailure))

    fun postUpdatePd(accountId: String, request: PayDistributionUpdateRequest, onSuccess: (Account) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.postUpdatePd(authorization, accountId, request, FEATURES).enqueue(handler(onSuccess, onFailure))

    /** The search screen's query, shaped by the config's link item, category and pay distribution options. */
    fun searchLinkItems(
        query: String?, grouping: String?, kind: String?, limit: Int?,
        onSuccess: (PartnerResponse) -> Unit, onFailure: (Throwable) -> Unit
    ) {
        val config = Belsaro.instance.config
        // Pay distribution filtering needs both the flag and a config. Otherwise both of its
        // parameters are sent as null.
        val pdOnly = config.payDistributionItemsOnly && config.payDistributionConfig != null
        // Empty exclude lists, an empty or missing linkItems list and a blank query are all sent
        // as null rather than as empty text. For example, linkItems ["a","b"] becomes "a,b".
        linkService.getSearchLinkItemsList(
            config.linkItems?.takeIf { it.isNotEmpty() }?.joinToString(","),
            config.excludeLinkItems.takeIf { it.isNotEmpty() }?.joinToString(","),
            config.excludeCategories.takeIf { it.isNotEmpty() }?.joinToString(","),
            limit, grouping, query?.takeIf { it.isNotBlank() },
            if (pdOnly) true else null, if (pdOnly) config.payDistributionConfig else null,
            kind, FEATURES
        ).enqueue(handler(onSuccess, onFailure))
    }

    /** The carousel's page of a category; loadingData is true while the request runs. */
    fun getLinkItemsList(
        linkItems: Array<String>?, limit: Int, skip: Int, loadingData: MutableLiveData<Boolean>,
        category: ListFragment.ListCategory?, onSuccess: (PartnerResponse) -> Unit, onFailure: (Throwable) -> Unit
    ) {
        // Set before the request starts. It is cleared on both the success and the failure path.
        loadingData.value = true
        // Requests limit + skip items and drops the first skip of them. With limit 20 and skip 40
        // it asks for 60 and passes on items 41 to 60 with the reply's nextCursor.
        searchLinkItems(null, null, category?.string, limit + skip, {
            loadingData.value = false
            onSuccess(PartnerResponse(it.partners?.drop(skip), it.nextCursor))
        }, {
            loadingData.value = false
            onFailure(it)
        })
    }

    /**
     * Sends the ids as one comma-separated value.
     */
    fun getLinkItems(linkItems: List<String>, onSuccess: (PartnerResponse) -> Unit, onFailure: (Throwable) -> Unit) =
        linkService.getLinkItemsFromAccountsList(linkItems.joinToString(","), null, null, FEATURES)
            .enqueue(handler(onSuccess, onFailure))

    /** True when the link item supports the configured pay distribution. */
    fun checkPDSupport(linkItemId: String, onResult: (Boolean) -> Unit) =
        linkService.checkPDSupport(linkItemId, 1, true, Belsaro.instance.config.payDistributionConfig, FEATURES)
            .enqueue(handler({ onResult(!it.partners.isNullOrEmpty()) }, { onResult(false) }))

    /**
     * Wraps a pair of callbacks as a Retrofit Callback. Every public request method goes through
     * it.
     */
    private fun <T> handler(onSuccess: (T) -> Unit, onFailure: (Throwable) -> Unit) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            try {
                // Throws when the reply is refused. Only a reply that passes reaches onSuccess.
                ErrorChecker.checkResponse(response)
            } catch (e: Exception) {
                // For a refused token, neither callback of this request runs, so callers waiting
                // on it, such as a loading flag, hear nothing back.
                if (e is TokenNotValidException || e is UnauthorizedException) {
                    showTokenExpireError.value = Event(true)
                    Belsaro.instance.config.onBelsaroResultListener.onError(BelsaroErrorType.EXPIRED_TOKEN)
                    // The host's handler may answer later or not at all. A null token keeps the
                    // current one. The refused request is not repeated; the new token applies only
                    // to later calls.
                    Belsaro.instance.config.onBelsaroResultListener.onTokenExpired { token ->
                        token?.let {
                            // This can throw inside the host's callback if the token it returns
                            // has no payload or user_id.
                            updateTokenWithUserToken(it)
                            Belsaro.instance.config.userToken = it
                        }
                    }
                } else {
                    onFailure(e)
                }
                // Stops here so a refused reply never reaches onSuccess.
                return
            }
            // A missing body, as on a delete, is passed on as Unit; deleteAccount takes Any, which
            // accepts it.
            @Suppress("UNCHECKED_CAST")
            onSuccess(response.body() ?: Unit as T)
        }

        // Transport failures and body conversion errors go straight to onFailure, without
        // ErrorChecker or the token handling.
        override fun onFailure(call: Call<T>, t: Throwable) = onFailure(t)
    }

    companion object {
        /**
         * Sent with every request of both services.
         */
        private const val FEATURES = "mfa,pay-distribution"
        /**
         * Shared by every client. Snake_case naming applies both to request bodies and to parsed
         * replies.
         */
        private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        /**
         * Only the most recent client is kept.
         */
        private var api: Api? = null

        /** The client of the configured host, made anew when the host changes. */
        val instance: Api
            get() {
                // Read on every access, so a changed host takes effect on the next use.
                val host = Belsaro.instance.config.apiHost
                // Reuses the cached client only when its host matches. After a switch from host A
                // to host B, the new client starts with an empty authorization and a null userId
                // until a token is set again.
                api?.takeIf { it.host == host }?.let { return it }
                return Api(host).also { api = it }
            }
    }
}
