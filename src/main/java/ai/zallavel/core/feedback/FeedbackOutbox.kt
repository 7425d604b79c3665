package ai.zallavel.core.feedback

import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.ServerTransport
import java.util.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends feedback reports to the server, and keeps in [store] those that could not go yet (no
 * connection, server trouble) to send them at the next [flush], oldest first.
 *
 * @param appName names the app in the report ("ZallaVel Windows").
 */
class FeedbackOutbox(
    private val transport: ServerTransport,
    private val store: KeyValueStore,
    private val clientInfo: ClientInfo,
    private val appName: String,
) {
    private val lock = Mutex()

    private sealed interface Delivery {
        data object Sent : Delivery
        data object Later : Delivery
        data class Refused(val error: OrgoApiException) : Delivery
    }

    /**
     * Sends one report: true when the server took it, false when it was queued to go later. A
     * report the server refuses is not queued; its [OrgoApiException] is thrown.
     */
    suspend fun send(
        message: String,
        installId: FeedbackInstallId,
        diagnostics: FeedbackDiagnosticsSummary,
        log: String,
        screenshots: List<FeedbackScreenshot>,
    ): Boolean {
        val report = JSONObject()
            .put("install_id", installId.value)
            .put("message", message)
            .put("app_name", appName)
            .put("app_version", clientInfo.appVersion)
            .put("platform", clientInfo.platform)
            .put("diagnostics", diagnostics.toJson())
            .put("log", log)
            .put("screenshots", JSONArray(screenshots.map { Base64.getEncoder().encodeToString(it.jpeg) }))
            .put("written_at", System.currentTimeMillis() / 1000.0)
        return lock.withLock {
            when (val delivery = deliver(report)) {
                Delivery.Sent -> {
                    flushLocked()
                    true
                }
                Delivery.Later -> {
                    save(queued() + report)
                    AppLogger.info("[Feedback] Report queued to send later")
                    false
                }
                is Delivery.Refused -> throw delivery.error
            }
        }
    }

    /** Sends the queued reports, oldest first, until one can't go yet. Refused ones are dropped. */
    suspend fun flush() = lock.withLock { flushLocked() }

    private suspend fun flushLocked() {
        var queue = queued()
        while (queue.isNotEmpty()) {
            val delivery = deliver(queue.first())
            if (delivery == Delivery.Later) return
            if (delivery is Delivery.Refused) AppLogger.warning("[Feedback] A queued report was refused and dropped: ${delivery.error.message}")
            queue = queue.drop(1)
            save(queue)
        }
    }

    private suspend fun deliver(report: JSONObject): Delivery {
        val response = try {
            transport.perform("POST", "v1/feedback", report.toString(), LABEL, attempts = 1, authenticated = false)
        } catch (e: OrgoNetworkException) {
            return Delivery.Later
        }
        return when {
            response.isSuccess -> Delivery.Sent
            response.status >= HTTP_SERVER_ERROR || response.status == HTTP_TIMEOUT || response.status == HTTP_TOO_MANY -> Delivery.Later
            else -> Delivery.Refused(response.failure())
        }
    }

    private fun queued(): List<JSONObject> =
        runCatching { JSONArray(store.getString(KEY, null) ?: "[]").let { a -> (0 until a.length()).map(a::getJSONObject) } }
            .getOrDefault(emptyList())

    private fun save(queue: List<JSONObject>) {
        store.edit().putString(KEY, if (queue.isEmpty()) null else JSONArray(queue).toString()).commit()
    }

    private companion object {
        const val LABEL = "Feedback"
        const val KEY = "feedbackOutbox"
        const val HTTP_TIMEOUT = 408
        const val HTTP_TOO_MANY = 429
        const val HTTP_SERVER_ERROR = 500
    }
}
