package ai.zallavel.core.media

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plain HTTP for the media servers (Plex, plex.tv, Jellyfin, MDBList): absolute URLs, caller-given
 * headers and a per-call timeout. Any status is returned; only a failure to get an answer throws
 * (as [IOException]).
 */
class MediaHttp(private val client: OkHttpClient = OkHttpClient()) {

    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutSeconds: Double = DEFAULT_TIMEOUT_SECONDS,
    ): MediaHttpResponse = send("GET", url, headers, null, timeoutSeconds)

    /** Sends [json] (when given) as the body of a [method] request to [url]. */
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        json: JSONObject? = null,
        timeoutSeconds: Double = DEFAULT_TIMEOUT_SECONDS,
    ): MediaHttpResponse = withContext(Dispatchers.IO) {
        val body = json?.toString()?.toRequestBody(JSON)
            ?: if (method == "POST" || method == "PUT") ByteArray(0).toRequestBody(null) else null
        val request = try {
            Request.Builder().url(url).method(method, body).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        } catch (e: IllegalArgumentException) {
            throw IOException("Not a valid address: $url", e)
        }
        val timed = client.newBuilder().callTimeout((timeoutSeconds * 1000).toLong(), TimeUnit.MILLISECONDS).build()
        timed.newCall(request).execute().use { response ->
            MediaHttpResponse(response.code, response.body.bytes())
        }
    }

    /** [base] with the non-null [query] pairs appended as an escaped query string. */
    fun url(base: String, query: List<Pair<String, String?>>): String {
        val pairs = query.filter { it.second != null }
        if (pairs.isEmpty()) return base
        val joined = pairs.joinToString("&") { (k, v) -> "${escape(k)}=${escape(v!!)}" }
        return base + (if ('?' in base) "&" else "?") + joined
    }

    companion object {
        const val DEFAULT_TIMEOUT_SECONDS = 15.0
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private fun escape(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    }
}

/** One answer from [MediaHttp]. */
class MediaHttpResponse(val status: Int, val bytes: ByteArray) {
    val isSuccess: Boolean get() = status in 200..299
    val text: String get() = bytes.toString(Charsets.UTF_8)

    /** The body as a JSON object; throws when it is not one. */
    fun jsonObject(): JSONObject = JSONObject(text)
    fun jsonArray(): JSONArray = JSONArray(text)

    /** The body as a JSON object after checking the status; a non-2xx answer throws [MediaHttpException]. */
    fun requireJson(what: String): JSONObject {
        requireSuccess(what)
        return jsonObject()
    }

    fun requireSuccess(what: String): MediaHttpResponse {
        if (!isSuccess) throw MediaHttpException(status, "$what answered HTTP $status")
        return this
    }
}

/** A media server answered, and refused. */
class MediaHttpException(val status: Int, message: String) : Exception(message)

/** A sentence for the user about why a media call failed. */
fun Throwable.localizedDescriptionText(): String = when (this) {
    is MediaHttpException -> when (status) {
        401, 403 -> "The server did not accept the sign-in (HTTP $status)."
        429 -> "Too many requests; try again in a little while."
        else -> message ?: "The server answered HTTP $status."
    }
    else -> ai.zallavel.core.net.networkDescription(this)
}

/** A run setting: the env var [name], else the JVM system property of that name, else [default]. */
internal fun mediaSetting(name: String, default: String): String =
    (ai.zallavel.core.net.orgoSetting(name) ?: default).trimEnd('/')

/** Helpers the ported Swift code keeps calling by their Swift names. */
object SwiftCodable {
    /** A new random UUID in Swift's upper-case form. */
    fun newUuidString(): String = java.util.UUID.randomUUID().toString().uppercase()
}
