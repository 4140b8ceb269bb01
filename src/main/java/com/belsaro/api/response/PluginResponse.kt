package com.belsaro.api.response

/** The host's plugin: its client name, logo and the permissions it grants. */
class PluginResponse(val name: String?, val logoUrl: String?, val permissions: List<String>?)

class TokenResponse(val userToken: String, val userId: String)

class ErrorResponse(val code: String?, val message: String?)
