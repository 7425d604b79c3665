package ai.zallavel.core.server

import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.net.OrgoNetworkException
import java.io.IOException

/** What to tell someone when a list could not be loaded from the server. */
object LoadFailureAdvice {
    fun message(failure: Throwable): String = when {
        failure is OrgoNetworkException || failure is IOException ->
            "ZallaVel couldn't reach its server. Check your connection and try again."
        failure is OrgoApiException && (failure.status == 401 || failure.status == 403) ->
            "Your session with ZallaVel has ended. Sign in again, then try again."
        failure is OrgoApiException && failure.status == 429 -> "Too many tries. Wait a minute and try again."
        failure is OrgoApiException && failure.status >= 500 -> "ZallaVel's server is having trouble. Try again in a moment."
        else -> failure.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
    }
}

/** The line shown when an action on a watchlist item failed: "“Dune” couldn't be retried. …". */
object WatchlistActionFailure {
    fun message(verb: String, title: String, failure: Throwable): String =
        "\u201C$title\u201D couldn't be $verb. ${LoadFailureAdvice.message(failure)}"
}
