package ai.zallavel.core.net

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** The app server answered, and refused: [status] is its HTTP status, the message is shown as is. */
class OrgoApiException(val status: Int, message: String?) : Exception(message)

/** The app server could not be reached at all (no connection, timeout, broken answer). */
class OrgoNetworkException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** A sentence for the user about why a network call failed. */
fun networkDescription(error: Throwable): String {
    val cause = if (error is OrgoNetworkException) error.cause ?: error else error
    return when (cause) {
        is UnknownHostException -> "The server's address could not be found. Check your connection."
        is SocketTimeoutException -> "The server took too long to answer."
        is ConnectException -> "The server could not be reached. Check your connection."
        is SSLException -> "A secure connection to the server could not be made."
        is OrgoApiException -> cause.message?.takeIf { it.isNotBlank() } ?: "The server answered HTTP ${cause.status}."
        else -> cause.message?.takeIf { it.isNotBlank() } ?: "The network call failed (${cause::class.simpleName})."
    }
}
