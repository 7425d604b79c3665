package ai.zallavel.desktop.pipeline

import ai.zallavel.core.arr.DownloadCompletionLedger
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.SyncDismissals
import ai.zallavel.core.media.jellyfin.PlexLibraryCacheInvalidator
import ai.zallavel.core.media.jellyfin.WatchlistPlexCheck
import ai.zallavel.core.media.plex.PlexEpisodeIndexCache
import ai.zallavel.core.media.plex.PlexRemovalTracker
import ai.zallavel.core.pipeline.CloudKitHealthMonitor
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.PipelineAnalytics
import ai.zallavel.core.pipeline.PipelineCuratedListStore
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.PipelineSubtitleRetryQueue
import ai.zallavel.core.pipeline.PlacedFileLedger
import ai.zallavel.core.pipeline.RecentlyViewedService
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.WatchProgressCache
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistNotificationHelper
import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.startPlexCheckTimer
import ai.zallavel.core.pipeline.watchlist.stopPlexCheckTimer
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBContentCache
import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.FileKeyValueStore

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Construction seam for the watchlist, download-status, and polling pipeline.
 * One instance per process; dependencies are wired manually and resolved lazily,
 * with provider lambdas breaking the cycles between the services.
 */
internal object PipelineGraph {

    /**
     * This is a getter, so each use re-reads DesktopPlatform.dataDirectory rather than keeping a
     * copy taken at startup.
     */
    private val dataDirectory: File get() = DesktopPlatform.dataDirectory

    /** On-disk key/value store for the pipeline's durable shared state. */
    val defaults: KeyValueStore by lazy {
        // The file lives at <dataDirectory>/pipeline.json and is shared by every collaborator
        // below that takes defaults.
        FileKeyValueStore(File(dataDirectory, "pipeline.json"))
    }

