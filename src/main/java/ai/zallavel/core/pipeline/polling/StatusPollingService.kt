/*
 * Runs a repeating status pass for the household owner: `start` launches a loop that calls
 * `pollNow`, which serialises passes behind a mutex and calls `pass`. Each pass fetches the Radarr
 * and Sonarr libraries, updates the protection state from them, and only then moves watchlist
 * items along from the download queues, because a server flagged as protected is skipped for that
 * pass. The outcome is published through state flows for the UI. Protected items and the episode
 * replacement sets persist between passes and change through the user actions further down.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.DownloadCompletionLedger
import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.RadarrMovie
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrSeries
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.plex.PlexRemovalTracker
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.PipelineSubtitleRetryQueue
import ai.zallavel.core.pipeline.PlacedFileLedger
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.EpisodeRequestServerClient
import ai.zallavel.core.server.RenameHistoryServerClient
import ai.zallavel.core.server.WatchedStatusServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A protected item that could not be put back on its server, and why. */
data class RestoreError(val item: WatchlistItem, val error: String)

/**
 * The status loop: every [POLL_INTERVAL_MS] it checks that Radarr and Sonarr answer, moves the
 * watchlist's requested titles along (queued → downloading → downloaded) from their libraries and
 * download queues, and sweeps the subtitle retries.
 *
 * Library sync protection: when a server answers with an empty library while the watchlist still
 * has titles there (a new PC, a reset server), those items are left alone and the user chooses to
 * keep them ([keepAllProtectedItems]), put them back on the servers ([restoreItems]) or remove them
 * ([removeStaleItems]).
 *
 * Only the household owner's app polls: the servers are the owner's.
 */
