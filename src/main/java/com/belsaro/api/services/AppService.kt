/*
 * Declares two Retrofit calls. One posts a TokenRequest and returns a TokenResponse, the other
 * fetches a plugin's PluginResponse by key, and each sends the Belsaro-Features header.
 */
package com.belsaro.api.services

import com.belsaro.api.request.TokenRequest
import com.belsaro.api.response.PluginResponse
import com.belsaro.api.response.TokenResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal interface AppService {
    /**
     * The leading slash makes Retrofit resolve this from the host root, ignoring any path in the
     * base URL.
     */
    @POST("/link/v1/users/actions")
    fun getToken(@Body request: TokenRequest, @Header("Belsaro-Features") features: String): Call<TokenResponse>

    @GET("/link/v1/plugins/{pluginKey}")
    fun getClient(@Path("pluginKey") pluginKey: String, @Header("Belsaro-Features") features: String): Call<PluginResponse>
}
