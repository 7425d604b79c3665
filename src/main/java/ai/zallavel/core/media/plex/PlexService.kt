/*
 * Keeps a Plex account signed in through a plex.tv PIN, picks one of the account's servers, and
 * mirrors the account, servers, selected server, libraries, item counts and user into state flows
 * for observers. Sign-in runs startAuthentication, then polls checkAuthentication until the PIN
 * carries a token. That method stores the token and calls refreshServers, which chooses a server
 * and hands it to selectServer. selectServer persists the server, reads its sections and item
 * counts, and rebuilds the TMDB-to-rating-key index that PlexTokenSync keeps. The episode, movie
 * and match lookups turn an IOException into an "unreachable" result, and demo mode swaps the
 * flows' values for sample ones, saving the real values for later.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.MediaHttpException
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Plex account (plex.tv PIN sign-in), its servers, the selected server's libraries, and the
 * library lookups the rename pipeline and detail pages make.
 */
@Suppress("LongParameterList", "TooManyFunctions")
class PlexService(
    private val transport: PlexTransport,
    private val secure: SecureStore,
    private val defaults: KeyValueStore,
    @Suppress("unused") private val settings: SettingsStore,
    private val activeServer: ActiveMediaServerStore,
    private val tokenSync: PlexTokenSync,
    @Suppress("unused") private val configClient: PlexConfigClient,
    @Suppress("unused") private val identityLinker: PlexIdentityLinker,
    private val clientIdentifierProvider: PlexClientIdentifier,
    private val household: MediaHousehold,
    @Suppress("unused") private val scope: CoroutineScope,
    private val startRefresh: () -> Unit,
    @Suppress("unused") private val platform: String,
) {
    /**
     * A stored account token is enough to start as Connected, without asking plex.tv. A refused
     * token only shows later, when refreshServers gets a 401.
     */
    private val _connectionState = MutableStateFlow<PlexConnectionState>(
        if (secure.get(ACCOUNT_TOKEN) != null) PlexConnectionState.Connected else PlexConnectionState.Disconnected,
    )
    private val _servers = MutableStateFlow<List<PlexServer>>(emptyList())
    /**
     * Runs during construction. It restores the last server selectServer persisted, so lookups
     * work before any network call.
     */
    private val _selectedServer = MutableStateFlow(loadSelectedServer())
    /**
     * Shows the libraries cached by the last selectServer before the network answers. A cache that
     * does not decode gives an empty list.
     */
    private val _libraries = MutableStateFlow(defaults.getString(LIBRARIES_KEY, null)?.let(::decodeCachedLibraries).orEmpty())
    /**
     * Counts are not cached. They stay empty until selectServer reads them.
     */
    private val _libraryItemCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val _user = MutableStateFlow<PlexUser?>(null)
    val connectionState: StateFlow<PlexConnectionState> = _connectionState.asStateFlow()
    val servers: StateFlow<List<PlexServer>> = _servers.asStateFlow()
    val selectedServer: StateFlow<PlexServer?> = _selectedServer.asStateFlow()
    val libraries: StateFlow<List<PlexLibrary>> = _libraries.asStateFlow()
    val libraryItemCounts: StateFlow<Map<String, Int>> = _libraryItemCounts.asStateFlow()
    val user: StateFlow<PlexUser?> = _user.asStateFlow()

    /** The real state while demo data is shown; null outside a demo. */
    private var beforeDemo: List<Any?>? = null

    /**
     * Read on every call. The provider creates and stores an identifier on first use, so all
     * requests share one.
     */
    private val clientId: String get() = clientIdentifierProvider.identifier
    internal val accountToken: String? get() = secure.get(ACCOUNT_TOKEN)

    /**
     * Also true in demo mode, because injectDemoState sets Connected.
     */
    fun isIntegrationConnected(): Boolean = _connectionState.value.isConnected

    /** Connected with a real account (not demo data). */
    fun isRealIntegrationConnected(): Boolean = isIntegrationConnected() && beforeDemo == null

    /** Starts a PIN sign-in; the user enters the code at plex.tv/link. */
    suspend fun startAuthentication(): PlexPin {
        // No token is sent, since no account is known yet.
        val pin = transport.tv("POST", "pins?strong=false", clientId, null).requireJson("plex.tv")
        // getString and getInt throw if code or id is missing. A missing expiresIn falls back to
        // 900 seconds.
        return PlexPin(pin.getString("code"), pin.getInt("id"), pin.optInt("expiresIn", DEFAULT_PIN_SECONDS))
    }

    /** True once the PIN was claimed; then the account token is kept and the servers are read. */
    suspend fun checkAuthentication(pinId: Int): Boolean {
        val pin = transport.tv("GET", "pins/$pinId", clientId, null).requireJson("plex.tv")
        // The isNull check keeps a JSON null from being taken as a token, and the empty check
        // rejects a missing one. Either way false is returned, so the caller keeps polling.
        val token = pin.optString("authToken").takeIf { !pin.isNull("authToken") && it.isNotEmpty() } ?: return false
        // The token is kept in both stores before the state turns Connected.
        secure.set(ACCOUNT_TOKEN, token)
        tokenSync.storeAccountToken(token)
        _connectionState.value = PlexConnectionState.Connected
        // Failing to read servers does not undo the sign-in, and true is still returned.
        // Cancellation is rethrown so a cancelled coroutine stops.
        try {
            refreshServers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Plex: signed in, but the servers could not be read: ${e.localizedDescriptionText()}")
        }
        return true
    }

    /** Forgets the account, the server and the cached library. */
    fun disconnect() {
        secure.remove(ACCOUNT_TOKEN)
        tokenSync.clear()
        // Removes the persisted server and library cache synchronously, so the next start comes up
        // empty.
        defaults.edit().remove(SERVER_KEY).remove(LIBRARIES_KEY).commit()
        _servers.value = emptyList()
        _selectedServer.value = null
        _libraries.value = emptyList()
        _libraryItemCounts.value = emptyMap()
        _user.value = null
        _connectionState.value = PlexConnectionState.Disconnected
    }

    /**
     * Reads the account and its servers, keeps the selected server (else the first owned one) and
     * re-reads its libraries. A refused token ends in [PlexConnectionState.Error].
     */
    suspend fun refreshServers() {
        // Without a token nothing is read and the state is left unchanged.
        val token = accountToken ?: return
        val response = transport.tv("GET", "resources?includeHttps=1", clientId, token)
        // Checked before requireSuccess, so an expired token becomes the Error state instead of an
        // exception. Servers and user keep their old values.
        if (response.status == 401) {
            _connectionState.value = PlexConnectionState.Error("Sign-in expired")
            return
        }
        // Keeps only resources whose comma-separated provides contains "server". For example,
        // "client,server" passes and "player" is dropped.
        val servers = JSONArray(response.requireSuccess("plex.tv").text).objects()
            .filter { it.optString("provides").split(",").contains("server") }
            .mapNotNull { s ->
                val connections = s.optJSONArray("connections").objects()
                // Prefers a local non-relay connection, then any non-relay one, then the first
                // connection even if relayed. A resource with no connections is dropped.
                val uri = (connections.firstOrNull { it.optBoolean("local") && !it.optBoolean("relay") }
                    ?: connections.firstOrNull { !it.optBoolean("relay") } ?: connections.firstOrNull())?.optString("uri")
                    ?: return@mapNotNull null
                // A missing clientIdentifier throws and fails the whole refresh. A missing
                // accessToken falls back to the account token.
                PlexServer(s.getString("clientIdentifier"), s.optString("name"), uri, s.optString("accessToken", token), s.optBoolean("owned"))
            }
        _servers.value = servers
        // The user is best-effort: a failed answer leaves it null, and an empty email becomes
        // null.
        _user.value = transport.tv("GET", "user", clientId, token).takeIf { it.isSuccess }?.jsonObject()
            ?.let { PlexUser(it.optString("username"), it.optString("email").ifEmpty { null }) }
        // Returns to Connected, for example after an earlier Error.
        _connectionState.value = PlexConnectionState.Connected
        // Keeps the previously selected id if it is still listed, else takes the first owned
        // server, else the first one. With no servers, the old selection stays.
        val pick = servers.firstOrNull { it.id == _selectedServer.value?.id } ?: servers.firstOrNull { it.owned } ?: servers.firstOrNull()
        pick?.let { selectServer(it) }
        // Called even when no server was picked.
        startRefresh()
    }

    /** Makes [server] the one the app reads, and reads its libraries, counts and rating-key index. */
    suspend fun selectServer(server: PlexServer) {
        // Set before any network call, so observers see the new server even if reading its
        // libraries fails.
        _selectedServer.value = server
        // The access token is kept out of this JSON. It goes to the secure store, where
        // loadSelectedServer picks it up again.
        defaults.edit().putString(SERVER_KEY, JSONObject().put("id", server.id).put("name", server.name)
            .put("uri", server.uri).put("owned", server.owned).toString()).commit()
        secure.set(SERVER_TOKEN, server.accessToken)
        tokenSync.storeServer(server)
        // Only the household owner changes the active server, and a Jellyfin choice is never
        // overridden.
        if (household.isHouseholdOwner && activeServer.current !is ActiveMediaServer.Jellyfin) {
            activeServer.set(ActiveMediaServer.Plex(ActiveMediaServer.PlexConfig(server.id, server.name)))
        }
        // Only movie and show sections are kept. A section without a key throws.
        val libraries = PlexMediaContainer.entries(get(server, "/library/sections"), "Directory")
            .filter { it.optString("type") == "movie" || it.optString("type") == "show" }
            .map { PlexLibrary(it.getString("key"), it.getString("type"), it.optString("title")) }
        _libraries.value = libraries
        defaults.edit().putString(LIBRARIES_KEY, encodeCachedLibraries(libraries)).commit()
        // One request per library. A container size of 0 returns no items, only totalSize, and a
        // missing totalSize counts as 0.
        _libraryItemCounts.value = libraries.associate { lib ->
            lib.key to PlexMediaContainer.container(
                get(server, "/library/sections/${lib.key}/all?X-Plex-Container-Start=0&X-Plex-Container-Size=0"),
            ).optInt("totalSize")
        }
        // Must follow the update of _libraries, because readLibraryItems walks that flow.
        rebuildIndex(server)
    }

    /** Every movie and show of the selected server's libraries, with their Guids, files and view counts. */
    internal suspend fun readLibraryItems(server: PlexServer = requireServer()): List<JSONObject> =
        _libraries.value.flatMap { lib ->
            PlexMediaContainer.entries(get(server, "/library/sections/${lib.key}/all?includeGuids=1"))
        }

    /** The episodes of the show with rating key [showRatingKey]. */
    suspend fun fetchEpisodes(showRatingKey: String): List<PlexEpisode> =
        PlexMediaContainer.entries(get(requireServer(), "/library/metadata/$showRatingKey/allLeaves"))
            .map { PlexEpisode(it.optInt("parentIndex"), it.optInt("index"), it.optString("ratingKey").ifEmpty { null }) }

    /**
     * The title only appears in the log. The cached index is tried first, and only a miss triggers
     * a full rebuild.
     */
    suspend fun isEpisodeInPlex(title: String, year: Int?, tmdbId: Int, season: Int, episode: Int): PlexEpisodeLookup =
        try {
            // A rebuild reads every item of every library, so a TMDB id absent from the index
            // costs one request per library before reporting not found.
            val showKey = tokenSync.ratingKey(tmdbId) ?: rebuildIndex(requireServer()).first[tmdbId]
            if (showKey == null) {
                PlexEpisodeLookup(false, null, null)
            } else {
                // All episodes are returned with the result, so the caller can check other
                // episodes without another request.
                val episodes = fetchEpisodes(showKey)
                val hit = episodes.firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }
                PlexEpisodeLookup(hit != null, hit?.ratingKey, episodes)
            }
        } catch (e: IOException) {
            // Only IOException, including "no server selected" from requireServer, becomes
            // unreachable. Other failures propagate.
            AppLogger.info("Plex episode lookup for $title unreachable: ${e.localizedDescriptionText()}")
            PlexEpisodeLookup(false, null, null, unreachable = true)
        }

    /** Whether the movie is in Plex, by TMDB id or else by its file name. */
    suspend fun isMovieInPlex(title: String, year: Int?, tmdbId: Int, fileName: String): PlexMovieLookup =
        try {
            // Movies always rebuild the full index. There is no cache shortcut here.
            val (byTmdb, byFile) = rebuildIndex(requireServer())
            // The TMDB id wins. The file name must be a bare name, because byFile is keyed by the
            // last path segment of each part.
            val key = byTmdb[tmdbId] ?: byFile[fileName]
            PlexMovieLookup(key != null, key)
        } catch (e: IOException) {
            AppLogger.info("Plex movie lookup for $title unreachable: ${e.localizedDescriptionText()}")
            PlexMovieLookup(false, null, unreachable = true)
        }

    /** Asks Plex to scan the folder of [filePath] in the library section whose location holds it. */
    suspend fun scanLibraryContaining(filePath: String) {
        // With no server selected, nothing is scanned and no error is raised.
        val server = _selectedServer.value ?: return
        // A path with no parent folder is ignored.
        val folder = File(filePath).parent ?: return
        // Takes the first section that has any Location containing the file.
        val section = PlexMediaContainer.entries(get(server, "/library/sections"), "Directory").firstOrNull { dir ->
            dir.optJSONArray("Location").objects().any { loc -> isInside(filePath, loc.optString("path")) }
        }
        if (section == null) {
            AppLogger.info("Plex: no library holds $filePath; nothing scanned")
            return
        }
        get(server, "/library/sections/${section.getString("key")}/refresh?path=${encode(folder)}", parse = false)
    }

    /** Makes the item [ratingKey] match TMDB [tmdbId] ("tmdb-<id>" search in Plex's Fix Match). */
    suspend fun correctMatch(ratingKey: String, tmdbId: Int, year: Int?): PlexMatchCheck.Outcome = try {
        // requireServer's IOException ends in Unreachable through the catch below.
        val server = requireServer()
        val item = PlexMediaContainer.entries(get(server, "/library/metadata/$ratingKey")).firstOrNull()
        when {
            item == null -> PlexMatchCheck.Outcome.Refused("Plex has no item $ratingKey")
            tmdbIdOf(item) == tmdbId -> PlexMatchCheck.Outcome.AlreadyCorrect
            else -> {
                // Any type other than "show" is searched with the movie agent.
                val agent = if (item.optString("type") == "show") "tv.plex.agents.series" else "tv.plex.agents.movie"
                // For tmdbId 603 and year 1999, this gives
                // "manual=1&agent=tv.plex.agents.movie&title=tmdb-603&year=1999". Without a year,
                // the last part is left off.
                val query = "manual=1&agent=$agent&title=tmdb-$tmdbId" + (year?.let { "&year=$it" } ?: "")
                // The first search result is taken as the match, unranked by this code.
                val best = PlexMediaContainer.entries(get(server, "/library/metadata/$ratingKey/matches?$query"), "SearchResult")
                    .firstOrNull()
                if (best == null) {
                    PlexMatchCheck.Outcome.Refused("Plex found no match for TMDB $tmdbId")
                } else {
                    val guid = best.getString("guid")
                    // A failed answer that surfaces as MediaHttpException ends in Refused below.
                    transport.server("PUT", server.uri, "/library/metadata/$ratingKey/match?guid=${encode(guid)}" +
                        "&name=${encode(best.optString("name"))}", clientId, server.accessToken).requireSuccess("Plex")
                    // Re-reads the item so the result reflects the Guid Plex now reports, not just
                    // the accepted request.
                    val after = PlexMediaContainer.entries(get(server, "/library/metadata/$ratingKey")).firstOrNull()
                    if (after != null && tmdbIdOf(after) == tmdbId) PlexMatchCheck.Outcome.Corrected(guid)
                    else PlexMatchCheck.Outcome.Unverified(guid)
                }
            }
        }
    } catch (e: IOException) {
        // Any IOException in the steps above, including a missing server, lands here.
        PlexMatchCheck.Outcome.Unreachable
    } catch (e: MediaHttpException) {
        PlexMatchCheck.Outcome.Refused(e.localizedDescriptionText())
    }

    /**
     * After Sonarr added a series, unmonitors the episodes the household library (Plex, or Jellyfin
     * when it is the active server) already has, when the connection asks for it.
     */
    @Suppress("LongParameterList")
    suspend fun unmonitorEpisodesAlreadyInLibrary(
        title: String?,
        year: Int?,
        tmdbId: Int,
        sonarrId: Int,
        sonarr: PlexSonarrSweep,
        unmonitorAfterPlex: Boolean,
        upgradeExistingFiles: Boolean,
        jellyfinLibrary: JellyfinLibraryService,
    ) {
        // Nothing happens unless the user asked for unmonitoring and upgrades are off.
        if (!PostImportMonitoring.shouldUnmonitor(unmonitorAfterPlex, upgradeExistingFiles)) return
        val series = sonarr.fetchSeries(sonarrId)
        // Stops when Sonarr's series names a different TMDB id. A series without a TMDB id is
        // allowed through.
        if (series.tmdbId != null && series.tmdbId != tmdbId) {
            AppLogger.warning("Plex sweep: Sonarr series $sonarrId is not TMDB $tmdbId; nothing unmonitored")
            return
        }
        // The Jellyfin branch does not need a Plex connection.
        val have = if (activeServer.current is ActiveMediaServer.Jellyfin) {
            jellyfinLibrary.episodesInLibrary(tmdbId)
        } else {
            if (!isIntegrationConnected()) return
            // Only the stored index is used, with no rebuild, so a show not yet indexed unmonitors
            // nothing.
            val showKey = tokenSync.ratingKey(tmdbId) ?: return
            // Season 0 is left out. Each entry is a (season, episode) pair.
            fetchEpisodes(showKey).filter { it.seasonNumber > 0 }.map { it.seasonNumber to it.episodeNumber }
        }
        if (have.isEmpty()) return
        sonarr.unmonitorEpisodes(sonarrId, have)
        AppLogger.info("Unmonitored ${have.size} episode(s) of ${title ?: "TMDB $tmdbId"} already in the library")
    }

    /** Shows a sample account, server and libraries (demo mode); [clearDemoState] puts the real ones back. */
    fun injectDemoState() {
        // Snapshots only on the first injection, so repeated calls never save demo values as the
        // real state. The list order must match the indices in clearDemoState.
        if (beforeDemo == null) {
            beforeDemo = listOf(_connectionState.value, _servers.value, _selectedServer.value, _libraries.value, _libraryItemCounts.value, _user.value)
        }
        // Only the flows change. Stored tokens, the persisted server and the index are left
        // untouched.
        val server = PlexServer("demo", "Living Room", "http://127.0.0.1:32400", "", owned = true)
        _connectionState.value = PlexConnectionState.Connected
        _servers.value = listOf(server)
        _selectedServer.value = server
        _libraries.value = listOf(PlexLibrary("1", "movie", "Movies"), PlexLibrary("2", "show", "TV Shows"))
        _libraryItemCounts.value = mapOf("1" to 412, "2" to 87)
        _user.value = PlexUser("Jordan Hale", "jordan.hale@mail.example")
    }

    /**
     * Restores by position: indices 0 to 5 follow the order of the snapshot in injectDemoState, so
     * the two must change together.
     */
    @Suppress("UNCHECKED_CAST")
    fun clearDemoState() {
        val saved = beforeDemo ?: return
        // Cleared first, so isRealIntegrationConnected reports the real state again.
        beforeDemo = null
        _connectionState.value = saved[0] as PlexConnectionState
        _servers.value = saved[1] as List<PlexServer>
        _selectedServer.value = saved[2] as PlexServer?
        _libraries.value = saved[3] as List<PlexLibrary>
        _libraryItemCounts.value = saved[4] as Map<String, Int>
        _user.value = saved[5] as PlexUser?
    }

    /** Rebuilds the TMDB → rating key index (stored in [tokenSync]); also returns file name → rating key. */
    private suspend fun rebuildIndex(server: PlexServer): Pair<Map<Int, String>, Map<String, String>> {
        val byTmdb = HashMap<Int, String>()
        val byFile = HashMap<String, String>()
        for (item in readLibraryItems(server)) {
            // Items without a ratingKey are skipped entirely.
            val key = item.optString("ratingKey").ifEmpty { continue }
            // When two items share a TMDB id, the later one overwrites the earlier.
            tmdbIdOf(item)?.let { byTmdb[it] = key }
            // Every file part of every media entry maps its base name to the item, so a movie
            // split into two files gets two entries.
            item.optJSONArray("Media").objects().flatMap { it.optJSONArray("Part").objects() }
                .forEach { part -> part.optString("file").ifEmpty { null }?.let { byFile[File(it).name] = key } }
        }
        // Only the TMDB map is persisted. The file-name map lives only in the return value.
        tokenSync.storeRatingKeyIndex(byTmdb)
        return byTmdb to byFile
    }

    /**
     * Throws IOException so that callers' catch blocks report Plex as unreachable.
     */
    private fun requireServer(): PlexServer = _selectedServer.value ?: throw IOException("No Plex server is selected.")

    /**
     * Use parse = false for calls whose answer is ignored. An empty body also yields an empty
     * object, so callers simply see no entries.
     */
    private suspend fun get(server: PlexServer, path: String, parse: Boolean = true): JSONObject {
        val response = transport.server("GET", server.uri, path, clientId, server.accessToken).requireSuccess("Plex")
        return if (parse && response.bytes.isNotEmpty()) response.jsonObject() else JSONObject()
    }

    /**
     * Invalid JSON, or a missing id or uri, gives null. The token comes from the secure store and
     * is empty when absent.
     */
    private fun loadSelectedServer(): PlexServer? = defaults.getString(SERVER_KEY, null)?.let { raw ->
        runCatching {
            val j = JSONObject(raw)
            PlexServer(j.getString("id"), j.optString("name"), j.getString("uri"), secure.get(SERVER_TOKEN) ?: "", j.optBoolean("owned"))
        }.getOrNull()
    }

    companion object {
        private const val ACCOUNT_TOKEN = "authToken"
        private const val SERVER_TOKEN = "serverToken"
        private const val SERVER_KEY = "plexServer"
        private const val LIBRARIES_KEY = "plexCachedLibraries"
        private const val DEFAULT_PIN_SECONDS = 900

        /**
         * Writes the same three fields that decodeCachedLibraries requires.
         */
        fun encodeCachedLibraries(libraries: List<PlexLibrary>): String = JSONArray(
            libraries.map { JSONObject().put("key", it.key).put("type", it.type).put("title", it.title) },
        ).toString()

        /** The cached library list; null when [raw] does not decode. */
        fun decodeCachedLibraries(raw: String): List<PlexLibrary>? = runCatching {
            // Any entry missing key, type or title makes the whole list null.
            JSONArray(raw).objects().map { PlexLibrary(it.getString("key"), it.getString("type"), it.getString("title")) }
        }.getOrNull()

        /** The Plex app link that opens item [ratingKey] on server [machineId]. */
        fun deepLinkURL(ratingKey: String, type: PlexDeepLink.ContentType, machineId: String): String =
            "plex://${if (type == PlexDeepLink.ContentType.EPISODE) "play" else "preplay"}/" +
                "?metadataKey=${encode("/library/metadata/$ratingKey")}&server=${encode(machineId)}"

        /**
         * URLEncoder writes spaces as "+". They become "%20", so "My Show" gives "My%20Show". A
         * literal plus was already encoded as "%2B", so it is not affected.
         */
        internal fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

        private fun isInside(file: String, folder: String): Boolean {
            // A location with an empty path never matches.
            if (folder.isEmpty()) return false
            val f = file.replace('\\', '/')
            val d = folder.replace('\\', '/').trimEnd('/')
            // Separators are normalized and the trailing slash is re-added, so "/media/tv" matches
            // "/media/tv/a.mkv" but not "/media/tvshows/a.mkv". Case is ignored only where the
            // file separator is a backslash.
            return f.startsWith("$d/", ignoreCase = File.separatorChar == '\\')
        }
    }
}
