package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.secure.SecureStore
import org.json.JSONObject

/**
 * The selected Plex server's address and token and the library's rating-key index (TMDB id →
 * rating key), as [PlexService] last read them. Deep links and "already in Plex" checks read here.
 */
class PlexTokenSync(
    private val secure: SecureStore,
    private val defaults: KeyValueStore,
    @Suppress("unused") private val configClient: PlexConfigClient,
    @Suppress("unused") private val household: MediaHousehold,
    @Suppress("unused") private val activeServer: ActiveMediaServerStore,
) {
    /** TMDB id → Plex rating key of every movie and show in the selected server's libraries. */
    fun pullRatingKeyIndex(): Map<Int, String> =
        defaults.getString(INDEX_KEY, null)?.let { raw ->
            runCatching { JSONObject(raw).let { o -> o.keySet().associate { it.toInt() to o.getString(it) } } }.getOrNull()
        }.orEmpty()

    fun ratingKey(tmdbId: Int): String? = pullRatingKeyIndex()[tmdbId]

    /** The selected server, or null when none is. */
    fun pullServerInfo(): PlexServerSyncInfo? =
        defaults.getString(SERVER_KEY, null)?.let { raw ->
            runCatching { JSONObject(raw).let { PlexServerSyncInfo(it.getString("machineId"), it.optString("uri").ifEmpty { null }) } }.getOrNull()
        }

    /** The selected server's access token, else the account token. */
    fun bestAvailableToken(): String? = secure.get(SERVER_TOKEN) ?: secure.get(ACCOUNT_TOKEN)

    internal fun storeServer(server: PlexServer?) {
        defaults.edit().putString(SERVER_KEY, server?.let { JSONObject().put("machineId", it.id).put("uri", it.uri).toString() }).commit()
        if (server == null) secure.remove(SERVER_TOKEN) else secure.set(SERVER_TOKEN, server.accessToken)
    }

    internal fun storeAccountToken(token: String?) {
        if (token == null) secure.remove(ACCOUNT_TOKEN) else secure.set(ACCOUNT_TOKEN, token)
    }

    internal fun storeRatingKeyIndex(index: Map<Int, String>) {
        defaults.edit().putString(INDEX_KEY, JSONObject(index.mapKeys { it.key.toString() }).toString()).commit()
    }

    internal fun clear() {
        storeServer(null)
        storeAccountToken(null)
        defaults.edit().remove(INDEX_KEY).commit()
    }

    private companion object {
        const val INDEX_KEY = "plexRatingKeyIndex"
        const val SERVER_KEY = "plexSelectedServer"
        const val SERVER_TOKEN = "serverToken"
        const val ACCOUNT_TOKEN = "accountToken"
    }
}

/** Plex config on the app server (the household's Plex details); no calls are made through it yet. */
class PlexConfigClient(@Suppress("unused") private val transport: ai.zallavel.core.net.ServerTransport)

/** Links the Plex account to the app account on the app server; no calls are made through it yet. */
class PlexIdentityLinker(@Suppress("unused") private val transport: ai.zallavel.core.net.ServerTransport)

/** Fingerprints of the Plex index; nothing reads them yet. */
class PlexIndexFingerprint(@Suppress("unused") private val defaults: KeyValueStore)

/** Titles removed from Plex; handed to the pipeline, which has no calls on it yet. */
class PlexRemovalTracker(@Suppress("unused") private val defaults: KeyValueStore)
