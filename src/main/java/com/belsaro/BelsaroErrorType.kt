package com.belsaro

/** Errors reported to the host through BelsaroResultListener.onError. */
enum class BelsaroErrorType {
    EXPIRED_TOKEN,
}
