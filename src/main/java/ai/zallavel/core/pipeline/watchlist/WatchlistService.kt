package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.jellyfin.MediaLibraryKeys
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.plex.PlexRemovalTracker
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexTokenSync
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.pipeline.CloudKitHealthMonitor
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.PipelineWatchlistSettings
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistNotificationHelper
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.tmdbKey
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.server.WatchedStatusServerClient
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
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

/**
 * The household's watchlist: the items (kept by [watchlistSettingsProvider], which syncs each
 * change to the server), adding titles and requesting them from Radarr or Sonarr, the household's
 * items read back from the server, and the status changes the rename and polling pipelines make.
 *
 * Every collaborator comes through a provider, read when used, so building the service builds none
 * of them. Only the household owner's app talks to Radarr and Sonarr; other members' requests wait
 * in [WatchlistStatus.watchlist] until the owner's app picks them up.
 */
@Suppress("LongParameterList", "unused")
class WatchlistService(
    internal val settings: SettingsStore,
    internal val scope: CoroutineScope,
    private val store: KeyValueStore,
    private val dataDirectory: File,
    private val watchlistSettingsProvider: () -> PipelineWatchlistSettings,
    private val watchlistCloudKitProvider: () -> WatchlistCloudKitManager,
    private val engineProvider: () -> PipelineStatusEngine,
    private val radarrProvider: () -> RadarrService,
    private val sonarrProvider: () -> SonarrService,
    private val mdblistProvider: () -> MDBListService,
    private val activeServerProvider: () -> ActiveMediaServerStore,
    private val cloudKitHealthProvider: () -> CloudKitHealthMonitor,
    private val deviceStateProvider: () -> DeviceStateCloudKitManager,
    private val householdProvider: () -> PipelineHousehold,
    private val networkMonitorProvider: () -> NetworkMonitor,
    private val emitterProvider: () -> PipelineEventServerClient,
    private val plexRemovalProvider: () -> PlexRemovalTracker,
    private val plexProvider: () -> PlexService,
    private val plexWatchHistoryProvider: () -> PlexWatchHistoryService,
    private val searchingProvider: () -> SearchingStateManager,
    private val pollingProvider: () -> StatusPollingService,
    private val watchStatusProvider: () -> WatchedStatusServerClient,
    private val watchStateProvider: () -> WatchlistServerClient,
    private val plexTokenSyncProvider: () -> PlexTokenSync,
    private val libraryKeysProvider: () -> MediaLibraryKeys,
) {
    internal val watchlistSettings get() = watchlistSettingsProvider()
    internal val cloudKit get() = watchlistCloudKitProvider()
    internal val engine get() = engineProvider()
    internal val radarr get() = radarrProvider()
    internal val sonarr get() = sonarrProvider()
    internal val household get() = householdProvider()
    internal val searching get() = searchingProvider()
    internal val plex get() = plexProvider()
    internal val activeServer get() = activeServerProvider()
    internal val network get() = networkMonitorProvider()
    internal val cloudKitHealth get() = cloudKitHealthProvider()

    /** Set by [configure]; used to tell anime series apart when requesting them. */
    @Volatile internal var tmdb: TMDBClientProtocol? = null

    /** Tells the user about requests other members made; attached by the graph after construction. */
    var watchlistNotifications: WatchlistNotificationHelper? = null

    val items: List<WatchlistItem> get() = watchlistSettings.watchlistItems
    val itemsFlow: StateFlow<List<WatchlistItem>> get() = watchlistSettings.watchlistItemsFlow

    private val _isSyncing = MutableStateFlow(false)
    val isSyncingFlow: StateFlow<Boolean> = _isSyncing.asStateFlow()
    val isSyncing: Boolean get() = _isSyncing.value

    private val _loadFailure = MutableStateFlow<Throwable?>(null)
    /** Why the last read from the server failed; null after a good one. */
    val loadFailureFlow: StateFlow<Throwable?> = _loadFailure.asStateFlow()

    private val radarrOnline = MutableStateFlow(true)
    private val sonarrOnline = MutableStateFlow(true)
    /** False after Radarr could not be reached; true again once a call goes through. */
    val radarrOnlineFlow: StateFlow<Boolean> = radarrOnline.asStateFlow()
    val sonarrOnlineFlow: StateFlow<Boolean> = sonarrOnline.asStateFlow()

    private val _actionFailure = MutableStateFlow<String?>(null)
    val actionFailureFlow: Flow<String?> = _actionFailure.asStateFlow()
    /** The last failed user action's message, shown in a banner until cleared ([setActionFailure] null). */
    val actionFailure: String? get() = _actionFailure.value

    private val _removalFailure = MutableStateFlow<String?>(null)
    val removalFailureFlow: Flow<String?> = _removalFailure.asStateFlow()
    /** The last failed removal's message, shown in a banner until cleared (null). */
    var removalFailure: String?
        get() = _removalFailure.value
        set(value) { _removalFailure.value = value }

    fun setActionFailure(message: String?) {
        _actionFailure.value = message
    }

    private val writeLock = Any()
    internal val requestLock = Mutex()
    internal var plexCheckJob: Job? = null

    /** The household's other copies of a title (other members' requests for it). */
    fun householdCopies(tmdbId: Int, mediaType: MediaType): List<WatchlistItem> {
        val me = household.userId
        return items.filter {
            it.tmdbId == tmdbId && tmdbKey(it.mediaType, it.tmdbId) == tmdbKey(mediaType, tmdbId) &&
                !it.addedByUserId.isNullOrEmpty() && it.addedByUserId != me
        }
    }

    /** Removes [item] from the watchlist (and, through the settings' sync, from the server). */
    suspend fun delete(item: WatchlistItem) {
        removeFromWatchlist(item, alsoRemoveOnServer = true)
    }

    /** Reads the watchlist from the server again after a failed read. */
    suspend fun retry() {
        loadItems()
    }

    // ---- Writes ----

    /** Replaces the items; with [fromServer] the change is not sent back to the server. */
    internal fun writeItems(fromServer: Boolean = false, change: (List<WatchlistItem>) -> List<WatchlistItem>) {
        synchronized(writeLock) {
            val target = watchlistSettings
            val next = change(target.watchlistItems)
            if (!fromServer) {
                target.watchlistItems = next
                return
            }
            target.suppressCloudKitSync = true
            try {
                target.watchlistItems = next
            } finally {
                target.suppressCloudKitSync = false
            }
        }
    }

    /** Applies [change] to a copy of the item with [item]'s id and stores it; the stored copy, or null when gone. */
    internal fun updateItem(item: WatchlistItem, change: WatchlistItem.() -> Unit): WatchlistItem? {
        var updated: WatchlistItem? = null
        writeItems { current ->
            current.map { existing ->
                if (existing.id != item.id) existing else existing.copy().apply(change).also { updated = it }
            }
        }
        return updated
    }

    internal fun noteArrReachable(isMovie: Boolean, reachable: Boolean) {
        (if (isMovie) radarrOnline else sonarrOnline).value = reachable
    }

    // ---- Requests to Radarr and Sonarr ----

    /**
     * Sends each item still in [WatchlistStatus.watchlist] to Radarr (movies) or Sonarr (series).
     * An item whose server is not connected stays where it is; a refused one becomes failed.
     */
    internal suspend fun request(items: List<WatchlistItem>) = requestLock.withLock {
        if (watchlistSettings.isHubWorkPausedForDemo() || !household.isHouseholdOwner()) return@withLock
        for (candidate in items) {
            val item = this.items.firstOrNull { it.id == candidate.id } ?: continue
            if (item.status != WatchlistStatus.watchlist) continue
            val isMovie = item.mediaType == MediaType.movie
            try {
                val arrId = if (isMovie) requestMovie(item) else requestSeries(item)
                if (arrId == null) continue
                noteArrReachable(isMovie, true)
                val updated = updateItem(item) {
                    if (isMovie) radarrId = arrId else sonarrId = arrId
                    status = WatchlistStatus.requested
                    errorMessage = null
                    dateStatusChanged = Instant.now()
                } ?: continue
                engine.emitEvent(updated, EventType.statusChanged, item.status, WatchlistStatus.requested, null,
                    Severity.info, null, null, null, null)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (e == IntegrationError.ServerNotReachable || e == IntegrationError.ConnectionFailed) {
                    noteArrReachable(isMovie, false)
                }
                val reason = e.message ?: "The request failed."
                AppLogger.warning("[Watchlist] Requesting ${item.title} failed: $reason")
                val updated = updateItem(item) {
                    status = WatchlistStatus.failed
                    errorMessage = reason
                    dateStatusChanged = Instant.now()
                } ?: continue
                engine.emitEvent(updated, EventType.error, item.status, WatchlistStatus.failed, reason,
                    Severity.error, null, null, null, null)
            }
        }
    }

    /** Radarr's id for the movie, added now or already there; null when Radarr isn't connected. */
    private suspend fun requestMovie(item: WatchlistItem): Int? {
        val connection = watchlistSettings.radarrConnection?.takeIf { it.isConnected } ?: return null
        return try {
            radarr.addMovie(item.tmdbId, connection).id
        } catch (e: IntegrationError.ItemAlreadyExists) {
            radarr.fetchMovieStatus(item.tmdbId, connection)?.id ?: throw e
        }
    }

    private suspend fun requestSeries(item: WatchlistItem): Int? {
        val connection = watchlistSettings.sonarrConnection?.takeIf { it.isConnected } ?: return null
        val isAnime = item.originalLanguage == "ja" && item.genres.any { it.equals("Animation", ignoreCase = true) }
        return sonarr.addSeries(item.tmdbId, item.tvdbId ?: 0, connection, isAnime, expectedTitle = item.title)
    }

    // ---- Plex checks ----

    /**
     * Looks in Plex for each movie that is on its way or placed but not yet seen there; a found
     * movie becomes watchable. Series episodes are checked by the rename pipeline as it places them.
     */
    internal suspend fun checkPlex() {
        if (!activeServer.current.isPlex || !plex.isRealIntegrationConnected()) return
        val waiting = items.filter {
            it.mediaType == MediaType.movie && !it.isDownloadedInPlex &&
                it.status in setOf(WatchlistStatus.downloaded, WatchlistStatus.processing, WatchlistStatus.organized)
        }
        for (item in waiting) {
            val lookup = try {
                plex.isMovieInPlex(item.title, item.year, item.tmdbId, "")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                return
            }
            if (lookup.unreachable) return
            if (!lookup.found) continue
            val old = item.status
            val updated = updateItem(item) {
                isDownloadedInPlex = true
                plexRatingKey = lookup.ratingKey
                if (status != WatchlistStatus.organized) {
                    status = WatchlistStatus.organized
                    dateStatusChanged = Instant.now()
                }
            } ?: continue
            engine.emitEvent(updated, EventType.availableInPlex, old, WatchlistStatus.organized, null,
                Severity.info, null, null, lookup.ratingKey, null)
        }
    }

    internal fun startPlexChecks() {
        synchronized(writeLock) {
            if (plexCheckJob?.isActive == true) return
            plexCheckJob = scope.launch {
                while (isActive) {
                    runCatching { checkPlex() }.onFailure {
                        if (it is CancellationException) throw it
                        AppLogger.warning("[Watchlist] Plex check failed: ${it.message}")
                    }
                    delay(PLEX_CHECK_INTERVAL.toMillis())
                }
            }
        }
    }

    internal fun stopPlexChecks() {
        synchronized(writeLock) {
            plexCheckJob?.cancel()
            plexCheckJob = null
        }
    }

    // ---- Reading the server ----

    /**
     * Reads the household's items from the server and takes them as the watchlist, keeping what
     * only this device knows of each (its *arr ids, announced episodes). An item of this user's
     * that the server does not have yet (its upload may still be on the way) stays.
     */
    internal suspend fun load() {
        _isSyncing.value = true
        try {
            val remote = cloudKit.fetchItems()
            cloudKitHealth.recordSuccess()
            _loadFailure.value = null
            val before = items
            val me = household.userId
            val recent = Instant.now().minus(UPLOAD_GRACE)
            writeItems(fromServer = true) { current ->
                val local = current.associateBy { it.id }
                val merged = remote.map { incoming -> local[incoming.id]?.let { incoming.keepingLocalFields(it) } ?: incoming }
                val remoteIds = remote.mapTo(HashSet()) { it.id }
                val pending = current.filter { it.id !in remoteIds && it.addedByUserId == me && it.dateAdded.isAfter(recent) }
                pending + merged
            }
            val knownIds = before.mapTo(HashSet()) { it.id }
            val arrived = items.filter { it.id !in knownIds && it.addedByUserId != me }
            if (before.isNotEmpty() && arrived.isNotEmpty() && settings.notifyOnHouseholdMemberItems) {
                watchlistNotifications?.notifyHouseholdRequests(arrived)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            cloudKitHealth.recordFailure(e)
            _loadFailure.value = e
            AppLogger.warning("[Watchlist] Loading the watchlist failed: ${e.message}")
        } finally {
            _isSyncing.value = false
        }
    }

    private fun WatchlistItem.keepingLocalFields(local: WatchlistItem): WatchlistItem = copy(
        tvdbId = local.tvdbId,
        radarrId = local.radarrId,
        sonarrId = local.sonarrId,
        episodeTitle = local.episodeTitle,
        tmdbEpisodeTag = local.tmdbEpisodeTag,
        plexRatingKey = local.plexRatingKey,
        searchNote = local.searchNote,
        isDownloadedInPlex = isDownloadedInPlex || local.isDownloadedInPlex,
        arrUnmonitored = local.arrUnmonitored,
        announcedPlexEpisodes = local.announcedPlexEpisodes,
        addedByDisplayName = local.addedByDisplayName,
        isUnreleased = local.isUnreleased,
        originalLanguage = local.originalLanguage,
    )

    internal companion object {
        val PLEX_CHECK_INTERVAL: Duration = Duration.ofMinutes(10)
        /** How long an item of this user's may be missing from the server's answer before it counts as gone. */
        val UPLOAD_GRACE: Duration = Duration.ofMinutes(5)
    }
}
