package com.chat.sdk.error_handling

/**
 * Hears the chat's failures: the page or the chat service could not be reached (network), or the
 * SDK refused its input (internal, e.g. a rejected configuration).
 */
interface ErrorListener {
    fun onNetworkError(networkException: NetworkException)
    fun onInternalError(internalException: InternalException)
}

/** The widget page or the chat service could not be reached. */
class NetworkException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The SDK refused its input or was used before it was configured. */
class InternalException(message: String?) : Exception(message)
