package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpException
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.mediaSetting
import ai.zallavel.core.secure.SecureStore
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** A signed-in Jellyfin server: its config and the administrator the app key was made with. */
data class JellyfinConnection(val config: JellyfinConfig, val userId: String, val userName: String) {
    fun toJson(): JSONObject = JSONObject().put("config", config.toJson()).put("user_id", userId).put("user_name", userName)

    companion object {
        fun fromJson(json: JSONObject): JellyfinConnection =
            JellyfinConnection(JellyfinConfig.fromJson(json.getJSONObject("config")), json.getString("user_id"), json.optString("user_name"))
    }
}

/** The saved Jellyfin connection (one at a time), in the "media" store. */
class JellyfinConnectionStore(private val defaults: KeyValueStore) {
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits after every save or clear; the value is re-read from [current]. */
    val didChange: Flow<Unit> = changes.asSharedFlow()

    val current: JellyfinConnection?
        get() = defaults.getString(KEY, null)?.let { runCatching { JellyfinConnection.fromJson(JSONObject(it)) }.getOrNull() }

    fun save(connection: JellyfinConnection?) {
        defaults.edit().putString(KEY, connection?.toJson()?.toString()).commit()
        changes.tryEmit(Unit)
    }

    private companion object {
        const val KEY = "jellyfinConnection"
    }
}

/** The Jellyfin API keys the app made, by server id, in the keychain. */
class JellyfinKeychain(private val secure: SecureStore) {
    fun token(serverId: String): String? = secure.get("apiKey.$serverId")
    fun setToken(serverId: String, token: String) = secure.set("apiKey.$serverId", token)
    fun remove(serverId: String) = secure.remove("apiKey.$serverId")
}

/** What `System/Info/Public` tells about a server. */
data class JellyfinPublicInfo(val serverId: String, val serverName: String, val version: String?)

/** A Jellyfin library item: [productionYear] may be unknown. */
data class JellyfinItem(val id: String, val name: String, val productionYear: Int?)

/** Whether every library keeps Jellyfin from writing files beside the media. */
data class JellyfinReadOnlyReport(
    val isReadOnly: Boolean,
    val summary: String,
    val libraries: List<Library>,
) {
    /** One library and whether its options write metadata, images or trickplay beside the media. */
    data class Library(val name: String, val writesBesideMedia: Boolean)
}

/** Calls to one Jellyfin server with the app's API key for it. */
class JellyfinClient(
    val baseUrl: String,
    val serverId: String,
    private val http: MediaHttp,
    private val keychain: JellyfinKeychain,
) {
    /** Reads each library's options. */
    suspend fun readOnlyReport(): JellyfinReadOnlyReport {
        val libraries = JSONArray(call("GET", "Library/VirtualFolders").text).objects().map {
            val options = it.optJSONObject("LibraryOptions") ?: JSONObject()
            JellyfinReadOnlyReport.Library(
                it.optString("Name"),
                options.optBoolean("SaveLocalMetadata") || options.optBoolean("SaveTrickplayWithMedia") ||
                    (options.optJSONArray("MetadataSavers")?.length() ?: 0) > 0,
            )
        }
        val writing = libraries.filter { it.writesBesideMedia }
        val summary = if (writing.isEmpty()) "No library writes beside the media."
        else "${writing.joinToString { it.name }} ${if (writing.size == 1) "saves" else "save"} metadata beside the media."
        return JellyfinReadOnlyReport(writing.isEmpty(), summary, libraries)
    }

    /** The authenticated server info; a refused key throws [MediaHttpException] 401. */
    suspend fun systemInfo(): JSONObject = call("GET", "System/Info").jsonObject()

    /** Movies/series/episodes ([types], comma-separated) with provider ids, path and (for [userId]) play state. */
    suspend fun items(types: String, userId: String? = null): List<JSONObject> {
        val query = "Recursive=true&IncludeItemTypes=$types&Fields=ProviderIds,Path" + (userId?.let { "&UserId=$it" } ?: "")
        return JSONObject(call("GET", "Items?$query").text).optJSONArray("Items").objects()
    }

    suspend fun markPlayed(userId: String, itemId: String) {
        call("POST", "Users/$userId/PlayedItems/$itemId")
    }

    /** The server's users, each with its `Policy`. */
    suspend fun users(): List<JSONObject> = call("GET", "Users").jsonArray().objects()

    /** Makes user [name] with no password; the new user's id. */
    suspend fun createUser(name: String): String = call("POST", "Users/New", JSONObject().put("Name", name)).jsonObject().getString("Id")

    /** Replaces [userId]'s policy with [policy] (the whole policy, as [users] reads it). */
    suspend fun setPolicy(userId: String, policy: JSONObject) {
        call("POST", "Users/$userId/Policy", policy)
    }

    private suspend fun call(method: String, path: String, body: JSONObject? = null): MediaHttpResponse {
        val key = keychain.token(serverId) ?: throw MediaHttpException(401, "Jellyfin has no key for this app; sign in again.")
        return http.send(method, "${baseUrl.trimEnd('/')}/$path", authHeaders(key), body, TIMEOUT).requireSuccess("Jellyfin")
    }

    companion object {
        private const val TIMEOUT = 20.0

        fun authHeaders(token: String?): Map<String, String> = mapOf(
            "Accept" to "application/json",
            "Authorization" to "MediaBrowser Client=\"ZallaVel\", Device=\"PC\", DeviceId=\"zallavel-desktop\", Version=\"1.0\"" +
                (token?.let { ", Token=\"$it\"" } ?: ""),
        )

        suspend fun publicInfo(baseUrl: String, http: MediaHttp): JellyfinPublicInfo {
            val json = http.get("${baseUrl.trimEnd('/')}/System/Info/Public", mapOf("Accept" to "application/json"), 10.0)
                .requireJson("Jellyfin")
            return JellyfinPublicInfo(json.getString("Id"), json.optString("ServerName"), json.optString("Version").ifEmpty { null })
        }
    }
}