@Suppress("LongParameterList", "unused")
class StatusPollingService(
    private val radarr: RadarrService,
    private val sonarr: SonarrService,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val store: KeyValueStore,
    private val dataDirectory: File,
    private val engineProvider: () -> PipelineStatusEngine,
    private val watchlistProvider: () -> WatchlistService,
    private val watchlistCloudKitProvider: () -> WatchlistCloudKitManager,
    private val deviceStateProvider: () -> DeviceStateCloudKitManager,
    private val plexProvider: () -> PlexService,
    private val plexRemovalTrackerProvider: () -> PlexRemovalTracker,
    private val episodeRequestsProvider: () -> EpisodeRequestServerClient,
    private val watchStateProvider: () -> WatchedStatusServerClient,
    private val renameHistoryProvider: () -> RenameHistoryServerClient,
    private val householdProvider: () -> PipelineHousehold,
    private val activeServerProvider: () -> ActiveMediaServerStore,
    private val libraryProvider: () -> JellyfinLibraryService,
    private val notificationsProvider: () -> NotificationCenterService,
    private val mdblistProvider: () -> MDBListService,
    private val subtitleRetryQueueProvider: () -> PipelineSubtitleRetryQueue,
    private val placedFileLedgerProvider: () -> PlacedFileLedger,
    private val downloadCompletionLedgerProvider: () -> DownloadCompletionLedger,
) {
    /** Set by [configure]. */
    @Volatile internal var tmdb: TMDBClientProtocol? = null

    // Reachability starts true, so nothing reads as unreachable before the first pass has tried a
    // server.
    private val _radarrReachable = MutableStateFlow(true)
    private val _sonarrReachable = MutableStateFlow(true)
    private val _startupChecksCompleted = MutableStateFlow(false)
    private val _isPolling = MutableStateFlow(false)
    private val _lastPoll = MutableStateFlow<Instant?>(null)
    private val _protectedItemCount = MutableStateFlow(0)
    private val _radarrProtectionActive = MutableStateFlow(false)
    private val _sonarrProtectionActive = MutableStateFlow(false)
    private val _protectionActive = MutableStateFlow(false)
    private val _isRestoring = MutableStateFlow(false)
    private val _restoreProgress = MutableStateFlow(0.0)
    private val _restoreErrors = MutableStateFlow<List<RestoreError>>(emptyList())

    /** False while the connected Radarr does not answer. */
    val radarrReachableFlow: StateFlow<Boolean> = _radarrReachable.asStateFlow()
    // Plain value mirrors of the flows, for callers that do not collect.
    val radarrReachable: Boolean get() = _radarrReachable.value
    val sonarrReachableFlow: StateFlow<Boolean> = _sonarrReachable.asStateFlow()
    val sonarrReachable: Boolean get() = _sonarrReachable.value

    /** True once the first pass has tried each connected server. */
    val startupReachabilityChecksCompletedFlow: StateFlow<Boolean> = _startupChecksCompleted.asStateFlow()
    val startupReachabilityChecksCompleted: Boolean get() = _startupChecksCompleted.value

    /** True while the loop runs. */
    val isPollingFlow: StateFlow<Boolean> = _isPolling.asStateFlow()
    val lastPollFlow: StateFlow<Instant?> = _lastPoll.asStateFlow()

    // The per-server protection flags gate the status updates in `pass`; `_protectionActive` also
    // takes the user's dismissal into account.
    val protectedItemCountFlow: StateFlow<Int> = _protectedItemCount.asStateFlow()
    val radarrProtectionActiveFlow: StateFlow<Boolean> = _radarrProtectionActive.asStateFlow()
    val sonarrProtectionActiveFlow: StateFlow<Boolean> = _sonarrProtectionActive.asStateFlow()
    /** True while items are protected and the user has not dismissed the notice. */
    val librarySyncProtectionActiveFlow: StateFlow<Boolean> = _protectionActive.asStateFlow()

    val isRestoringToServersFlow: StateFlow<Boolean> = _isRestoring.asStateFlow()
    /** 0 to 1 while [restoreItems] runs. */
    val restoreProgressFlow: StateFlow<Double> = _restoreProgress.asStateFlow()
    val restoreErrorsFlow: StateFlow<List<RestoreError>> = _restoreErrors.asStateFlow()

    // The dismissal is restored from the key-value store, where it is saved as the text "true" or
    // "false", so it survives restarts.
    private val _dismissed = MutableStateFlow(store.getString(DISMISSED_KEY, null) == "true")
    val librarySyncProtectionDismissedFlow: Flow<Boolean> = _dismissed.asStateFlow()

    /** The user dismissed the protection notice; it stays dismissed until the libraries fill again. */
    var librarySyncProtectionDismissed: Boolean
        get() = _dismissed.value
        set(value) {
            // The choice is committed before the flows change, and `_protectionActive` is
            // recomputed here because it depends on this flag.
            store.edit().putString(DISMISSED_KEY, value.toString()).commit()
            _dismissed.value = value
            _protectionActive.value = !value && (_radarrProtectionActive.value || _sonarrProtectionActive.value)
        }

    // Set only by `updateProtection` and cleared by `removeStaleItems`; restore and removal act on
    // a snapshot of it.
    @Volatile private var protectedItems: List<WatchlistItem> = emptyList()
    private val passLock = Mutex()
    // Guarded by `synchronized(this)` in `start` and `stop`.
    private var loop: Job? = null

    /** Episodes ("sonarrId:season:episode") with an upgrade on its way, and those whose Plex gate is held. */
    private val replacementRequests = mutableSetOf<String>()
    // Both collections are guarded by locking on `replacementRequests`, including every access to
    // `heldGates`.
    private val heldGates = mutableMapOf<String, Instant>()

    // Each access calls the provider again, so the service always uses whatever instance the
    // provider currently returns.
    private val watchlist get() = watchlistProvider()
    private val engine get() = engineProvider()

    /** Starts the loop (once; a running loop goes on). */
    fun start() {
        synchronized(this) {
            if (loop?.isActive == true) return
            _isPolling.value = true
            // The first pass runs at once, and the next one starts a full interval after the
            // previous pass ends. For example, a pass taking 5 s puts passes about 65 s apart.
            loop = scope.launch {
                while (isActive) {
                    pollNow()
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
    }

    internal fun stop() {
        synchronized(this) {
            // Cancelling reaches a running pass at its next suspension point; `pollNow` and
            // `reach` rethrow `CancellationException` so the cancellation is not logged as a
            // failure.
            loop?.cancel()
            loop = null
            _isPolling.value = false
        }
    }

    /** One pass now (a pass already running is waited for, not doubled). */
    suspend fun pollNow() {
        // Returns at once while another pass holds the lock, so a timer tick and the call at the
        // end of `restoreItems` do not run two passes together.
        if (passLock.isLocked) return
        passLock.withLock {
            try {
                pass()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLogger.warning("[Polling] Pass failed: ${e.message}")
            }
            // The time is recorded even when the pass threw, so it marks the last attempt rather
            // than the last success.
            _lastPoll.value = Instant.now()
        }
    }

    private suspend fun pass() {
        // Only the owner's app polls. `startupReachabilityChecksCompleted` therefore stays false
        // on other members' devices.
        if (!householdProvider().isHouseholdOwner()) return
        val config = watchlist.watchlistSettings
        val radarrConnection = config.realRadarrConnection?.takeIf { it.isConnected }
        val sonarrConnection = config.realSonarrConnection?.takeIf { it.isConnected }
        // Each value is null when the server is not connected or did not answer, and
        // `updateProtection` treats both cases the same.
        val movies = radarrConnection?.let { conn -> reach(_radarrReachable) { radarr.fetchAllMovies(conn) } }
        val series = sonarrConnection?.let { conn -> reach(_sonarrReachable) { sonarr.fetchAllSeries(conn) } }
        _startupChecksCompleted.value = true
        // Reachability has already been recorded; while demo work is paused, protection, status
        // updates and subtitle retries are all skipped.
        if (config.isHubWorkPausedForDemo()) return

        updateProtection(movies, series)
        // A server with protection active gets no status updates, so an empty library cannot move
        // its items. If the queue fetch fails, that server's updates are skipped for this pass.
        if (movies != null && radarrConnection != null && !_radarrProtectionActive.value) {
            val queue = runCatching { radarr.fetchQueue(radarrConnection) }.getOrNull()
            if (queue != null) updateMovies(movies, queue.mapNotNullTo(HashSet()) { it.movieId })
        }
        if (series != null && sonarrConnection != null && !_sonarrProtectionActive.value) {
            val queue = runCatching { sonarr.fetchQueue(sonarrConnection) }.getOrNull()
            if (queue != null) {
                updateSeries(series, queue.groupBy { it.seriesId }, sonarrConnection)
                // Only rows with a series id are kept; the episode id may still be null and then
                // matches no episode in `noteReplacements`.
                noteReplacements(queue.mapNotNull { row -> row.seriesId?.let { it to row.episodeId } }, sonarrConnection)
            }
        }
        // Subtitle retries run whatever state the servers are in. A failure there is logged and
        // does not end the pass.
        runCatching { subtitleRetryQueueProvider().run(settings) }
            .onFailure { if (it is CancellationException) throw it else AppLogger.warning("[Polling] Subtitle retries failed: ${it.message}") }
    }

    /** [call]'s answer, noting in [reachable] whether the server answered; null when it did not. */
    private suspend fun <T> reach(reachable: MutableStateFlow<Boolean>, call: suspend () -> T): T? =
        try {
            // Any answer marks the server reachable. Only an `IntegrationError` marks it
            // unreachable; other exceptions leave the flag as it was but still give null.
            call().also { reachable.value = true }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (e is IntegrationError) reachable.value = false
            AppLogger.info("[Polling] Server check failed: ${e.message}")
            null
        }

    // Each server gives one of three outcomes. With no answer (null), that server's previously
    // protected items carry over. With an empty list, every tracked item of that kind becomes
    // protected. With any content, protection ends. For example, Radarr answering [] while three
    // movies are requested protects those three and sets `_radarrProtectionActive`.
    private fun updateProtection(movies: List<RadarrMovie>?, series: List<SonarrSeries>?) {
        val tracked = watchlist.items.filter { it.status in TRACKED }
        val lostMovies = when {
            movies == null -> protectedItems.filter { it.mediaType == MediaType.movie }
            movies.isEmpty() -> tracked.filter { it.mediaType == MediaType.movie }
            else -> emptyList()
        }
        val lostSeries = when {
            series == null -> protectedItems.filter { it.mediaType != MediaType.movie }
            series.isEmpty() -> tracked.filter { it.mediaType != MediaType.movie }
            else -> emptyList()
        }
        protectedItems = lostMovies + lostSeries
        _radarrProtectionActive.value = lostMovies.isNotEmpty()
        _sonarrProtectionActive.value = lostSeries.isNotEmpty()
        _protectedItemCount.value = protectedItems.size
        // Once nothing is protected, the dismissal is cleared, so a later empty library shows the
        // notice again. The setter also persists the change.
        if (protectedItems.isEmpty() && librarySyncProtectionDismissed) librarySyncProtectionDismissed = false
        _protectionActive.value = protectedItems.isNotEmpty() && !librarySyncProtectionDismissed
    }

    private suspend fun updateMovies(movies: List<RadarrMovie>, queued: Set<Int>) {
        val byTmdb = movies.associateBy { it.tmdbId }
        // Only movies in `MOVING` are considered, so downloaded or organized items are never moved
        // back. Movies that Radarr does not hold are skipped.
        for (item in watchlist.items.filter { it.mediaType == MediaType.movie && it.status in MOVING }) {
            val movie = byTmdb[item.tmdbId] ?: continue
            // Being in the queue wins over having a file. A movie with a file that is queued
            // again, which is an upgrade, reads as downloading.
            val next = when {
                movie.id in queued -> WatchlistStatus.downloading
                movie.hasFile -> WatchlistStatus.downloaded
                else -> item.status
            }
            // `radarrId` is recorded even when the status stays the same.
            move(item, next) { radarrId = movie.id }
        }
    }

    private suspend fun updateSeries(
        series: List<SonarrSeries>,
        queue: Map<Int?, List<ai.zallavel.core.arr.SonarrQueueItem>>,
        connection: ai.zallavel.core.arr.SonarrConnection,
    ) {
        // Series without a TMDB id cannot be matched and are dropped. If two series share a TMDB
        // id, the later one wins.
        val byTmdb = series.filter { it.tmdbId != null }.associateBy { it.tmdbId }
        for (item in watchlist.items.filter { it.mediaType != MediaType.movie && it.status in MOVING }) {
            val show = byTmdb[item.tmdbId] ?: continue
            val rows = queue[show.id].orEmpty()
            // A series whose episodes finished between two polls (or were there already) is never
            // seen in the queue, so its files say it is downloaded.
            val finished = rows.isEmpty() && (item.status == WatchlistStatus.downloading ||
                runCatching { sonarr.fetchEpisodes(show.id, connection) }.getOrNull().orEmpty().any { it.hasFile })
            val next = when {
                rows.isNotEmpty() -> WatchlistStatus.downloading
                finished -> WatchlistStatus.downloaded
                else -> item.status
            }
            move(item, next) { sonarrId = show.id }
        }
    }

    /** Moves [item] to [next] (recording the step) and applies [also]; nothing when nothing changes. */
    private suspend fun move(item: WatchlistItem, next: WatchlistStatus, also: WatchlistItem.() -> Unit) {
        // The lambda is tried on a copy to see whether it changes any field. If neither the status
        // nor any field changes, nothing is written and no event is sent.
        val probe = item.copy().apply(also)
        if (next == item.status && probe == item) return
        val updated = watchlist.updateItem(item) {
            also()
            // The status time and the error are touched only on a real status change; a change
            // that only sets an id keeps both.
            if (status != next) {
                status = next
                dateStatusChanged = Instant.now()
                errorMessage = null
            }
        } ?: return
        if (next != item.status) {
            engine.emitEvent(updated, EventType.statusChanged, item.status, next, null, Severity.info, null, null, null, null)
        }
    }

    /** Notes the queued episodes that already have a file: their grabs are upgrades. */
    private suspend fun noteReplacements(rows: List<Pair<Int, Int?>>, connection: ai.zallavel.core.arr.SonarrConnection) {
        // Rows are grouped as series id to episode ids. A queued episode that already has a file
        // is an upgrade grab, and its "sonarrId:season:episode" key goes into `seen`.
        val seen = mutableSetOf<String>()
        for ((seriesId, episodeIds) in rows.groupBy({ it.first }, { it.second })) {
            // When the episode fetch fails, that series adds no keys, so its requests and held
            // gates are dropped for this pass.
            val episodes = runCatching { sonarr.fetchEpisodes(seriesId, connection) }.getOrNull() ?: continue
            episodes.filter { it.id in episodeIds && it.hasFile }
                .forEach { seen += key(seriesId, it.seasonNumber, it.episodeNumber) }
        }
        synchronized(replacementRequests) {
            // Requests survive only while they are still in the queue or held. New ones are added
            // unless their gate is already held. A held gate lasts until the episode leaves the
            // queue. For example, 12:1:3 is added when first seen, moved to `heldGates` by
            // `holdPlexGate`, and dropped on the first pass where it is no longer queued.
            replacementRequests.retainAll(seen + heldGates.keys)
            replacementRequests += seen - heldGates.keys
            heldGates.keys.retainAll(seen)
        }
    }

    // A null Sonarr id always gives false.
    internal fun isReplacementRequested(sonarrId: Int?, season: Int, episode: Int): Boolean =
        sonarrId != null && synchronized(replacementRequests) { key(sonarrId, season, episode) in replacementRequests }

    internal fun holdPlexGate(sonarrId: Int, season: Int, episode: Int) {
        synchronized(replacementRequests) {
            val key = key(sonarrId, season, episode)
            // Holding a gate moves the key out of the requests, so `noteReplacements` does not add
            // it back while it stays held.
            replacementRequests -= key
            heldGates[key] = Instant.now()
        }
    }

    /** Whether the Plex gate of an episode is held while its replacement is on its way. */
    fun isPlexGateHeld(sonarrId: Int, season: Int, episode: Int): Boolean =
        synchronized(replacementRequests) { key(sonarrId, season, episode) in heldGates }

    private fun key(sonarrId: Int, season: Int, episode: Int) = "$sonarrId:$season:$episode"

    // ---- Library sync protection ----

    internal fun keepProtected() {
        // Only hides the notice; the items stay protected and the per-server flags stay set, so
        // status updates for those servers remain paused.
        librarySyncProtectionDismissed = true
    }

    /** Adds each protected item back to Radarr or Sonarr, reporting progress and the failures. */
    suspend fun restoreItems() {
        // Works on a snapshot, so a pass that runs meanwhile and changes `protectedItems` does not
        // affect this loop.
        val items = protectedItems
        _restoreErrors.value = emptyList()
        _restoreProgress.value = 0.0
        _isRestoring.value = true
        val errors = mutableListOf<RestoreError>()
        try {
            val config = watchlist.watchlistSettings
            items.forEachIndexed { index, item ->
                try {
                    if (item.mediaType == MediaType.movie) {
                        val connection = config.realRadarrConnection ?: throw IntegrationError.MissingConfiguration
                        val id = try {
                            radarr.addMovie(item.tmdbId, connection).id
                        } catch (e: IntegrationError.ItemAlreadyExists) {
                            radarr.fetchMovieStatus(item.tmdbId, connection)?.id ?: throw e
                        }
                        watchlist.updateItem(item) { radarrId = id }
                    } else {
                        val connection = config.realSonarrConnection ?: throw IntegrationError.MissingConfiguration
                        // A missing TVDB id is passed as 0.
                        val id = sonarr.addSeries(item.tmdbId, item.tvdbId ?: 0, connection, false, expectedTitle = item.title)
                        watchlist.updateItem(item) { sonarrId = id }
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // One item's failure is recorded and the loop goes on with the next item.
                    errors += RestoreError(item, e.message ?: "The server refused it.")
                }
                // Progress is the share of items handled so far, failed ones included; for
                // example, 4 items give 0.25, 0.5, 0.75 and 1.0. An empty snapshot never runs this
                // line, so there is no division by zero.
                _restoreProgress.value = (index + 1).toDouble() / items.size
            }
        } finally {
            // The errors are published and the restoring flag cleared even if the restore was
            // cancelled.
            _restoreErrors.value = errors
            _isRestoring.value = false
        }
        // The follow-up pass re-reads the libraries, and once they hold items, `updateProtection`
        // clears protection. This pass is skipped if one is already running.
        pollNow()
    }

    /** Takes the protected items off the watchlist. */
    suspend fun removeStaleItems() {
        val items = protectedItems
        // Each removal also reaches the household's server list.
        for (item in items) watchlist.removeFromWatchlist(item, alsoRemoveOnServer = true)
        // The protection state is cleared at once rather than waiting for the next pass. The
        // dismissal flag is left as it is.
        protectedItems = emptyList()
        _protectedItemCount.value = 0
        _radarrProtectionActive.value = false
        _sonarrProtectionActive.value = false
        _protectionActive.value = false
    }

    internal fun recordAnimePreference(preference: String) {
        store.edit().putString(ANIME_PREFERENCE_KEY, preference).commit()
    }

    private companion object {
        const val POLL_INTERVAL_MS = 60_000L
        const val DISMISSED_KEY = "librarySyncProtectionDismissed"
        const val ANIME_PREFERENCE_KEY = "enforcedAnimePreference"
        /** Statuses of titles that should be on their server. */
        val TRACKED = setOf(
            WatchlistStatus.requested, WatchlistStatus.downloading, WatchlistStatus.downloaded,
            WatchlistStatus.processing, WatchlistStatus.organized,
        )
        /** Statuses the loop moves along. */
        val MOVING = setOf(WatchlistStatus.requested, WatchlistStatus.downloading, WatchlistStatus.failed)
    }
}
