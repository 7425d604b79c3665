package ai.zallavel.core.net

import org.json.JSONObject

/**
 * One answer from the app server: its HTTP status, its body when that is a JSON object, and the
 * server's clock from the `Date` header.
 */
class HttpResponse(
    val status: Int,
    val body: JSONObject?,
    /** The server's `Date` header in epoch milliseconds; null when absent or unreadable. */
    val serverDateMs: Long? = null,
) {
    val isSuccess: Boolean get() = status in 200..299

    /**
     * The wording of a refusal: `detail.message`, where `detail` is an object or a JSON string of
     * one, or a plain `detail` string. Null when the body carries none.
     */
    fun refusalMessage(): String? {
        val detail = body?.opt("detail") ?: return null
        val message = when (detail) {
            is JSONObject -> detail.optString("message")
            is String -> runCatching { JSONObject(detail).optString("message") }.getOrElse { detail }
            else -> null
        }
        return message?.takeIf { it.isNotBlank() }
    }

    /** This answer as the exception a failed call throws. */
    fun failure(): OrgoApiException =
        OrgoApiException(status, refusalMessage() ?: "The server answered HTTP $status.")
}
