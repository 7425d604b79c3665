/*
 * Holds the Plex-side helpers. PlexDeepLink opens items in the Plex app or on the web,
 * PlexInviteService shares and unshares the selected server's libraries through plex.tv,
 * PlexWatchHistoryService polls the library for watched titles, and PlexCatchUp only holds its
 * dependencies. Invites and watch history both draw the selected server, libraries, account token
 * and library items from PlexService. Polling runs as a single job that startPolling and
 * stopPolling guard with the instance lock.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.household.PlexInviter
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.UrlOpener
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.server.WatchProgressServerClient
import ai.zallavel.core.server.WatchedStatusServerClient
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Opens Plex items in the Plex app when it is installed, else in the Plex web app. */
class PlexDeepLink(
    private val transport: PlexTransport,
    private val tokenSync: PlexTokenSync,
    @Suppress("unused") private val household: MediaHousehold,
    private val clientIdentifierProvider: PlexClientIdentifier,
    private val openUrl: UrlOpener,
    private val plexAppProbe: PlexAppProbe,
) {
    /**
     * Passed on to PlexService.deepLinkURL, which builds the native app link.
     */
    enum class ContentType { MOVIE, SHOW, EPISODE }

    /** The selected server's address and token. */
    data class ResolvedServer(val serverBase: String, val token: String)

    /**
     * Uses the native deep link when the probe finds the Plex app installed, and the web URL
     * otherwise. Returns false when no URL can be built or the opener fails.
     */
    fun openInPlex(ratingKey: String, type: ContentType, machineId: String): Boolean {
        val url = if (plexAppProbe.isPlexInstalled()) PlexService.deepLinkURL(ratingKey, type, machineId) else webURL(ratingKey, machineId)
        return url != null && openUrl.open(url)
    }

    /** The selected server, or null when there is none or no token. */
    fun ensureServerResolved(): ResolvedServer? {
        // Both the server base and a token are needed; if either is missing the result is null.
        val base = tokenSync.pullServerInfo()?.serverBaseURL ?: return null
        return ResolvedServer(base, tokenSync.bestAvailableToken() ?: return null)
    }

    /** The rating key of episode [season]x[episode] of the show [showRatingKey]; null when Plex has none or fails. */
    suspend fun resolveEpisodeRatingKey(showRatingKey: String, season: Int, episode: Int, server: String, token: String): String? = try {
        // allLeaves lists every episode of the show. The match uses parentIndex as the season and
        // index as the episode, so season 2, episode 5 picks the entry with parentIndex 2 and
        // index 5.
        val response = transport.server("GET", server, "/library/metadata/$showRatingKey/allLeaves", clientIdentifierProvider.identifier, token)
        // A non-success status gives null; only IOException is caught below, so any other
        // exception reaches the caller.
        if (!response.isSuccess) null
        else PlexMediaContainer.entries(response.jsonObject())
            .firstOrNull { it.optInt("parentIndex") == season && it.optInt("index") == episode }
            ?.optString("ratingKey")?.ifEmpty { null }
    } catch (e: IOException) {
        AppLogger.info("Plex episode key lookup failed: ${e.localizedDescriptionText()}")
        null
    }

    companion object {
        /** The Plex web app page of item [ratingKey] on server [machineId]. */
        fun webURL(ratingKey: String, machineId: String): String? {
            // Blank input gives null, which makes openInPlex return false without opening
            // anything.
            if (ratingKey.isBlank() || machineId.isBlank()) return null
            // Both the machine id and the metadata path are URL-encoded; rating key 42 becomes the
            // encoded form of "/library/metadata/42".
            return "https://app.plex.tv/desktop/#!/server/${PlexService.encode(machineId)}/details?key=" +
                PlexService.encode("/library/metadata/$ratingKey")
        }
    }
}

