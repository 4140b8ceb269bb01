package com.belsaro.errors

/** ErrorChecker throws this for any status it does not accept. */
class ServerErrorException : Exception()
