package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.media.mediaSetting
import org.json.JSONObject

/**
 * HTTP to plex.tv (base URL: run setting [PLEX_TV_SETTING]) and to Plex Media Servers, with the
 * X-Plex headers every Plex call carries.
 */
class PlexTransport(
    val mediaHttp: MediaHttp,
    @Suppress("unused") private val activeServer: ActiveMediaServerStore,
    val plexTvBase: String = mediaSetting(PLEX_TV_SETTING, "https://plex.tv"),
) {
    fun headers(clientId: String, token: String?): Map<String, String> = buildMap {
        put("Accept", "application/json")
        put("X-Plex-Product", PRODUCT)
        put("X-Plex-Client-Identifier", clientId)
        token?.let { put("X-Plex-Token", it) }
    }

    /** A plex.tv API call ([path] under `/api/v2/`). */
    suspend fun tv(method: String, path: String, clientId: String, token: String?, json: JSONObject? = null): MediaHttpResponse =
        mediaHttp.send(method, "$plexTvBase/api/v2/$path", headers(clientId, token), json, TIMEOUT)

    /** A call to a Plex Media Server at [base]. */
    suspend fun server(method: String, base: String, path: String, clientId: String, token: String?): MediaHttpResponse =
        mediaHttp.send(method, base.trimEnd('/') + path, headers(clientId, token), null, TIMEOUT)

    companion object {
        const val PLEX_TV_SETTING = "ORGO_PLEX_TV_URL"
        const val PRODUCT = "ZallaVel"
        private const val TIMEOUT = 20.0
    }
}

/** This install's X-Plex-Client-Identifier, made once and kept. */
class PlexClientIdentifier(private val defaults: KeyValueStore) {
    val identifier: String
        get() = defaults.getString(KEY, null) ?: java.util.UUID.randomUUID().toString().also {
            defaults.edit().putString(KEY, it).commit()
        }

    private companion object {
        const val KEY = "plexClientIdentifier"
    }
}

/** The Plex episode rating keys of shows, by TMDB id and episode code ("S01E05"). */
class PlexEpisodeIndexCache(private val defaults: KeyValueStore) {
    fun ratingKeys(tmdbId: Int): Map<String, String> =
        load().optJSONObject(tmdbId.toString())?.let { o -> o.keySet().associateWith { o.getString(it) } }.orEmpty()

    fun store(ratingKeys: Map<String, String>, tmdbId: Int) = save(load().put(tmdbId.toString(), JSONObject(ratingKeys)))

    fun remove(tmdbId: Int) = save(load().apply { remove(tmdbId.toString()) })

    private fun load() = defaults.getString(KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    private fun save(all: JSONObject) { defaults.edit().putString(KEY, all.toString()).commit() }

    private companion object {
        const val KEY = "OrgoPlexEpisodeIndex_v1"
    }
}
