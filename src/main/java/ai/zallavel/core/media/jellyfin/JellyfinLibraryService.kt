package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexTokenSync
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.server.HouseholdProfilesServerClient
import ai.zallavel.core.server.WatchProgressServerClient
import ai.zallavel.core.server.WatchedStatusServerClient
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** The Sonarr ids of one series, as the Jellyfin index needs them. */
data class SonarrSeriesIds(val path: String?, val tmdbId: Int?, val tvdbId: Int)

/** Sonarr's series; null when Sonarr is not configured or the fetch failed. */
interface SonarrService {
    suspend fun fetchAllSeries(): List<SonarrSeriesIds>?
}

/** Drops the pipeline's cached Plex/Jellyfin library lists. */
fun interface PlexLibraryCacheInvalidator {
    fun invalidate()
}

/** Starts and stops the watchlist's periodic "is it in Plex yet" check. */
interface WatchlistPlexCheck {
    fun startPlexCheckTimer()
    fun stopPlexCheckTimer()
}

/**
 * The Jellyfin library index: TMDB id → Jellyfin item id for every movie and series, with the
 * match of each series taken from Sonarr (by folder) when Sonarr knows it.
 */
@Suppress("LongParameterList", "unused")
class JellyfinLibraryService(
    private val scope: CoroutineScope,
    private val activeServer: ActiveMediaServerStore,
    private val connections: JellyfinConnectionStore,
    private val keychain: JellyfinKeychain,
    private val mediaHttp: ai.zallavel.core.media.MediaHttp,
    private val defaults: KeyValueStore,
    private val household: MediaHousehold,
    private val libraryKeys: MediaLibraryKeys,
    private val knownIds: JellyfinKnownIdsStore,
    private val sonarrSeries: SonarrService,
    private val indexServer: JellyfinIndexServerClient,
    private val plexFingerprint: PlexIndexFingerprint,
    private val libraryCache: PlexLibraryCacheInvalidator,
    private val userLink: JellyfinUserLinkServerClient,
    private val quickConnect: JellyfinQuickConnectServerClient,
    private val watchedCache: WatchedStatusServerClient,
    private val placementSync: JellyfinPlacementSync,
    private val seriesUserData: PlexWatchHistoryService,
    private val profiles: HouseholdProfilesServerClient,
) {
    /** The last index: counts, and how series were matched. [indexedAt] is null before the first one. */
    data class Status(
        val failure: String? = null,
        val indexedAt: Instant? = null,
        val movies: Int = 0,
        val series: Int = 0,
        val episodes: Int = 0,
        val unnumbered: Int = 0,
        val disagreements: Int = 0,
        val knownOnlyToJellyfin: Int = 0,
        val jellyfinIdKept: Int = 0,
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    /** Episode numbers per series TMDB id, from the last index. */
    @Volatile private var episodesByTmdb: Map<Int, List<Pair<Int, Int>>> = emptyMap()

    /** Series TMDB id by Jellyfin item id, from the last index. */
    @Volatile private var seriesTmdbByItem: Map<String, Int> = emptyMap()

    /** Re-reads the active Jellyfin server's library; failures land in [Status.failure]. */
    suspend fun refresh() {
        val config = (activeServer.current as? ActiveMediaServer.Jellyfin)?.config ?: return
        try {
            val client = JellyfinClient(config.baseUrl, config.serverId, mediaHttp, keychain)
            val sonarrByPath = sonarrSeries.fetchAllSeries().orEmpty()
                .mapNotNull { s -> s.path?.let { normalize(it) to s } }.toMap()
            val items = client.items("Movie,Series")
            val movies = HashMap<Int, String>()
            val series = HashMap<Int, String>()
            var disagreements = 0
            var jellyfinOnly = 0
            var kept = 0
            for (item in items) {
                val id = item.optString("Id")
                val jellyfinTmdb = item.optJSONObject("ProviderIds")?.optString("Tmdb")?.toIntOrNull()
                if (item.optString("Type") == "Movie") {
                    jellyfinTmdb?.let { movies[it] = id }
                    continue
                }
                val path = item.optString("Path").ifEmpty { null }?.let(::normalize)
                val sonarrTmdb = path?.let { sonarrByPath[it]?.tmdbId }
                val tmdb = when {
                    sonarrTmdb != null -> {
                        if (jellyfinTmdb != sonarrTmdb) disagreements++
                        knownIds.put(path, sonarrTmdb)
                        sonarrTmdb
                    }
                    path != null && knownIds.get(path) != null -> {
                        kept++
                        knownIds.remove(path)
                        jellyfinTmdb
                    }
                    else -> {
                        jellyfinOnly++
                        jellyfinTmdb
                    }
                }
                tmdb?.let { series[it] = id }
            }
            knownIds.save()
            val seriesOfItem = series.entries.associate { it.value to it.key }
            val episodes = client.items("Episode")
            val byTmdb = HashMap<Int, MutableList<Pair<Int, Int>>>()
            var unnumbered = 0
            for (ep in episodes) {
                val season = ep.optInt("ParentIndexNumber", -1)
                val number = ep.optInt("IndexNumber", -1)
                if (season < 0 || number < 0) { unnumbered++; continue }
                seriesOfItem[ep.optString("SeriesId")]?.let { byTmdb.getOrPut(it) { mutableListOf() } += season to number }
            }
            episodesByTmdb = byTmdb
            seriesTmdbByItem = seriesOfItem
            libraryKeys.storeJellyfinIndex(movies, series)
            libraryCache.invalidate()
            _status.value = Status(null, Instant.now(), movies.size, series.size, episodes.size - unnumbered, unnumbered, disagreements, jellyfinOnly, kept)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Jellyfin index failed: ${e.localizedDescriptionText()}")
            _status.value = _status.value.copy(failure = e.localizedDescriptionText())
        }
    }

    /** The numbered episodes (season, episode) Jellyfin has of series [tmdbId], from the last index. */
    fun episodesInLibrary(tmdbId: Int): List<Pair<Int, Int>> = episodesByTmdb[tmdbId].orEmpty()

    /** Series TMDB ids by Jellyfin item id, from the last index. */
    suspend fun sonarrKnownIds(): Map<String, Int> = seriesTmdbByItem

    /**
     * Brings the Jellyfin users in line with the household, on the owner's app while Jellyfin is
     * active: each member flagged for Jellyfin gets a user of their name with no password (made if
     * missing, enabled again if disabled); the user of a member who left or lost the flag is
     * disabled. Which user is whose is kept in [defaults] by member user id. A failure throws.
     */
    suspend fun reconcileMembersNow() {
        val config = (activeServer.current as? ActiveMediaServer.Jellyfin)?.config ?: return
        val householdId = household.userId
        if (!household.isHouseholdOwner || householdId.isEmpty()) return
        val flagged = profiles.fetchMemberProfiles(householdId).filter { (id, profile) -> profile.jellyfin && id != householdId }
        val client = JellyfinClient(config.baseUrl, config.serverId, mediaHttp, keychain)
        val users = client.users().associateBy { it.optString("Id") }
        val links = JSONObject(defaults.getString(MEMBER_USERS_KEY, null) ?: "{}")
        for (memberId in links.keySet() - flagged.keys) users[links.getString(memberId)]?.let { setDisabled(client, it, true) }
        for ((memberId, profile) in flagged) {
            val user = users[links.optString(memberId)]
            if (user != null) setDisabled(client, user, false)
            else links.put(memberId, client.createUser(profile.name ?: memberId))
            defaults.edit().putString(MEMBER_USERS_KEY, links.toString()).commit()
        }
    }

    private suspend fun setDisabled(client: JellyfinClient, user: JSONObject, disabled: Boolean) {
        val policy = user.optJSONObject("Policy") ?: return
        if (policy.optBoolean("IsDisabled") != disabled) client.setPolicy(user.getString("Id"), policy.put("IsDisabled", disabled))
    }

    /** Forgets the index (the household left Jellyfin). */
    fun forgetIndex() {
        episodesByTmdb = emptyMap()
        seriesTmdbByItem = emptyMap()
        libraryKeys.storeJellyfinIndex(emptyMap(), emptyMap())
        _status.value = Status()
    }

    private fun normalize(path: String) = path.replace('\\', '/').trimEnd('/').lowercase()

    private companion object {
        /** Member user id → the Jellyfin user id made for them. */
        const val MEMBER_USERS_KEY = "jellyfinMemberUsers"
    }
}

/**
 * Keys of titles in the household library: the Plex rating key while Plex is active, the Jellyfin
 * item id while Jellyfin is.
 */
@Suppress("unused")
class MediaLibraryKeys(
    private val activeServer: ActiveMediaServerStore,
    private val plexTokenSync: PlexTokenSync,
    private val indexServer: JellyfinIndexServerClient,
    private val libraryCache: PlexLibraryCacheInvalidator,
) {
    @Volatile private var jellyfinMovies: Map<Int, String> = emptyMap()
    @Volatile private var jellyfinSeries: Map<Int, String> = emptyMap()

    /** The title's key in the active server's library (movie or series), or null. */
    fun itemKey(tmdbId: Int): String? =
        if (activeServer.current is ActiveMediaServer.Jellyfin) jellyfinMovies[tmdbId] ?: jellyfinSeries[tmdbId]
        else plexTokenSync.ratingKey(tmdbId)

    fun jellyfinItemId(tmdbId: Int, isMovie: Boolean): String? = (if (isMovie) jellyfinMovies else jellyfinSeries)[tmdbId]

    internal fun storeJellyfinIndex(movies: Map<Int, String>, series: Map<Int, String>) {
        jellyfinMovies = movies
        jellyfinSeries = series
    }
}

/** Folder → TMDB id of series as Sonarr knew them, kept in a file so it outlives restarts. */
class JellyfinKnownIdsStore(private val directory: File) {
    private val file get() = File(directory, "known-ids.json")
    private val ids: JSONObject by lazy { runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject()) }

    @Synchronized fun get(path: String): Int? = if (ids.has(path)) ids.getInt(path) else null
    @Synchronized fun put(path: String, tmdbId: Int) { ids.put(path, tmdbId) }
    @Synchronized fun remove(path: String) { ids.remove(path) }

    @Synchronized fun save() {
        directory.mkdirs()
        file.writeText(ids.toString())
    }
}

/** Where files were placed for Jellyfin; nothing records placements yet. */
class JellyfinPlacementLedger(@Suppress("unused") private val defaults: KeyValueStore)

/** Jellyfin playback positions over the shared watch-progress cache; nothing syncs them yet. */
class JellyfinPlacementSync(@Suppress("unused") private val watchProgress: WatchProgressServerClient)

/** The Jellyfin index on the app server; the app server has no such endpoints yet, so no calls are made. */
class JellyfinIndexServerClient(@Suppress("unused") private val http: OrgoHttp, @Suppress("unused") private val bearer: suspend () -> String?)

/** Jellyfin QuickConnect through the app server; no endpoints yet, so no calls are made. */
class JellyfinQuickConnectServerClient(@Suppress("unused") private val http: OrgoHttp, @Suppress("unused") private val bearer: suspend () -> String?)

/** Links members to Jellyfin users through the app server; no endpoints yet, so no calls are made. */
class JellyfinUserLinkServerClient(@Suppress("unused") private val http: OrgoHttp, @Suppress("unused") private val bearer: suspend () -> String?)
