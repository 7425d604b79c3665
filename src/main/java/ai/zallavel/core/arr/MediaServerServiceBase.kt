package ai.zallavel.core.arr

import ai.zallavel.core.secure.ApiKeyStore
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** The client the services share unless given one. */
internal val defaultArrHttp: OkHttpClient by lazy {
    OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
}

/** A root folder as the server lists it. */
data class RootFolder(val id: Int, val path: String)

/**
 * What Radarr, Sonarr and Prowlarr share: their REST API under [apiPath], authorised by the
 * `X-Api-Key` header, and the API key of each connection, kept in [apiKeys] under the
 * connection's id.
 */
abstract class MediaServerServiceBase(
    private val apiKeys: ApiKeyStore,
    protected val http: OkHttpClient = defaultArrHttp,
) {
    /** The app's name as its status answer gives it: "Radarr", "Sonarr" or "Prowlarr". */
    abstract val appName: String

    /** "/api/v3" for Radarr and Sonarr, "/api/v1" for Prowlarr. */
    protected abstract val apiPath: String

    /**
     * Whether the server at [serverURL] answers as this app with [apiKey]. A refused key throws
     * [IntegrationError.AuthenticationFailed], a dead address [IntegrationError.ServerNotReachable];
     * a server that answers as another program (or with another error) gives false.
     */
    suspend fun testConnection(serverURL: String, apiKey: String): Boolean = try {
        responseContainsApp(send(serverURL, apiKey, "GET", "$apiPath/system/status"), appName)
    } catch (e: IntegrationError.Unknown) {
        false
    }

    /** The stored key of connection [id]; throws [IntegrationError.MissingConfiguration] when none. */
    suspend fun getAPIKey(id: String): String =
        apiKeys.get(id)?.takeIf { it.isNotBlank() } ?: throw IntegrationError.MissingConfiguration

    /** Stores a key that was just tested, and reads it back so a store that lost it fails here. */
    fun saveAPIKeyVerified(apiKey: String, id: String) {
        apiKeys.set(id, apiKey)
        if (apiKeys.get(id) != apiKey) throw IntegrationError.Unknown("The API key could not be stored.")
    }

    fun deleteAPIKey(id: String) = apiKeys.remove(id)

    /** The root folder at [path], added to the server first when it does not have it. */
    suspend fun ensureRootFolder(path: String, serverURL: String, connectionId: String): RootFolder {
        val key = getAPIKey(connectionId)
        rootFolders(serverURL, key).firstOrNull { samePath(it.path, path) }?.let { return it }
        val made = JSONObject(send(serverURL, key, "POST", "$apiPath/rootfolder", JSONObject().put("path", path)))
        return RootFolder(made.optInt("id"), made.optString("path", path))
    }

    /** [path] (with its query) joined to [serverURL]; null when that is no valid http(s) address. */
    fun url(serverURL: String, path: String): HttpUrl? = (serverURL.trim().trimEnd('/') + path).toHttpUrlOrNull()

    /** A GET of [url] carrying [apiKey]. */
    fun request(url: HttpUrl, apiKey: String): Request =
        Request.Builder().url(url).header(API_KEY_HEADER, apiKey).header("Accept", "application/json").build()

    /** Sends [request] as it is; the caller reads and closes the response. */
    suspend fun send(request: Request): Response = withContext(Dispatchers.IO) {
        try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw networkError(e)
        }
    }

    internal suspend fun rootFolders(serverURL: String, apiKey: String): List<RootFolder> =
        JSONArray(send(serverURL, apiKey, "GET", "$apiPath/rootfolder")).objects()
            .map { RootFolder(it.optInt("id"), it.optString("path")) }

    /**
     * One API call: [method] on [path] (under the server, query included) with an optional JSON
     * [body]. Returns the answer's text; a failed answer or exchange throws its [IntegrationError].
     */
    internal suspend fun send(serverURL: String, apiKey: String, method: String, path: String, body: Any? = null): String {
        val url = url(serverURL, path) ?: throw IntegrationError.ServerNotReachable
        val content = body?.toString()?.toRequestBody(JSON) ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody(JSON)
        send(request(url, apiKey).newBuilder().method(method, content).build()).use { response ->
            val text = response.body.string()
            errorFor(response.code, text)?.let { throw it }
            return text
        }
    }

    /** [send] with the stored key of connection [id]. */
    internal suspend fun call(serverURL: String, id: String, method: String, path: String, body: Any? = null): String =
        send(serverURL, getAPIKey(id), method, path, body)

    internal suspend fun getArray(serverURL: String, id: String, path: String): List<JSONObject> =
        JSONArray(call(serverURL, id, "GET", path)).objects()

    internal suspend fun getObject(serverURL: String, id: String, path: String): JSONObject =
        JSONObject(call(serverURL, id, "GET", path))

    companion object {
        private const val API_KEY_HEADER = "X-Api-Key"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Whether a `system/status` answer names [app] as its `appName`. */
        fun responseContainsApp(body: String, app: String): Boolean =
            jsonObjectOrNull(body)?.optString("appName")?.equals(app, ignoreCase = true) == true

        /** The error an answer with HTTP [code] stands for; null for a success. */
        internal fun errorFor(code: Int, body: String): IntegrationError? = when (code) {
            in 200..299 -> null
            401, 403 -> IntegrationError.AuthenticationFailed
            409 -> IntegrationError.ItemAlreadyExists(message(body) ?: "It already exists on the server.")
            else -> IntegrationError.Unknown("HTTP $code" + (message(body)?.let { ": $it" } ?: ""))
        }

        /** A failed exchange: nothing at the address, or an exchange that broke off. */
        internal fun networkError(e: IOException): IntegrationError = when (e) {
            is ConnectException, is UnknownHostException, is NoRouteToHostException -> IntegrationError.ServerNotReachable
            else -> IntegrationError.ConnectionFailed
        }

        /** The text of an *arr error answer: `{"message": …}` or a list of validation errors. */
        private fun message(body: String): String? {
            val text = body.trim()
            return when {
                text.startsWith("{") -> jsonObjectOrNull(text)?.stringOrNull("message")
                text.startsWith("[") -> runCatching { JSONArray(text).objects() }.getOrNull()
                    ?.mapNotNull { it.stringOrNull("errorMessage") }?.joinToString("; ")?.ifEmpty { null }
                else -> text.take(200).ifEmpty { null }
            }
        }

        internal fun samePath(a: String, b: String): Boolean =
            a.trimEnd('/', '\\').equals(b.trimEnd('/', '\\'), ignoreCase = true)
    }
}
