package com.belsaro.errors

/** ErrorChecker throws this when the server answers with the code token_not_valid. */
class TokenNotValidException : Exception()
