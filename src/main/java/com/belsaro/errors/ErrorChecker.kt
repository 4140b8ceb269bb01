/*
 * Maps a Retrofit response to an exception, or returns quietly on status 200, 201 or 204.
 */
package com.belsaro.errors

import com.belsaro.api.response.ErrorResponse
import com.google.gson.Gson

import java.io.IOException

import retrofit2.Response

object ErrorChecker {
    @JvmStatic
    @Throws(IOException::class)
    fun <T> checkResponse(response: Response<T>?) {
        // The error body is read before the status, so token_not_valid throws
        // TokenNotValidException even on a 401.
        val errorResponse = Gson().fromJson(response?.errorBody()?.string(), ErrorResponse::class.java)
        when (errorResponse?.code) {
            "token_not_valid" -> throw TokenNotValidException()
        }

        when (response?.code()) {
            401 -> throw UnauthorizedException()
            200 -> return
            201 -> return
            204 -> return
        }

        throw ServerErrorException()
    }
}