/** How the saved link to a Jellyfin server stands. */
sealed class JellyfinLinkState {
    data object Checking : JellyfinLinkState()
    data object Connected : JellyfinLinkState()
    data object SignInExpired : JellyfinLinkState()
    data class Unreachable(val message: String) : JellyfinLinkState()

    companion object {
        /** A refused key means the sign-in expired; anything else that the server is unreachable. */
        fun classify(error: Throwable): JellyfinLinkState =
            if (error is MediaHttpException && (error.status == 401 || error.status == 403)) SignInExpired
            else Unreachable(error.localizedDescriptionText())

        suspend fun check(client: JellyfinClient): JellyfinLinkState = try {
            client.systemInfo()
            Connected
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            classify(e)
        }
    }
}

/** Finds Jellyfin servers on the LAN by Jellyfin's UDP discovery (port 7359). */
object JellyfinDiscovery {
    /** One answering server. */
    data class Server(val address: String, val name: String, val id: String)

    /** Broadcast target; the run setting `ORGO_JELLYFIN_DISCOVERY_HOST` can point it elsewhere. */
    private val host: String get() = mediaSetting("ORGO_JELLYFIN_DISCOVERY_HOST", "255.255.255.255")

    /** The servers that answered within [timeoutMs]; none on any failure. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun find(http: MediaHttp, timeoutMs: Int = 1500): List<Server> = withContext(Dispatchers.IO) {
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = timeoutMs
                val ask = "Who is JellyfinServer?".toByteArray()
                socket.send(DatagramPacket(ask, ask.size, InetAddress.getByName(host), PORT))
                val found = LinkedHashMap<String, Server>()
                val buffer = ByteArray(4096)
                val end = System.currentTimeMillis() + timeoutMs
                while (System.currentTimeMillis() < end) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try { socket.receive(packet) } catch (_: SocketTimeoutException) { break }
                    runCatching { JSONObject(String(packet.data, 0, packet.length)) }.getOrNull()?.let {
                        val id = it.optString("Id")
                        if (id.isNotEmpty()) found[id] = Server(it.optString("Address"), it.optString("Name"), id)
                    }
                }
                found.values.toList()
            }
        } catch (e: IOException) {
            emptyList()
        }
    }

    private const val PORT = 7359
}

internal fun JSONArray?.objects(): List<JSONObject> = this?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()

internal fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
