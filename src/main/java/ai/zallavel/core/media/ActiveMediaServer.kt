package ai.zallavel.core.media

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoHttp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** The two kinds of media server a household can watch from. */
enum class MediaServerKind(val raw: String, val displayName: String) {
    PLEX("plex", "Plex"),
    JELLYFIN("jellyfin", "Jellyfin");

    companion object {
        fun fromRaw(raw: String?): MediaServerKind? = entries.firstOrNull { it.raw == raw }
    }
}

/** A Jellyfin server: its LAN address, id and name, and the owner's optional away-from-home address. */
data class JellyfinConfig(
    val serverId: String,
    val serverName: String?,
    val baseUrl: String,
    val remoteUrl: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("server_id", serverId).put("server_name", serverName).put("base_url", baseUrl).put("remote_url", remoteUrl)

    companion object {
        fun fromJson(json: JSONObject): JellyfinConfig = JellyfinConfig(
            serverId = json.getString("server_id"),
            serverName = json.optString("server_name").takeIf { it.isNotEmpty() },
            baseUrl = json.getString("base_url"),
            remoteUrl = json.optString("remote_url").takeIf { it.isNotEmpty() },
        )
    }
}

/** The media server the household watches from, as the owner chose it. */
sealed class ActiveMediaServer {
    /** A Plex server; [config] names it once the owner picked one. */
    data class Plex(val config: PlexConfig?) : ActiveMediaServer()
    data class Jellyfin(val config: JellyfinConfig) : ActiveMediaServer()
    /** No server chosen yet. */
    data object None : ActiveMediaServer()

    data class PlexConfig(val machineId: String, val serverName: String?)

    val kind: MediaServerKind?
        get() = when (this) {
            is Plex -> MediaServerKind.PLEX
            is Jellyfin -> MediaServerKind.JELLYFIN
            None -> null
        }

    val isPlex: Boolean get() = this is Plex

    /** "Plex" / "Jellyfin", or a neutral phrase when none is chosen. */
    val displayName: String get() = kind?.displayName ?: "your media server"

    /** How copy names the library: "your Plex library". */
    val libraryName: String get() = kind?.let { "your ${it.displayName} library" } ?: "your library"

    /** The wire form the app server stores (`v1/media-server`) and the local store keeps. */
    fun toWire(): JSONObject = when (this) {
        is Plex -> JSONObject().put("kind", "plex")
            .put("plex", config?.let { JSONObject().put("machine_id", it.machineId).put("server_name", it.serverName) })
        is Jellyfin -> JSONObject().put("kind", "jellyfin").put("jellyfin", config.toJson())
        None -> JSONObject()
    }

    companion object {
        /** What a household has before its owner chooses. */
        val householdDefault: ActiveMediaServer = None

        /** Reads the wire form; an empty or unknown value is [None]. */
        fun fromWire(json: JSONObject?): ActiveMediaServer = when (json?.optString("kind")) {
            "plex" -> Plex(json.optJSONObject("plex")?.let {
                PlexConfig(it.getString("machine_id"), it.optString("server_name").takeIf { n -> n.isNotEmpty() })
            })
            "jellyfin" -> Jellyfin(JellyfinConfig.fromJson(json.getJSONObject("jellyfin")))
            else -> None
        }
    }
}

/** The active server as this device last knew it, kept in the "media" store. */
class ActiveMediaServerStore(private val defaults: KeyValueStore) {
    private val state = MutableStateFlow(load())

    val flow: StateFlow<ActiveMediaServer> = state.asStateFlow()
    val current: ActiveMediaServer get() = state.value

    fun set(server: ActiveMediaServer) {
        defaults.edit().putString(KEY, if (server == ActiveMediaServer.None) null else server.toWire().toString()).commit()
        state.value = server
    }

    private fun load(): ActiveMediaServer = runCatching {
        ActiveMediaServer.fromWire(defaults.getString(KEY, null)?.let(::JSONObject))
    }.getOrDefault(ActiveMediaServer.None)

    companion object {
        const val KEY = "activeMediaServer"
    }
}

/** The household's active server on the app server (`v1/media-server`). */
class ActiveMediaServerClient(private val http: OrgoHttp, private val bearer: suspend () -> String?) {
    /** The server's value; [ActiveMediaServer.None] when the owner never set one. */
    suspend fun fetch(): ActiveMediaServer {
        val response = http.get(PATH, bearer())
        if (!response.isSuccess) throw response.failure()
        return ActiveMediaServer.fromWire(response.body)
    }

    /** Saves the household's server; only the owner may. */
    suspend fun save(server: ActiveMediaServer) {
        val response = http.put(PATH, server.toWire(), bearer())
        if (!response.isSuccess) throw response.failure()
    }

    private companion object {
        const val PATH = "v1/media-server"
    }
}

/** Brings the local store in line with the household's choice on the app server. */
object ActiveMediaServerSync {
    /**
     * Reads the household's server and stores it. A server that has no choice yet leaves the local
     * value alone; a failed read is logged and keeps it too.
     */
    suspend fun refresh(client: ActiveMediaServerClient, store: ActiveMediaServerStore, reason: String) {
        val remote = try {
            client.fetch()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Active media server refresh ($reason) failed: ${e.localizedDescriptionText()}")
            return
        }
        if (remote == ActiveMediaServer.None || remote == store.current) return
        AppLogger.info("Active media server ($reason): ${remote.displayName}")
        store.set(remote)
    }
}
