/*
 * Wraps the MDBList API and the saved MDBList connection. Keys live in the secure store, one per
 * connection id, and the connection itself lives in settings as JSON. syncListsToArr is the main
 * path: it claims the isSyncing flag, reads each list's items through call, skips titles that
 * Radarr or Sonarr already have, titles the user dismissed and titles failure memory holds back,
 * then adds the rest through attempt. call sets the rate-limited flag, and the sync loop reads it
 * to decide whether to keep going. Results and list names are published as StateFlows.
 */
package ai.zallavel.core.media.mdblist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.EpisodeUnmonitor
import ai.zallavel.core.media.ListSyncArr
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpException
import ai.zallavel.core.media.SyncAddFailureMemory
import ai.zallavel.core.media.SyncDismissals
import ai.zallavel.core.media.TmdbSeriesMatcher
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.mediaSetting
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * MDBList (api.mdblist.com): tests the API key, lists the user's lists and adds their titles to
 * Radarr/Sonarr. The base URL is the run setting [BASE_URL_SETTING].
 */
class MDBListService(
    private val mediaHttp: MediaHttp,
    private val secure: SecureStore,
    private val settings: SettingsStore,
    private val dismissals: SyncDismissals,
    private val failureMemory: SyncAddFailureMemory,
    private val episodeUnmonitor: EpisodeUnmonitor,
    @Suppress("unused") private val scope: CoroutineScope,
    private val baseUrl: String = mediaSetting(BASE_URL_SETTING, DEFAULT_BASE_URL),
) {
    /**
     * This flag also works as a lock: syncListsToArr sets it with compareAndSet and clears it in
     * finally, so an overlapping sync returns null instead of running twice.
     */
    private val _isSyncing = MutableStateFlow(false)
    /**
     * call sets this on a 429, and each sync clears it when it starts; the list loop reads it to
     * stop after a failed list.
     */
    private val _isRateLimited = MutableStateFlow(false)
    private val _lastSyncResult = MutableStateFlow<MDBListSyncResult?>(null)
    private val _userLists = MutableStateFlow<List<MDBListUserList>>(emptyList())
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    val isRateLimited: StateFlow<Boolean> = _isRateLimited.asStateFlow()
    val lastSyncResult: StateFlow<MDBListSyncResult?> = _lastSyncResult.asStateFlow()
    val userLists: StateFlow<List<MDBListUserList>> = _userLists.asStateFlow()

    /** The saved connection (settings `mdblistConnectionJson`). */
    val mdblistConnection: MDBListConnection?
        get() = MDBListConnection.fromJson(settings.mdblistConnectionJson)

    /** Saves the connection; null clears it. */
    fun setMdblistConnection(connection: MDBListConnection?) {
        settings.mdblistConnectionJson = connection?.toJson()
    }

    /**
     * The key is trimmed before it is stored, so pasted whitespace never reaches the apikey query
     * parameter.
     */
    fun saveApiKey(key: String, id: String) = secure.set(keychainKey(id), key.trim())
    fun deleteApiKey(id: String) = secure.remove(keychainKey(id))

    /** The stored key of connection [id]; throws when there is none. */
    fun getApiKey(id: String): String = secure.get(keychainKey(id)) ?: throw IllegalStateException("No MDBList API key is saved.")

    /** Checks [key] and returns the MDBList user name. */
    suspend fun testConnection(key: String): String =
        call("user", key).let { JSONObject(it) }.optString("username").ifEmpty { "MDBList User" }

    /**
     * The body must parse as a JSON array; a list without an "items" count gets itemCount 0 from
     * optInt.
     */
    suspend fun fetchUserLists(key: String): List<MDBListUserList> {
        val lists = org.json.JSONArray(call("lists/user", key))
        return (0 until lists.length()).map { lists.getJSONObject(it) }
            .map { MDBListUserList(it.getInt("id"), it.optString("name"), it.optInt("items")) }
    }

    /** Refreshes [userLists] for connection [id]; failures leave the last value. */
    suspend fun refreshUserLists(id: String) {
        try {
            // The value is assigned only after a fetch succeeds, so a missing key or a failed
            // request keeps the lists already published.
            _userLists.value = fetchUserLists(getApiKey(id))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops instead of the cancel being
            // logged as a refresh failure.
            throw e
        } catch (e: Exception) {
            AppLogger.info("MDBList lists refresh failed: ${e.localizedDescriptionText()}")
        }
    }

    /**
     * Adds the titles of the connection's lists (all lists when none is selected) to Radarr and
     * Sonarr. Titles already there, dismissed by the user or held back after a failed add are
     * skipped. The totals are saved on the connection.
     */
    suspend fun syncListsToArr(
        connection: MDBListConnection,
        arr: ListSyncArr,
        matcher: TmdbSeriesMatcher,
    ): MDBListSyncResult? {
        // Returns null when another sync holds the flag; the finally block below always releases
        // it.
        if (!_isSyncing.compareAndSet(expect = false, update = true)) return null
        try {
            val key = getApiKey(connection.id)
            // An empty selection means every list on the account, fetched with the same key.
            val listIds = connection.selectedListIds.ifEmpty { fetchUserLists(key).map { it.id } }
            // A null set means that Arr is not ready: its items still count in the totals but are
            // never added. The sets grow with each add, so a title that appears in two lists is
            // added once.
            val movies = if (arr.radarrReady()) arr.fetchAllMovieTmdbIds().toMutableSet() else null
            val series = if (arr.sonarrReady()) arr.fetchAllSeriesTvdbIds().toMutableSet() else null
            val errors = mutableListOf<String>()
            var totalMovies = 0
            var totalShows = 0
            var addedMovies = 0
            var addedShows = 0
            // Cleared before the first call, so only a 429 seen during this sync can cut it short.
            _isRateLimited.value = false
            for (listId in listIds) {
                val items = try {
                    JSONObject(call("lists/$listId/items", key))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errors += "List $listId: ${e.localizedDescriptionText()}"
                    // After a failed list, a 429 seen at any point in this sync abandons the
                    // remaining lists, while any other failure moves on to the next list; either
                    // way the error is kept.
                    if (_isRateLimited.value) break else continue
                }
                val movieItems = items.optJSONArray("movies")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()
                val showItems = items.optJSONArray("shows")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()
                totalMovies += movieItems.size
                totalShows += showItems.size
                if (movies != null) for (item in movieItems) {
                    // optInt returns 0 for a missing id, so items without a positive TMDB id are
                    // skipped without an error.
                    val tmdbId = item.optInt("id").takeIf { it > 0 } ?: continue
                    if (tmdbId in movies || dismissals.isSyncItemDismissed(tmdbId, MOVIE)) continue
                    // Failure memory is keyed by kind and id, for example "movie:603".
                    val memoryKey = "$MOVIE:$tmdbId"
                    if (failureMemory.shouldSkip(memoryKey)) continue
                    attempt(memoryKey, item.optString("title"), errors) {
                        arr.addMovie(tmdbId)
                        movies += tmdbId
                        dismissals.recordSourceAttribution(tmdbId, MOVIE, SOURCE)
                        addedMovies++
                    }
                }
                if (series != null) for (item in showItems) {
                    // Shows are matched against Sonarr by TVDB id; a show without a positive
                    // tvdb_id is skipped.
                    val tvdbId = item.optInt("tvdb_id").takeIf { it > 0 } ?: continue
                    if (tvdbId in series || dismissals.isSyncItemDismissedByTvdb(tvdbId, SERIES)) continue
                    val title = item.optString("title").ifEmpty { null }
                    val year = item.optInt("release_year").takeIf { it > 0 }
                    // When the item has no TMDB id, the matcher searches by title and year; a show
                    // with no match is skipped.
                    val tmdbId = item.optInt("id").takeIf { it > 0 } ?: matcher.bestSeriesMatchId(title, year) ?: continue
                    // Dismissal is checked a second time by TMDB id, because the check above only
                    // covered the TVDB id.
                    if (dismissals.isSyncItemDismissed(tmdbId, SERIES)) continue
                    val memoryKey = "$SERIES:$tvdbId"
                    if (failureMemory.shouldSkip(memoryKey)) continue
                    attempt(memoryKey, title ?: "TVDB $tvdbId", errors) {
                        // The Sonarr id returned here is passed to the episode unmonitor after the
                        // add; a failure there does not count as a failed add.
                        val sonarrId = arr.addSeries(tmdbId, tvdbId, arr.detectAnime(tmdbId), title)
                        series += tvdbId
                        dismissals.recordSourceAttribution(tmdbId, SERIES, SOURCE)
                        addedShows++
                        runCatching { episodeUnmonitor.unmonitorEpisodesAlreadyInLibrary(title, year, tmdbId, sonarrId) }
                            .onFailure { if (it is CancellationException) throw it }
                    }
                }
            }
            // The totals count every item read from every list, skipped ones included, so they can
            // exceed the added counts.
            val result = MDBListSyncResult(totalMovies, totalShows, addedMovies, addedShows, errors)
            _lastSyncResult.value = result
            (mdblistConnection?.takeIf { it.id == connection.id } ?: connection).let {
                // The saved connection is read again so that edits made during the sync are kept;
                // the passed connection is used when none is saved or the saved one has another
                // id.
                setMdblistConnection(it.copy(
                    lastSyncDate = Instant.now(), lastSyncTotalMovies = totalMovies, lastSyncTotalShows = totalShows,
                ))
            }
            AppLogger.info("MDBList sync: ${result.summary}")
            return result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure outside the per-list and per-item handling, such as a missing key or a
            // failed Arr id fetch, ends the sync with zero counts and that single error.
            return MDBListSyncResult(0, 0, 0, 0, listOf(e.localizedDescriptionText())).also { _lastSyncResult.value = it }
        } finally {
            _isSyncing.value = false
        }
    }

    /**
     * Runs one add. Success clears the title in failure memory. A failure is recorded there and
     * appended to errors as "title: message", and the sync carries on with the next title.
     */
    private suspend fun attempt(memoryKey: String, title: String, errors: MutableList<String>, add: suspend () -> Unit) {
        try {
            add()
            failureMemory.recordSuccess(memoryKey)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failureMemory.recordFailure(memoryKey)
            errors += "$title: ${e.localizedDescriptionText()}"
        }
    }

    /** GETs [path] with the key; a 429 marks the service rate limited. Returns the body text. */
    private suspend fun call(path: String, key: String): String {
        // The key travels as the apikey query parameter, which mediaHttp.url appends to the path.
        val response = mediaHttp.get(mediaHttp.url("$baseUrl/$path", listOf("apikey" to key)), mapOf("Accept" to "application/json"))
        // The flag is set before requireSuccess throws, so the caller gets both the exception and
        // the rate-limited state.
        if (response.status == 429) _isRateLimited.value = true
        // A rejected key gets its own message instead of the generic one from requireSuccess.
        if (response.status == 401 || response.status == 403) throw MediaHttpException(response.status, "MDBList did not accept the API key.")
        return response.requireSuccess("MDBList").text
    }

    /**
     * Each connection id gets its own secure-store entry, for example "apiKey.abc".
     */
    private fun keychainKey(id: String) = "apiKey.$id"

    companion object {
        /**
         * The run setting that overrides baseUrl; DEFAULT_BASE_URL applies when it is unset.
         */
        const val BASE_URL_SETTING = "ORGO_MDBLIST_URL"
        const val DEFAULT_BASE_URL = "https://api.mdblist.com"
        private const val MOVIE = "movie"
        private const val SERIES = "series"
        private const val SOURCE = "mdblist"
    }
}
