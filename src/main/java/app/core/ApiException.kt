package app.core

/** A non-200 answer from the service: the server's error code and the message shown for it. */
class ApiException(private val code: String, message: String) : Exception(message) {
    fun errorCode(): String = code
}