/** Shares the selected server's libraries with a member's Plex account by email (plex.tv). */
class PlexInviteService(
    private val service: PlexService,
    private val transport: PlexTransport,
    private val clientIdentifierProvider: PlexClientIdentifier,
    @Suppress("unused") private val platform: String,
) : PlexInviter {
    /**
     * Inviting needs both a signed-in account and a selected server.
     */
    override val canInvite: Boolean
        get() = service.isRealIntegrationConnected() && service.selectedServer.value != null

    override suspend fun inviteFriend(email: String) {
        val server = service.selectedServer.value ?: throw IllegalStateException("No Plex server is selected.")
        // Shares every library section whose key parses as an integer; keys that do not parse are
        // dropped from the list.
        val body = JSONObject()
            .put("machineIdentifier", server.id)
            .put("invitedEmail", email)
            .put("librarySectionIds", JSONArray(service.libraries.value.mapNotNull { it.key.toIntOrNull() }))
            .put("settings", JSONObject())
        // requireSuccess throws on a non-success status, so a failed invite surfaces to the
        // caller.
        transport.tv("POST", "shared_servers", clientIdentifierProvider.identifier, token(), body).requireSuccess("plex.tv")
    }

    /**
     * Looks up the friend by email, ignoring case. Returns false when no friend matches and true
     * once the delete succeeds.
     */
    override suspend fun revokeLibraryShare(email: String): Boolean {
        val token = token()
        val friends = transport.tv("GET", "friends", clientIdentifierProvider.identifier, token).requireSuccess("plex.tv").jsonArray()
        val friend = friends.objects().firstOrNull { it.optString("email").equals(email, ignoreCase = true) } ?: return false
        // The friend's id is written into the path as it appears in the JSON.
        transport.tv("DELETE", "friends/${friend.get("id")}", clientIdentifierProvider.identifier, token).requireSuccess("plex.tv")
        return true
    }

    /**
     * Throws when signed out, before any request is sent.
     */
    private fun token(): String = service.accountToken ?: throw IllegalStateException("Plex is not signed in.")
}

/**
 * What the household has watched in Plex: while polling, the TMDB ids of watched movies and of
 * fully watched shows are read every [POLL_MS] into [watchedKeys] (as decimal strings).
 */
@Suppress("LongParameterList")
class PlexWatchHistoryService(
    private val library: PlexService,
    @Suppress("unused") private val defaults: ai.zallavel.core.identity.KeyValueStore,
    private val activeServer: ActiveMediaServerStore,
    @Suppress("unused") private val household: MediaHousehold,
    @Suppress("unused") private val watchedCache: WatchedStatusServerClient,
    @Suppress("unused") private val watchProgressCache: WatchProgressServerClient,
    private val scope: CoroutineScope,
    private val tmdbExternalIds: TmdbExternalIdLookup,
) {
    /**
     * Replaced only after a successful read, so a failed poll keeps the previous set.
     */
    private val _watchedKeys = MutableStateFlow<Set<String>>(emptySet())
    val watchedKeys: StateFlow<Set<String>> = _watchedKeys.asStateFlow()
    private var poll: Job? = null

    @Synchronized
    fun startPolling() {
        // Does nothing while a poll is running; a cancelled or finished job lets polling start
        // again.
        if (poll?.isActive == true) return
        poll = scope.launch {
            while (isActive) {
                // While Jellyfin is active or Plex is not connected, the loop keeps ticking but
                // reads nothing, so it resumes on its own once Plex is back.
                if (activeServer.current !is ActiveMediaServer.Jellyfin && library.isRealIntegrationConnected()) {
                    try {
                        _watchedKeys.value = readWatched()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        AppLogger.info("Plex watch history read failed: ${e.localizedDescriptionText()}")
                    }
                }
                // The wait follows the read, so the first read happens as soon as polling starts.
                delay(POLL_MS)
            }
        }
    }

    @Synchronized
    fun stopPolling() {
        // Cancellation takes effect at the loop's next suspension point, usually the delay.
        poll?.cancel()
        poll = null
    }

    /**
     * A show counts as watched only when it has episodes and all of them are viewed, for example
     * 10 of 10; a movie counts once viewCount is above 0. When tmdbIdOf finds no id, the legacy
     * guid lookup is tried.
     */
    private suspend fun readWatched(): Set<String> = library.readLibraryItems()
        .filter { if (it.optString("type") == "show") it.optInt("leafCount") > 0 && it.optInt("viewedLeafCount") >= it.optInt("leafCount") else it.optInt("viewCount") > 0 }
        .mapNotNullTo(HashSet()) { item -> (tmdbIdOf(item) ?: legacyTmdbId(item))?.toString() }

    /** Items matched by Plex's older agents carry "com.plexapp.agents.imdb://tt…" or "…thetvdb://…" guids. */
    private suspend fun legacyTmdbId(item: JSONObject): Int? {
        val guid = item.optString("guid")
        val source = when {
            "agents.imdb://" in guid -> "imdb_id"
            "agents.thetvdb://" in guid -> "tvdb_id"
            else -> return null
        }
        return tmdbExternalIds.firstTmdbId(guid.substringAfter("://").substringBefore('?'), source)
    }

    private companion object {
        /**
         * 15 minutes between polls.
         */
        const val POLL_MS = 15 * 60 * 1000L
    }
}

/** Plex catch-up journal in [journalDirectory]; nothing in the app runs a catch-up yet. */
@Suppress("LongParameterList", "unused")
class PlexCatchUp(
    private val scope: CoroutineScope,
    private val activeServer: ActiveMediaServerStore,
    private val household: MediaHousehold,
    private val library: PlexService,
    private val watchedSnapshot: PlexTransport,
    private val watchHistory: PlexWatchHistoryService,
    private val journalDirectory: File,
)
