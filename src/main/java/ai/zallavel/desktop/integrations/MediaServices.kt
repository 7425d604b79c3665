package ai.zallavel.desktop.integrations

import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.ActiveMediaServerClient
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.EpisodeUnmonitor
import ai.zallavel.core.media.ListSyncArr
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.SyncAddFailureMemory
import ai.zallavel.core.media.TmdbSeriesMatcher
import ai.zallavel.core.media.UrlOpener
import ai.zallavel.core.media.jellyfin.JellyfinConnectionStore
import ai.zallavel.core.media.jellyfin.JellyfinIndexServerClient
import ai.zallavel.core.media.jellyfin.JellyfinKeychain
import ai.zallavel.core.media.jellyfin.JellyfinKnownIdsStore
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.JellyfinPlacementLedger
import ai.zallavel.core.media.jellyfin.JellyfinPlacementSync
import ai.zallavel.core.media.jellyfin.JellyfinQuickConnectServerClient
import ai.zallavel.core.media.jellyfin.JellyfinSignIn
import ai.zallavel.core.media.jellyfin.JellyfinSwitch
import ai.zallavel.core.media.jellyfin.JellyfinUserLinkServerClient
import ai.zallavel.core.media.jellyfin.JellyfinWatchNowLauncher
import ai.zallavel.core.media.jellyfin.MediaLibraryKeys
import ai.zallavel.core.media.jellyfin.MediaServerLifecycle
import ai.zallavel.core.media.jellyfin.PlexLibrarySnapshot
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.plex.PlexCatchUp
import ai.zallavel.core.media.plex.PlexClientIdentifier
import ai.zallavel.core.media.plex.PlexConfigClient
import ai.zallavel.core.media.plex.PlexDeepLink
import ai.zallavel.core.media.plex.PlexIdentityLinker
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexInviteService
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexSonarrSweep
import ai.zallavel.core.media.plex.PlexTokenSync
import ai.zallavel.core.media.plex.PlexTransport
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.media.plex.TmdbExternalIdLookup
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.server.ServerServices
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClient
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.storage.DesktopPlatform

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class MediaServices(
    http: OrgoHttp,
    auth: AuthRepository,
    server: ServerServices,
    clientInfo: ClientInfo,
    arr: ArrUiDeps,
    // Per-module key-value store and keychain factories.
    store: (module: String) -> KeyValueStore,
    secure: (service: String) -> SecureStore,
    // Cross-feature seams.
    pipeline: MediaPipelineSeams,
    // App-lived scope for background work.
    val scope: CoroutineScope,
) {
    /** The shared TMDB client. */
    val tmdb: TMDBClient
        get() = server.tmdb

    val settings: SettingsStore = arr.settings
    /**
     * A single household instance is shared by the Plex, Jellyfin and sync components built below.
     */
    val household: DelegatingMediaHousehold = DelegatingMediaHousehold(clientInfo)

    /** Daily-highlight refresh entry, invoked from the Plex refresh hook; replaceable by the app. */
    @Volatile
    var startDailyHighlight: () -> Unit = {}

    /**
     * A single "media" store is shared by the Plex, Jellyfin, active-server and failure-memory
     * components. Their state lives side by side in it.
     */
    private val defaults: KeyValueStore = store(MEDIA_DEFAULTS)
    /**
     * This is a suspend lambda, so the token is fetched on each request rather than captured once
     * at construction.
     */
    private val bearer = suspend { auth.currentToken() }
    /**
     * This is kept as a property because constructor parameters are visible only in initializers.
     * The `tmdb` getter and the anonymous objects below read it later, at call time.
     */
    private val server: ServerServices = server
    private val serverTransport = ServerTransport(http, auth)

    val mediaHttp: MediaHttp = MediaHttp(http.httpClient)
    val opener: UrlOpener = SystemUrlOpener

    private val arr: ArrUiDeps = arr
    private val pipeline: MediaPipelineSeams = pipeline

    /**
     * Guarded by `synchronized(this)` in `startMediaServerLifecycle`. It is set once and never
     * cleared here.
     */
    private var lifecycle: MediaServerLifecycle? = null

    /** Active media server (Plex/Jellyfin) registry. */
    val activeServer: ActiveMediaServerStore = ActiveMediaServerStore(defaults)
    /**
     * The bearer is resolved per request through the lambda, so a refreshed token is picked up
     * without rebuilding the client.
     */
    val activeServerClient: ActiveMediaServerClient = ActiveMediaServerClient(http) { bearer() }
    val plexTransport: PlexTransport = PlexTransport(mediaHttp, activeServer)
    val plexClientIdentifier: PlexClientIdentifier = PlexClientIdentifier(defaults)

    /** Plex token sync. */
    val plexTokenSync: PlexTokenSync = PlexTokenSync(
        secure = secure("ZallaVelPlexSync"),
        defaults = defaults,
        configClient = PlexConfigClient(serverTransport),
        household = household,
        activeServer = activeServer,
    )

    /**
     * `startRefresh` reads `startDailyHighlight` at call time, so a replacement assigned after
     * construction still takes effect. Initializers run top to bottom, so `plexTokenSync` and
     * `plexClientIdentifier` must stay declared above this.
     */
    val plex: PlexService = PlexService(
        transport = plexTransport,
        secure = secure(PLEX_KEYCHAIN),
        defaults = defaults,
        settings = settings,
        activeServer = activeServer,
        tokenSync = plexTokenSync,
        configClient = PlexConfigClient(serverTransport),
        identityLinker = PlexIdentityLinker(serverTransport),
        clientIdentifierProvider = plexClientIdentifier,
        household = household,
        scope = scope,
        startRefresh = { startDailyHighlight() },
        platform = PLEX_PLATFORM,
    )

    /** Plex invite service. */
    val plexInvites: PlexInviteService = PlexInviteService(
        service = plex,
        transport = plexTransport,
        clientIdentifierProvider = plexClientIdentifier,
        platform = PLEX_PLATFORM,
    )

    /** Plex deep links. */
    val plexDeepLink: PlexDeepLink = PlexDeepLink(
        transport = plexTransport,
        tokenSync = plexTokenSync,
        household = household,
        clientIdentifierProvider = plexClientIdentifier,
        openUrl = opener,
        plexAppProbe = WindowsPlexAppProbe,
    )

    /** Resolves an external id to a TMDB id so watched-state is keyed by the TMDB id. */
    val tmdbExternalIds: TmdbExternalIdLookup = object : TmdbExternalIdLookup {
        // This returns null when the lookup yields no TMDB id. Callers then have no TMDB key to
        // store watched-state under.
        override suspend fun firstTmdbId(externalId: String?, source: String?): Int? =
            tmdb.findByExternalId(externalId, source).firstTmdbId
    }

    /** Plex watched-state bridge. */
    val plexWatchHistory: PlexWatchHistoryService = PlexWatchHistoryService(
        library = plex,
        defaults = defaults,
        activeServer = activeServer,
        household = household,
        watchedCache = server.watchedStatus,
        watchProgressCache = server.watchProgress,
        scope = scope,
        tmdbExternalIds = tmdbExternalIds,
    )

    /** Plex catch-up, journaled in the app data directory. */
    val plexCatchUp: PlexCatchUp = PlexCatchUp(
        scope = scope,
        activeServer = activeServer,
        household = household,
        library = plex,
        watchedSnapshot = plexTransport,
        watchHistory = plexWatchHistory,
        journalDirectory = File(DesktopPlatform.dataDirectory, PLEX_CATCH_UP_DIR),
    )

    /** Plex index fingerprints. */
    val plexFingerprints: PlexIndexFingerprint = PlexIndexFingerprint(defaults)

    /** Jellyfin connection credentials. */
    val jellyfinKeychain: JellyfinKeychain = JellyfinKeychain(secure("com.orgo.jellyfin"))
    val jellyfinConnections: JellyfinConnectionStore = JellyfinConnectionStore(defaults)
    /**
     * It shares the keychain and connection store instances with the library, switch and Watch-Now
     * components, so a sign-in is visible to all of them.
     */
    val jellyfinSignIn: JellyfinSignIn =
        JellyfinSignIn(mediaHttp = mediaHttp, keychain = jellyfinKeychain, connections = jellyfinConnections)

    /** File-backed known-id store, so links survive restarts. */
    val jellyfinKnownIds: JellyfinKnownIdsStore =
        JellyfinKnownIdsStore(directory = File(DesktopPlatform.dataDirectory, JELLYFIN_KNOWN_IDS_DIR))

    /** Jellyfin placement sync over the shared watch-progress cache. */
    val jellyfinPlacements: JellyfinPlacementSync = JellyfinPlacementSync(server.watchProgress)

    /** Jellyfin index server client. */
    private val indexServer: JellyfinIndexServerClient = JellyfinIndexServerClient(http) { bearer() }

    /** Media-library cache keys. */
    val libraryKeys: MediaLibraryKeys =
        MediaLibraryKeys(activeServer, plexTokenSync, indexServer, pipeline.libraryCache)

    /** Jellyfin Watch-Now launcher. */
    val jellyfinWatchNow: JellyfinWatchNowLauncher = JellyfinWatchNowLauncher(
        activeServer = activeServer,
        libraryKeys = libraryKeys,
        connections = jellyfinConnections,
        keychain = jellyfinKeychain,
        mediaHttp = mediaHttp,
        opener = opener,
    )

    /** Jellyfin QuickConnect server client. */
    val jellyfinQuickConnectServer: JellyfinQuickConnectServerClient =
        JellyfinQuickConnectServerClient(http) { bearer() }

    /** Jellyfin library service. */
    val jellyfinLibrary: JellyfinLibraryService = JellyfinLibraryService(
        scope = scope,
        activeServer = activeServer,
        connections = jellyfinConnections,
        keychain = jellyfinKeychain,
        mediaHttp = mediaHttp,
        defaults = defaults,
        household = household,
        libraryKeys = libraryKeys,
        knownIds = jellyfinKnownIds,
        sonarrSeries = SonarrSeriesSource(arr),
        indexServer = indexServer,
        plexFingerprint = plexFingerprints,
        libraryCache = pipeline.libraryCache,
        userLink = JellyfinUserLinkServerClient(http) { bearer() },
        quickConnect = jellyfinQuickConnectServer,
        watchedCache = server.watchedStatus,
        placementSync = jellyfinPlacements,
        seriesUserData = plexWatchHistory,
        profiles = server.householdProfiles,
    )

    /** Jellyfin switch. */
    val jellyfinSwitch: JellyfinSwitch = JellyfinSwitch(
        mediaHttp = mediaHttp,
        keychain = jellyfinKeychain,
        activeServer = activeServer,
        activeServerClient = activeServerClient,
        connections = jellyfinConnections,
        knownIds = jellyfinKnownIds,
        placements = JellyfinPlacementLedger(defaults),
        household = household,
        plexLink = plex,
        plexCatchUp = plexCatchUp,
        placementSync = jellyfinPlacements,
        plexSnapshot = suspend { PlexLibrarySnapshot.readLive(plex, plexTransport) },
        jellyfinTmdbIds = suspend { jellyfinLibrary.sonarrKnownIds() },
    )

    /**
     * Persisted in the shared media store and handed to `MDBListService`, so remembered add
     * failures outlive a restart.
     */
    private val failureMemory = SyncAddFailureMemory(defaults)
    /**
     * The same sweep instance is used by `episodeUnmonitor` below for its Sonarr calls.
     */
    val plexSonarrSweep: PlexSonarrSweep = SonarrSweep(arr)

    /** Unmonitors Sonarr episodes already in the library. */
    val episodeUnmonitor: EpisodeUnmonitor = object : EpisodeUnmonitor {
        override suspend fun unmonitorEpisodesAlreadyInLibrary(
            title: String?, year: Int?, tmdbId: Int, sonarrId: Int,
        ) {
            // Without a real Sonarr connection this returns without doing anything, and no error
            // reaches the caller.
            val cxn = arr.connections.realSonarr ?: return
            plex.unmonitorEpisodesAlreadyInLibrary(
                title = title,
                year = year,
                tmdbId = tmdbId,
                sonarrId = sonarrId,
                sonarr = plexSonarrSweep,
                unmonitorAfterPlex = cxn.unmonitorAfterPlex,
                upgradeExistingFiles = cxn.upgradeExistingFiles,
                jellyfinLibrary = jellyfinLibrary,
            )
        }
    }

    /** Arr list sync executor. */
    val listSyncArr: ListSyncArr = ArrListSync(arr, server)

    /** Best-effort TMDB series match; a search failure yields null. */
    val tmdbSeriesMatcher: TmdbSeriesMatcher = object : TmdbSeriesMatcher {
        override suspend fun bestSeriesMatchId(title: String?, year: Int?): Int? =
            runCatching {
                // A null year is passed to the search as null rather than as a string. Any
                // exception from the search or from `bestMatch` becomes null through
                // `runCatching`.
                TMDBSearchResult.bestMatch(tmdb.searchSeries(title, year?.toString()), title, year)?.id
            }.getOrNull()
    }

    /** MDBList service. */
    val mdblist: MDBListService = MDBListService(
        mediaHttp = mediaHttp,
        secure = secure("com.orgo.mdblist"),
        settings = settings,
        dismissals = pipeline.dismissals,
        failureMemory = failureMemory,
        episodeUnmonitor = episodeUnmonitor,
        scope = scope,
    )

    // Fired when the app becomes active.
    val appBecameActive: MutableSharedFlow<Unit> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Starts the app-lived media-server lifecycle once; later calls return null.
     */
    fun startMediaServerLifecycle(hasCompletedOnboarding: () -> Boolean): Job? {
        // Only the first caller builds the lifecycle. The `return null` inside the inline
        // `synchronized` block returns from the whole function, so the launch below never runs for
        // later callers. The lock covers construction only; the coroutine is launched outside it.
        val launched = synchronized(this) {
            // A non-null lifecycle means it has already been started; the field is only written
            // inside this lock.
            if (lifecycle != null) return null
            MediaServerLifecycle(
                scope = scope,
                activeServer = activeServer,
                hooks = MediaServerLifecycle.Hooks.live(
                    activeServer = activeServer,
                    watchlist = pipeline.watchlist,
                    plexWatchHistory = plexWatchHistory,
                    plex = plex,
                    plexCatchUp = plexCatchUp,
                    jellyfinLibrary = jellyfinLibrary,
                    hasCompletedOnboarding = hasCompletedOnboarding,
                ),
                libraryCache = pipeline.libraryCache,
                activeServerClient = activeServerClient,
                appBecameActive = appBecameActive,
            ).also { lifecycle = it }
        }
        // Active-server refresh runs before begin().
        return scope.launch {
            // This refresh must finish before `begin()`, so the lifecycle hooks start against the
            // current active server rather than the stored one. Moving it after `begin()` would
            // let the first pass use a stale Plex/Jellyfin choice.
            ActiveMediaServerSync.refresh(activeServerClient, activeServer, reason = "launch")
            launched.begin()
            // Periodic refresh is started only after the initial `begin()` pass has returned, so
            // the two never overlap at launch.
            launched.beginPeriodicRefresh()
        }
    }

    /**
     * The directory and keychain names below are the lookup keys for data already on disk or in
     * the keychain. Renaming one points at a new, empty location.
     */
    companion object {
        /**
         * This is passed as `platform` to both `PlexService` and `PlexInviteService`, so the two
         * report the same value.
         */
        const val PLEX_PLATFORM = "Windows"
        private const val PLEX_KEYCHAIN = "com.orgo.plex"
        private const val MEDIA_DEFAULTS = "media"
        private const val PLEX_CATCH_UP_DIR = "PlexCatchUp"
        private const val JELLYFIN_KNOWN_IDS_DIR = "JellyfinKnownIds"
    }
}
