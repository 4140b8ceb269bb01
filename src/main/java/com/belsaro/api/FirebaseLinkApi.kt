package com.belsaro.api

import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.response.AccountError
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * The app config (error code -> message, type, next step, resend label). The remote config
 * service is not used: the config ships with the SDK as the raw resource arg_app_config.
 */
class FirebaseLinkApi private constructor() {

    fun getAppConfig(onLoaded: (Map<String, AccountError>) -> Unit) {
        val context = Belsaro.instance.context!!
        val json = context.resources.openRawResource(R.raw.arg_app_config).bufferedReader().use { it.readText() }
        val type = object : TypeToken<Map<String, Map<String, AccountError>>>() {}.type
        val errors: Map<String, AccountError> = gson.fromJson<Map<String, Map<String, AccountError>>>(json, type).getValue("errors")
        onLoaded(errors.mapValues { (code, e) -> AccountError(e.message, e.type, code, e.nextStep, e.mfaResendLabel) })
    }

    companion object {
        private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        val instance = FirebaseLinkApi()
    }
}
