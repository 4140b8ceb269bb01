package com.belsaro.helpers

/**
 * A one-time value carried by LiveData: getContentIfNotHandled() hands it out once,
 * peekContent() always.
 */
open class Event<out T>(private val value: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return value
    }

    fun peekContent(): T = value
}
