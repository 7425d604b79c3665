package ai.zallavel.core.net

import java.io.IOException
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The app server's HTTP access: the base URL every relative path is joined to, and the one
 * [OkHttpClient] the whole app shares.
 */
class OrgoHttp(baseUrl: String) {

    /** The server's root, without a trailing slash. */
    val baseUrl: String = baseUrl.trimEnd('/')

    /** The shared client; other HTTP users (image cache, sign-in) reuse it instead of making their own. */
    val httpClient: OkHttpClient get() = shared

    suspend fun get(path: String, authToken: String? = null, proxyKey: String? = null): HttpResponse =
        send("GET", path, null, authToken, proxyKey)

    suspend fun put(path: String, body: JSONObject, authToken: String? = null, proxyKey: String? = null): HttpResponse =
        send("PUT", path, body.toString(), authToken, proxyKey)

    suspend fun post(path: String, body: JSONObject, authToken: String? = null, proxyKey: String? = null): HttpResponse =
        send("POST", path, body.toString(), authToken, proxyKey)

    /**
     * Sends one request to [path] (relative to [baseUrl]) and reads the whole answer. Any status is
     * returned; only a failure to get an answer throws, as [OrgoNetworkException].
     */
    suspend fun send(
        method: String,
        path: String,
        body: String?,
        authToken: String?,
        proxyKey: String?,
    ): HttpResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/${path.trimStart('/')}")
            .method(method, body?.toRequestBody(JSON) ?: if (method == "POST" || method == "PUT") "".toRequestBody(JSON) else null)
            .header("Accept", "application/json")
            .apply {
                authToken?.let { header("Authorization", "Bearer $it") }
                proxyKey?.takeIf { it.isNotEmpty() }?.let { header(PROXY_KEY_HEADER, it) }
            }
            .build()
        try {
            shared.newCall(request).execute().use { response ->
                val text = response.body.string()
                HttpResponse(
                    status = response.code,
                    body = text.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() },
                    serverDateMs = response.headers.getDate("Date")?.let(Date::getTime),
                )
            }
        } catch (e: IOException) {
            throw OrgoNetworkException("$method $path: ${e.message ?: e::class.simpleName}", e)
        } catch (e: IllegalArgumentException) {
            throw OrgoNetworkException("$method $path: ${e.message}", e)
        }
    }

    companion object {
        const val BASE_URL_SETTING = "ORGO_BASE_URL"
        private const val PROXY_KEY_HEADER = "X-Proxy-Key"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        private val shared: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** The client for the server named by [BASE_URL_SETTING], else for [buildBaseUrl]. */
        fun configured(buildBaseUrl: String): OrgoHttp = OrgoHttp(orgoSetting(BASE_URL_SETTING) ?: buildBaseUrl)
    }
}

/**
 * A run setting: the environment variable [name], else the JVM system property of that name.
 * Blank counts as unset.
 */
fun orgoSetting(name: String): String? =
    (System.getenv(name)?.takeIf { it.isNotBlank() } ?: System.getProperty(name))?.takeIf { it.isNotBlank() }

/** [base] with each of [segments] appended as one escaped path segment: `v1/user-settings/<id>`. */
fun serverPath(base: String, vararg segments: String): String =
    base.trimEnd('/') + segments.joinToString("") { "/" + URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }

/** A query string (with its `?`) of the pairs whose value is not null; empty when none. */
internal fun query(vararg pairs: Pair<String, Any?>): String =
    pairs.filter { it.second != null }
        .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value.toString(), Charsets.UTF_8).replace("+", "%20") }
        .let { if (it.isEmpty()) "" else "?$it" }
