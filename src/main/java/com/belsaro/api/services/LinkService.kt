/*
 * Declares the Retrofit calls for searching link items and for reading, creating, updating,
 * deleting and advancing accounts. Each method returns an unexecuted Call that the caller must
 * execute or enqueue. The three search methods share one path and differ only in which query
 * parameters they expose. The account methods also carry an Authorization header, and most add
 * fixed JSON Content-Type and Accept headers.
 */
package com.belsaro.api.services

import com.belsaro.api.request.AccountRequest
import com.belsaro.api.request.MfaCodeRequest
import com.belsaro.api.request.MfaRequest
import com.belsaro.api.request.PayDistributionRequest
import com.belsaro.api.request.PayDistributionUpdateRequest
import com.belsaro.api.response.Account
import com.belsaro.api.response.AccountList
import com.belsaro.api.response.PartnerResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Unlike AppService, these paths have no leading slash, so they resolve relative to the base URL's
 * path. Every call sends the Belsaro-Features header.
 */
internal interface LinkService {
    /**
     * Retrofit leaves a query parameter out of the URL when its argument is null, so callers can
     * pass only the filters they need.
     */
    @GET("link/v1/search/link-items")
    fun checkPDSupport(
        @Query("id_in") linkItems: String?,
        @Query("limit") limit: Int?,
        @Query("supports_pd") pdSupport: Boolean?,
        @Query("supports_pd_config") pdConfig: String?,
        @Header("Belsaro-Features") features: String
    ): Call<PartnerResponse>

    /**
     * The broadest search: idNotIn and kindNotIn go out under the dotted names id.not_in and
     * kind.not_in, unlike id_in, and search is sent as q.
     */
    @GET("link/v1/search/link-items")
    fun getSearchLinkItemsList(
        @Query("id_in") linkItems: String?, @Query("id.not_in") idNotIn: String?, @Query("kind.not_in") kindNotIn: String?,
        @Query("limit") limit: Int?, @Query("grouping") grouping: String?, @Query("q") search: String?,
        @Query("supports_pd") pdSupport: Boolean?,
        @Query("supports_pd_config") pdConfig: String?,
        @Query("kind") kind: String?,
        @Header("Belsaro-Features") features: String
    ): Call<PartnerResponse>

    /**
     * Same search path with only the id and pay-distribution filters, so no limit, text query or
     * kind restriction is ever sent.
     */
    @GET("link/v1/search/link-items")
    fun getLinkItemsFromAccountsList(
        @Query("id_in") linkItems: String?, @Query("supports_pd") pdSupport: Boolean?,
        @Query("supports_pd_config") pdConfig: String?, @Header("Belsaro-Features") features: String
    ): Call<PartnerResponse>

    /**
     * limit is a non-null Int and is always sent, while a null user is dropped from the query.
     */
    @GET("link/v1/accounts")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun getAccounts(
        @Header("Authorization") authorization: String,
        @Query("limit") limit: Int,
        @Query("user") user: String?,
        @Header("Belsaro-Features") features: String
    ): Call<AccountList>

    /**
     * accId fills the path segment, and the server's reply is parsed into the updated Account.
     */
    @PUT("link/v1/accounts/{accId}")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun putAccount(
        @Path("accId") accId: String,
        @Header("Authorization") authorization: String,
        @Body request: AccountRequest, @Header("Belsaro-Features") features: String
    ): Call<Account>

    /**
     * No id is in the path, so the created Account and its id are known only from the reply.
     */
    @POST("link/v1/accounts")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun postAccount(
        @Header("Authorization") authorization: String,
        @Body request: AccountRequest, @Header("Belsaro-Features") features: String
    ): Call<Account>

    /**
     * accountId fills the {id} segment of the accounts path.
     */
    @GET("link/v1/accounts/{id}")
    fun getAccount(
        @Header("Authorization") authorization: String,
        @Path("id") accountId: String, @Header("Belsaro-Features") features: String
    ): Call<Account>

    /**
     * Sends an MFA code for account id, and the reply is that account as the server now reports
     * it.
     */
    @POST("link/v1/accounts/{id}/submit_mfa")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun postMfa(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Body request: MfaCodeRequest, @Header("Belsaro-Features") features: String
    ): Call<Account>

    /**
     * Here id names a user action, not an account, yet the reply is still typed as Account.
     */
    @POST("link/v1/user-actions/{id}/submit")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun postUserAction(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Body request: MfaRequest, @Header("Belsaro-Features") features: String
    ): Call<Account>

    /**
     * submit_pd and update_pd differ in path and body type; this one takes a
     * PayDistributionRequest.
     */
    @POST("link/v1/accounts/{id}/submit_pd")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun postPd(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Body request: PayDistributionRequest, @Header("Belsaro-Features") features: String
    ): Call<Account>

    /**
     * Counterpart of postPd on the update_pd path, taking a PayDistributionUpdateRequest.
     */
    @POST("link/v1/accounts/{id}/update_pd")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun postUpdatePd(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Body request: PayDistributionUpdateRequest, @Header("Belsaro-Features") features: String
    ): Call<Account>

    /**
     * Returns the raw ResponseBody rather than a parsed model, and sends no fixed Content-Type or
     * Accept header.
     */
    @DELETE("link/v1/accounts/{id}")
    fun deleteAccount(@Header("Authorization") authorization: String, @Path("id") accountId: String,
                      @Header("Belsaro-Features") features: String): Call<ResponseBody>
}
