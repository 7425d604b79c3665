package ai.zallavel.core.net

import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * The server's proxy to outside services (TMDB, the AI matcher): proxied reads and the health check
 * the Troubleshooting pane polls.
 *
 * @param deviceClass how the reason text names this device ("PC").
 */
class ProxyClient(
    private val http: OrgoHttp,
    private val transport: ServerTransport,
    private val proxyKey: String,
    private val deviceClass: String,
) {
    /** What one health check found. [status] is null when the server could not be reached. */
    data class HealthCheck(
        val isOK: Boolean,
        val status: Int?,
        /** The proxied services the server reports as down. */
        val unavailable: List<String> = emptyList(),
        val message: String? = null,
    ) {
        /** Why the service is unavailable, naming this device as [device]. */
        fun reason(device: String): String = when {
            isOK -> "The ZallaVel server is reachable."
            status == null -> "This $device can't reach the ZallaVel server."
            message != null -> message
            unavailable.isNotEmpty() -> "The ZallaVel server can't reach ${unavailable.joinToString(" or ")} right now."
            else -> "The ZallaVel server answered HTTP $status."
        }
    }

    /** Asks the server whether it and its proxied services are up. Never throws but for cancellation. */
    suspend fun health(): HealthCheck = try {
        val response = http.get("v1/health", proxyKey = proxyKey)
        val body = response.body
        val down = body?.optJSONObject("services")?.let { services ->
            services.keySet().filter { !services.optBoolean(it) }.sorted()
        }.orEmpty()
        HealthCheck(
            isOK = response.isSuccess && body?.optBoolean("ok") == true && down.isEmpty(),
            status = response.status,
            unavailable = down,
            message = body?.stringOrNull("message"),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        HealthCheck(isOK = false, status = null)
    }

    /** [check]'s reason, naming this device. */
    fun reason(check: HealthCheck): String = check.reason(deviceClass)

    /**
     * A GET through the proxy to [service] (for example "tmdb") at [path] with [query] (already
     * escaped, with its `?`). Throws [OrgoApiException] when the proxy answers a refusal.
     */
    suspend fun get(service: String, path: String, query: String, label: String): JSONObject {
        val response = transport.perform("GET", "v1/$service/${path.trimStart('/')}$query", label = label)
        val body = response.body
        if (!response.isSuccess || body == null) {
            throw OrgoApiException(response.status, body?.stringOrNull("status_message") ?: response.failure().message)
        }
        return body
    }
}
