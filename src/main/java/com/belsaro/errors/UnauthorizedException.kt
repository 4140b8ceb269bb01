/*
 * Thrown by ErrorChecker when a response has HTTP status 401.
 */
package com.belsaro.errors

class UnauthorizedException : Exception()
