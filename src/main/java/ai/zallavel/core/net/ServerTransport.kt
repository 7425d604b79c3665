package ai.zallavel.core.net

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.delay

/**
 * Every app-server call goes through here: it adds the session token and the proxy key, renews a
 * refused token once, and retries calls that got no answer or a server error.
 */
class ServerTransport(
    private val http: OrgoHttp,
    private val auth: AuthRepository,
) {
    /**
     * Sends [method] [path] with [body] (JSON text) and returns the server's answer, whatever its
     * status. [label] names the caller in the log. Up to [attempts] tries are made while the server
     * can't be reached or answers 5xx; the last failure is thrown as [OrgoNetworkException]. A 401 on
     * an [authenticated] call renews the token and retries once, without using up an attempt.
     */
    suspend fun perform(
        method: String,
        path: String,
        body: String? = null,
        label: String,
        attempts: Int = DEFAULT_ATTEMPTS,
        authenticated: Boolean = true,
    ): HttpResponse {
        var tries = 0
        var renewed = false
        while (true) {
            tries++
            val response = try {
                val token = if (authenticated) auth.currentToken(forceRefresh = false) else null
                http.send(method, path, body, token, auth.proxyKey)
            } catch (e: OrgoNetworkException) {
                if (tries >= attempts) {
                    AppLogger.warning("[$label] $method $path failed: ${e.message}")
                    throw e
                }
                delay(backoff(tries))
                continue
            }
            if (response.status == HTTP_UNAUTHORIZED && authenticated && !renewed) {
                renewed = true
                tries--
                auth.currentToken(forceRefresh = true)
                continue
            }
            if (response.status >= HTTP_SERVER_ERROR && tries < attempts) {
                delay(backoff(tries))
                continue
            }
            if (!response.isSuccess) AppLogger.warning("[$label] $method $path answered HTTP ${response.status}")
            return response
        }
    }

    private fun backoff(tries: Int): Long = BACKOFF_MS shl (tries - 1)

    private companion object {
        const val DEFAULT_ATTEMPTS = 3
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_SERVER_ERROR = 500
        const val BACKOFF_MS = 500L
    }
}