    /**
     * The serialized dispatcher that confines all pipeline state. Every [scope]
     * coroutine runs here; this one val is shared rather than re-derived.
     */
    val dispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Long-lived scope for the pipeline coroutines. SupervisorJob so one child's
     * failure doesn't cancel the whole pipeline; dispatched on the serialized
     * [dispatcher].
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + dispatcher) }

    /**
     * These are getters, not stored values. Every use resolves the current DesktopGraph member.
     */
    private val settings get() = DesktopGraph.settingsStore
    private val media get() = DesktopGraph.media
    private val server get() = DesktopGraph.server

    /** Emitter identity for the pipeline. */
    val household: DesktopPipelineHousehold by lazy {
        // The lambda defers the read of deviceState, whose initializer reads household directly. A
        // direct reference here would make each lazy re-enter the other during first construction.
        DesktopPipelineHousehold(DesktopGraph.clientInfo, defaults, { deviceState }, scope)
    }

    // ---- Collaborator singletons ----

    val deviceState: DeviceStateCloudKitManager by lazy {
        DeviceStateCloudKitManager(
            deviceState = server.deviceState,
            defaults = defaults,
            household = household,
            scope = scope,
        )
    }

    val watchlistCloudKit by lazy {
        WatchlistCloudKitManager(
            local = server.watchlist,
            household = household,
            defaults = defaults,
            scope = scope,
        )
    }

    val watchlistSettings by lazy {
        DesktopWatchlistSettings(
            settings = settings,
            connections = DesktopGraph.arrUi.connections,
            dataDirectory = dataDirectory,
            defaults = defaults,
            scope = scope,
            deviceState = { deviceState },
            cloudKit = { watchlistCloudKit },
        )
    }

    val cloudKitHealth by lazy { CloudKitHealthMonitor() }

    val searching by lazy { SearchingStateManager(defaults, scope) }

    val plexRemovalTracker by lazy { PlexRemovalTracker(defaults) }

    val placedFileLedger by lazy { PlacedFileLedger(defaults) }

    /** Durable ledger of completed downloads, persisted across restarts. */
    val downloadCompletionLedger by lazy {
        // This ledger has its own file, separate from pipeline.json. Its contents are not mixed
        // into defaults.
        DownloadCompletionLedger(File(dataDirectory, "downloadCompletionLedger.json"))
    }

    val recentlyViewed by lazy { RecentlyViewedService(defaults) }

    val tmdbContentCache by lazy { TMDBContentCache(defaults) }

    /**
     * Shared, on-disk-backed TMDB image cache. Reuses `DesktopGraph.http` for
     * downloads — no new client.
     */
    val tmdbImageCache by lazy {
        // Images go under <dataDirectory>/TMDBImageCache. IMAGE_CACHE_DIR is a const, so it is
        // inlined and declaring it last is harmless.
        TMDBImageCache(cacheRoot = File(dataDirectory, IMAGE_CACHE_DIR), httpClient = DesktopGraph.http.httpClient)
    }

    val plexEpisodeIndexCache by lazy { PlexEpisodeIndexCache(defaults) }

    val watchProgress by lazy {
        WatchProgressCache(
            defaults,
            serverServices = { server.watchProgress },
            plexWatchedKeys = { media.plexWatchHistory.watchedKeys.value },
        )
    }

    // ---- Engine ----

    val engine by lazy {
        PipelineStatusEngine(
            defaults = defaults,
            emitter = server.pipelineEvents,
            notifications = DesktopGraph.notificationCenter,
            household = household,
            settings = settings,
            networkMonitor = DesktopGraph.services.network,
            activeServer = media.activeServer,
            cloudKitHealth = cloudKitHealth,
            watchlistCloudKit = { watchlistCloudKit },
            deviceStateManager = { deviceState },
            scope = scope,
        )
    }

    // ---- Watchlist ----

    val watchlist: WatchlistService by lazy {
        // Every dependency is passed as a provider, so building the watchlist forces none of them.
        // This matters for polling, whose initializer takes a provider back to watchlist. Passing
        // either value directly would make the two lazies re-enter each other on first access.
        WatchlistService(
            settings = settings,
            scope = scope,
            store = defaults,
            dataDirectory = dataDirectory,
            watchlistSettingsProvider = { watchlistSettings },
            watchlistCloudKitProvider = { watchlistCloudKit },
            engineProvider = { engine },
            radarrProvider = { DesktopGraph.radarr },
            sonarrProvider = { DesktopGraph.sonarr },
            mdblistProvider = { media.mdblist },
            activeServerProvider = { media.activeServer },
            cloudKitHealthProvider = { cloudKitHealth },
            deviceStateProvider = { deviceState },
            householdProvider = { household },
            networkMonitorProvider = { DesktopGraph.services.network },
            emitterProvider = { server.pipelineEvents },
            plexRemovalProvider = { plexRemovalTracker },
            plexProvider = { media.plex },
            plexWatchHistoryProvider = { media.plexWatchHistory },
            searchingProvider = { searching },
            pollingProvider = { polling },
            watchStatusProvider = { server.watchedStatus },
            watchStateProvider = { server.watchlist },
            plexTokenSyncProvider = { media.plexTokenSync },
            libraryKeysProvider = { media.libraryKeys },
        ).also {
            // The helper is attached after construction, so it is not part of the constructor's
            // dependencies. The lambda reads isDemoMode on each call, so a later settings change
            // is picked up without rebuilding.
            it.watchlistNotifications =
                WatchlistNotificationHelper(DesktopGraph.notifier, household) { settings.isDemoMode }
        }
    }

    // ---- Polling: the status + queue loop ----

    val polling: StatusPollingService by lazy {
        // radarr and sonarr are read once here, when polling is first built. Every other
        // dependency is a provider, resolved only when the service calls it.
        StatusPollingService(
            radarr = DesktopGraph.radarr,
            sonarr = DesktopGraph.sonarr,
            settings = settings,
            scope = scope,
            store = defaults,
            dataDirectory = dataDirectory,
            engineProvider = { engine },
            watchlistProvider = { watchlist },
            watchlistCloudKitProvider = { watchlistCloudKit },
            deviceStateProvider = { deviceState },
            plexProvider = { media.plex },
            plexRemovalTrackerProvider = { plexRemovalTracker },
            episodeRequestsProvider = { server.episodeRequests },
            watchStateProvider = { server.watchedStatus },
            renameHistoryProvider = { server.renameHistory },
            householdProvider = { household },
            activeServerProvider = { media.activeServer },
            libraryProvider = { media.jellyfinLibrary },
            notificationsProvider = { DesktopGraph.notificationCenter },
            mdblistProvider = { media.mdblist },
            subtitleRetryQueueProvider = { subtitleRetryQueue },
            placedFileLedgerProvider = { placedFileLedger },
            downloadCompletionLedgerProvider = { downloadCompletionLedger },
        )
    }

    /**
     * [PipelineCuratedListStore] backed by the desktop's on-device curated list
     * store, adapted through [CuratedListAdapter].
     */
    val curatedLists: PipelineCuratedListStore by lazy {
        CuratedListAdapter(DesktopGraph.lists.store)
    }

    /**
     * Emits sets of TMDB IDs whose pipeline data changed so the UI can refresh.
     * Buffered so a burst isn't dropped before a collector subscribes.
     */
    val pipelineDataDidChange = MutableSharedFlow<Set<Int>>(extraBufferCapacity = 4)

    /**
     * Wires the pipeline's subtitle-retry hook to [HubGraph.subtitleRetry], so the
     * [StatusPollingService] loop can sweep due retries.
     */
    val subtitleRetryQueue = object : PipelineSubtitleRetryQueue {
        override suspend fun run(settings: SettingsStore) {
            // Each sweep forwards to HubGraph.subtitleRetry, resolved at call time.
            HubGraph.subtitleRetry.run()
        }
    }

    /** Analytics sink shared with the desktop graph. */
    val analytics: PipelineAnalytics get() = DesktopGraph.analytics

    /**
     * Adapter satisfying the [SyncDismissals] dismissal + source-attribution
     * contract the watchlist service consumes. Forwards to [watchlistSettings]
     * and [deviceState].
     */
    val dismissals: SyncDismissals = object : SyncDismissals {
        override fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean =
            watchlistSettings.isSyncItemDismissed(tmdbId, mediaType)

        override fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean =
            watchlistSettings.isSyncItemDismissedByTvdb(tvdbId, mediaType)

        override fun recordSourceAttribution(tmdbId: Int, mediaType: String, source: String) {
            deviceState.recordSourceAttribution(tmdbId, mediaType, source)
        }
    }

    /**
     * Bridges the narrow Plex-check scheduling contract to the owning
     * [WatchlistService] timer.
     */
    val plexCheck: WatchlistPlexCheck = object : WatchlistPlexCheck {
        // Each call reads watchlist, so the first start or stop builds the whole WatchlistService
        // if nothing has done so yet.
        override fun startPlexCheckTimer() = watchlist.startPlexCheckTimer()
        override fun stopPlexCheckTimer() = watchlist.stopPlexCheckTimer()
    }

    /**
     * Drops the Plex movie / show caches via
     * [WatchlistCloudKitManager.invalidatePlexLibraryCache].
     */
    val libraryCache: PlexLibraryCacheInvalidator =
        PlexLibraryCacheInvalidator { watchlistCloudKit.invalidatePlexLibraryCache() }

    // Subdirectory of the data directory holding the TMDB image cache.
    private const val IMAGE_CACHE_DIR = "TMDBImageCache"
}
