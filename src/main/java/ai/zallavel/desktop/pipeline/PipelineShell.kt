@file:JvmName("PipelineShellKt")

package ai.zallavel.desktop.pipeline

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.markAnimePreferenceEnforced
import ai.zallavel.core.pipeline.polling.startPolling
import ai.zallavel.core.pipeline.polling.stopPolling
import ai.zallavel.core.pipeline.watchlist.clearDemoData
import ai.zallavel.core.pipeline.watchlist.configure
import ai.zallavel.core.pipeline.watchlist.injectDemoData
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.settings.DemoUseFacts
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.detail.MacSeasonRoute
import ai.zallavel.desktop.detail.pushSeasonPage
import ai.zallavel.desktop.detail.watchlistDetailPage
import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.hub.HubPipelineSeam
import ai.zallavel.desktop.lists.ListsSeams
import ai.zallavel.desktop.platform.DesktopAnalytics
import ai.zallavel.desktop.requests.activityFeedPage
import ai.zallavel.desktop.settings.SettingsSeams
import ai.zallavel.desktop.shell.MainWindowBanners
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellPreview

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Shell-level wiring of the pipeline into the desktop app, plus the
 * `ORGO_PIPELINE_PREVIEW` env-var hook that opens a pipeline surface directly.
 */
object PipelineShell {
    private var installed = false

    fun install(shell: ShellModel, seams: SettingsSeams, scope: CoroutineScope) {
        // The guard makes a second install call a no-op, so seams are not wrapped twice and flow
        // collectors are not launched twice.
        if (installed) return
        installed = true
        PipelineUi.shellModel = shell
        bridgeBanners(shell, scope)
        installListsSeams()
        installDemo(seams)
        installSettingsSeams(seams, scope)

        // Inject demo data only when demo mode is on.
        if (DesktopGraph.settingsStore.isDemoMode) {
            injectDemoData(PipelineUi.watchlistService)
            PipelineUi.plexService.injectDemoState()
        }
        // Wire the TMDB client into the watchlist and status polling.
        configure(PipelineGraph.watchlist, PipelineUi.tmdbClient)
        ai.zallavel.core.pipeline.polling.configure(PipelineGraph.polling, PipelineUi.tmdbClient)

        scope.launch { OnboardingWatcher(shell).run() }
        scope.launch { InitialStatusWaiter().run() }
        // The onboarding check is passed as a lambda, so the lifecycle reads the flag when it
        // needs it rather than at install time.
        val lifecycleLaunch = DesktopGraph.media.startMediaServerLifecycle { shell.hasCompletedOnboarding }

        // Startup is ready once the media-server lifecycle launch has finished; anime tagging
        // follows.
        scope.launch { StartupSequence(lifecycleLaunch).run() }

        scope.launch {
            checkForUnreachableServers(shell)
        }

        // Passed as a lambda so household ids are read on each use.
        DesktopGraph.auth.setHouseholdUserIds({ PipelineGraph.household.householdUserIds })

        installLaunchBanners(shell, scope)

        installPreload()
    }

    internal val initialStatus = MutableStateFlow(false)
    /**
     * This completes exactly once, after the media-server lifecycle launch finishes. Both the
     * post-startup continuation and the iOS banner check suspend on it.
     */
    internal val startupReady = CompletableDeferred<Unit>()

    /** Preloads TMDB's movie genres at bootstrap. */
    private fun installPreload() {
        val services = DesktopGraph.services
        services.onBootstrap { preloadGenres() }
    }

    /** Pending-requests banner wire-ups. */
    private fun installLaunchBanners(shell: ShellModel, scope: CoroutineScope) {
        val watchlist = PipelineUi.watchlistService
        val banners = shell.banners
        banners.processIOSRequests = {
            scope.launch { processWatchlistBannerItems(watchlist) }
        }
        // A staged preview keeps the request-processing handler but skips the startup banner
        // check.
        if (ShellPreview.isStaged) return
        scope.launch {
            // Onboarding is checked only after startup is ready, not at install time.
            startupReady.await()
            if (shell.hasCompletedOnboarding) checkForIOSWatchlistItems(banners)
        }
    }

    /**
     * Shows the banner for requests added by other household members — never
     * our own. The sync may not have populated yet; wait briefly for it to finish.
     */
    internal suspend fun checkForIOSWatchlistItems(banners: MainWindowBanners) {
        // No banner while hub work is paused for demo.
        if (PipelineGraph.watchlistSettings.isHubWorkPausedForDemo()) return
        val watchlist = PipelineUi.watchlistService
        // Give a sync that is still loading items a moment to finish.
        var waited = 0
        // Waits at most 20 × 500ms = 10s, and only while the list is empty and a sync is running.
        // It stops as soon as either condition clears.
        while (waited < IOS_LOAD_WAIT_STEPS && watchlist.items.isEmpty() && watchlist.isSyncing) {
            delay(IOS_LOAD_WAIT_STEP_MS)
            waited++
        }
        val household = PipelineGraph.household
        // Empty ids are dropped so that an unset client or user id is not treated as ours.
        val mine = setOf(household.clientId, household.userId).filter { it.isNotEmpty() }.toSet()
        val others = watchlist.items.filter {
            val by = it.addedByUserId.orEmpty()
            by.isNotEmpty() && by !in mine && it.status == WatchlistStatus.watchlist
        }
        if (others.isEmpty()) return
        banners.iosRequests = MainWindowBanners.IOSRequests(
            others.size,
            MainWindowBanners.requestNames(others.map { it.title }, IOS_NAMES_SHOWN),
        )
        // Requests from people who are neither us nor invited household members
        // suggest inviting them to the household.
        val members = household.target?.standing?.value?.household?.members ?: return
        // Only members with an invite id count as part of the roster.
        val rosterIds = members.filter { it.inviteId != null }.map { it.userId }.toSet()
        // These are adders who are neither us nor invited members.
        val phantom = others.mapNotNull { it.addedByUserId }.toSet() - mine - rosterIds
        if (phantom.isNotEmpty()) banners.suggestsHouseholdInvites = true
    }

    /**
     * When every connected Arr provider is still unreachable once the startup
     * reachability checks are done (or ~35s have passed), names them in a banner.
     */
    internal suspend fun checkForUnreachableServers(shell: ShellModel) {
        if (DesktopGraph.settingsStore.isDemoMode || !shell.hasCompletedOnboarding) return
        val cfg = PipelineGraph.watchlistSettings
        val configured = buildList {
            if (cfg.realRadarrConnection?.isConnected == true) add(RADARR)
            if (cfg.realSonarrConnection?.isConnected == true) add(SONARR)
        }
        if (configured.isEmpty()) return
        val polling = PipelineUi.statusPollingService
        var waited = 0
        // Waits at most 35 × 1s = 35s, and stops early once the startup checks report completion.
        while (waited < REACHABILITY_WAIT_STEPS &&
            !polling.startupReachabilityChecksCompletedFlow.value
        ) {
            delay(REACHABILITY_WAIT_STEP_MS)
            waited++
        }
        val dead = buildList {
            // Connections are re-read after the wait. One that disconnected meanwhile is not
            // counted as dead, so dead can be smaller than configured and no banner appears.
            if (cfg.realRadarrConnection?.let { it.isConnected && !polling.radarrReachable } == true) add(RADARR)
            if (cfg.realSonarrConnection?.let { it.isConnected && !polling.sonarrReachable } == true) add(SONARR)
        }
        // The banner appears only when every configured provider is down; one reachable provider
        // suppresses it. Example: both down gives "Radarr, Sonarr".
        if (dead.isNotEmpty() && dead.size == configured.size) {
            shell.banners.unreachableServerNames = dead.joinToString(", ")
        }
    }

    private const val PREVIEW_VARIABLE = "ORGO_PIPELINE_PREVIEW"
    private const val INITIAL_STATUS_POLL_MS = 250L
    /**
     * 35 steps × 1000ms gives a wait of up to 35s before anime tagging.
     */
    private const val ANIME_REACHABILITY_WAIT_STEPS = 35
    private const val ANIME_REACHABILITY_WAIT_STEP_MS = 1000L
    private const val ANIME_TAG_ATTEMPTS = 3
    private const val ANIME_TAG_RETRY_STEP_MS = 30000L
    /**
     * 20 steps × 500ms gives a wait of up to 10s for the sync to load items.
     */
    private const val IOS_LOAD_WAIT_STEPS = 20
    private const val IOS_LOAD_WAIT_STEP_MS = 500L
    private const val IOS_NAMES_SHOWN = 3
    private const val REACHABILITY_WAIT_STEPS = 35
    private const val REACHABILITY_WAIT_STEP_MS = 1000L
    private const val RADARR = "Radarr"
    private const val SONARR = "Sonarr"
    /**
     * 40 × 250ms = 10s.
     */
    private const val HOUSEHOLD_WAIT_STEPS = 40
    private const val HOUSEHOLD_WAIT_STEP_MS = 250L

    /** The post-startup continuation, run once startup is ready. */
    internal suspend fun onboardingCompleted() {
        startupReady.await()
        val watchlist = PipelineUi.watchlistService
        DesktopGraph.media.plexWatchHistory.startPolling()
        AppLogger.debug("[Pipeline] Requests ready (${watchlist.itemsFlow.value.size} items)")
        // Start or stop status polling as the Arr connections change.
        val polling = PipelineUi.statusPollingService
        val connections = DesktopGraph.arrUi.connections
        // Polling starts or stops as the Arr connections change.
        followArrConnections(
            connections.changes,
            { polling.startPolling() },
            { polling.stopPolling() },
        )
    }

    /**
     * Tags all anime series in Sonarr for the effective anime preference, once
     * Sonarr is reachable, retrying a few times with growing delays.
     */
    internal suspend fun enforceAnimeTagging() {
        val sonarr = PipelineGraph.watchlistSettings.realSonarrConnection?.takeIf { it.isConnected } ?: return
        val polling = PipelineUi.statusPollingService
        val sonarrService = PipelineUi.sonarrService
        val network = DesktopGraph.services.network
        var waited = 0
        // Waits at most 35 × 1s = 35s for the startup reachability checks, then tries anyway.
        while (waited < ANIME_REACHABILITY_WAIT_STEPS && !polling.startupReachabilityChecksCompleted) {
            delay(ANIME_REACHABILITY_WAIT_STEP_MS)
            waited++
        }
        for (attempt in 1..ANIME_TAG_ATTEMPTS) {
            // The retry delay grows linearly: 30s after attempt 1 and 60s after attempt 2. The
            // final attempt never waits.
            val retryDelay = attempt * ANIME_TAG_RETRY_STEP_MS
            if (!network.isConnected.value) {
                if (attempt == ANIME_TAG_ATTEMPTS) break
                AppLogger.info(
                    "Anime tagging: network unavailable (attempt $attempt/$ANIME_TAG_ATTEMPTS), retrying in " +
                        "${retryDelay / 1000}s...",
                )
                delay(retryDelay)
                continue
            }
            // Fetching the root folders doubles as a reachability probe.
            val reachable = try {
                sonarrService.fetchRootFolders(sonarr)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (reachable) {
                sonarrService.tagAllAnimeSeriesForPreference(sonarr, sonarr.effectiveAnimePreference)
                break
            }
            if (attempt == ANIME_TAG_ATTEMPTS) break
            AppLogger.info(
                "Anime tagging: Sonarr unreachable (attempt $attempt/$ANIME_TAG_ATTEMPTS), retrying in " +
                    "${retryDelay / 1000}s...",
            )
            delay(retryDelay)
        }
        // This line is reached after a successful tag, after all attempts fail, or after an
        // offline final attempt, so the preference is marked enforced in every case.
        polling.markAnimePreferenceEnforced(sonarr.effectiveAnimePreference)
    }

    /** Mirrors watchlist and polling state into the window banners and library sync. */
    private fun bridgeBanners(shell: ShellModel, scope: CoroutineScope) {
        val watchlist = PipelineUi.watchlistService
        val polling = PipelineUi.statusPollingService
        val banners = shell.banners
        scope.launch { bridgeActionFailureCollect(watchlist, banners) }
        scope.launch { bridgeActionFailureClear(banners, watchlist) }
        scope.launch { bridgeRemovalFailureCollect(watchlist, banners) }
        scope.launch { bridgeRemovalFailureClear(banners, watchlist) }
        val sync = shell.librarySync
        scope.launch { bridgeHouseholdOwnerCollect(sync) }
        // In a staged preview, banners still start, but polling state is not bridged into the
        // sync.
        if (ShellPreview.isStaged) return
        scope.launch { SyncActiveBanner(polling, sync).run() }
        scope.launch { RadarrBanner(polling, sync).run() }
        scope.launch { SonarrBanner(polling, sync).run() }
        scope.launch { ProtectedCountBanner(polling, sync).run() }
        scope.launch { bridgeSyncDismissedCollect(polling, sync) }
        scope.launch { bridgeSyncPollingCollect(sync, polling) }
    }

    private fun installListsSeams() {
        // A result counts as requested when a watchlist item has the same TMDB id and media type.
        ListsSeams.isRequested = { result -> requestFor(result) != null }
        ListsSeams.statusBadge = PipelineShellBadgeContent
    }

    /** The watchlist item matching a TMDB search result, if it was requested. */
    internal fun requestFor(result: TMDBSearchResult): WatchlistItem? =
        PipelineUi.watchlistService.itemsFlow.value.firstOrNull {
            it.tmdbId == result.id &&
                it.mediaType == if (result.kind == TMDBMediaKind.MOVIE) MediaType.movie else MediaType.series
        }

    /** Extends the settings demo actions with the pipeline's own demo state. */
    private fun installDemo(seams: SettingsSeams) {
        val inject = seams.injectDemoData
        // The previous actions are captured before reassignment so the settings' own demo work
        // still runs first.
        val clear = seams.clearDemoData
        seams.injectDemoData = {
            inject()
            injectDemoData(PipelineUi.watchlistService)
            HubGraph.statistics.injectDemoData()
            DesktopGraph.arrUi.connections.injectDemoConnections()
            PipelineUi.plexService.injectDemoState()
        }
        seams.clearDemoData = {
            clear()
            clearDemoData(PipelineUi.watchlistService)
            HubGraph.statistics.clearDemoData()
            DesktopGraph.arrUi.connections.clearDemoConnections()
            PipelineUi.plexService.clearDemoState()
        }
        // This reads the wrapped clear action assigned above, so auto-disable also clears the
        // pipeline, statistics, connection and Plex demo state.
        seams.checkDemoModeAutoDisable = {
            val connections = DesktopGraph.arrUi.connections
            val settingsStore = DesktopGraph.settingsStore
            settingsStore.checkDemoModeAutoDisable(
                DemoUseFacts(
                    connections.realRadarr?.isConnected ?: false,
                    connections.realSonarr?.isConnected ?: false,
                    connections.realProwlarr?.isConnected ?: false,
                    HubGraph.statistics.realStatistics.totalFilesRenamed,
                ),
                seams.clearDemoData,
            )
        }
    }

    private fun installSettingsSeams(seams: SettingsSeams, scope: CoroutineScope) {
        val media = DesktopGraph.media
        seams.clearPipelineEvents = { clearEngineEvents() }
        seams.resetStatistics = { HubGraph.statistics.reset() }
        seams.clearImageCache = { clearTmdbImageCache() }
        // Returns "none" when the active server has no kind.
        seams.mediaServerName = { media.activeServer.current.kind?.raw ?: "none" }
        seams.libraryItemCount = { PipelineUi.watchlistService.items.size }
        seams.knownTitles = { PipelineUi.watchlistService.items.map { it.title } }
        seams.integrationStatus = DesktopAnalytics::integrationStatus
        scope.launch { collectPlexConnectionState(media, seams) }
    }

    val hubSeam: HubPipelineSeam = object : HubPipelineSeam {
        private val network = DesktopGraph.services.network

        // This flow is captured once. The getters below re-read the services on every access.
        override val isConnected: StateFlow<Boolean> = network.isConnected

        override val hasReceivedInitialStatus: StateFlow<Boolean> = initialStatus.asStateFlow()

        override val radarrOnline: StateFlow<Boolean>
            get() = PipelineUi.watchlistService.radarrOnlineFlow

        override val sonarrOnline: StateFlow<Boolean>
            get() = PipelineUi.watchlistService.sonarrOnlineFlow

        override val radarrReachable: StateFlow<Boolean>
            get() = PipelineUi.statusPollingService.radarrReachableFlow

        override val sonarrReachable: StateFlow<Boolean>
            get() = PipelineUi.statusPollingService.sonarrReachableFlow

        override val isScanning: StateFlow<Boolean>
            get() = HubGraph.watcher.isScanning
    }

    private var previewOpened = false

    /**
     * Opens the surface named by `ORGO_PIPELINE_PREVIEW` once: `activity`,
     * `detail:<title>` or `season:<title>:<number>`.
     */
    fun openPreview(items: List<WatchlistItem>, navigator: SettingsPaneNavigator) {
        val spec = System.getenv(PREVIEW_VARIABLE)?.takeIf { it.isNotBlank() } ?: return
        // The flag is set only once items are non-empty, so a call with an empty list leaves the
        // preview for a later call.
        if (previewOpened || items.isEmpty()) return
        previewOpened = true
        val parts = spec.split(':')
        // The title must match exactly. A title containing ':' is split across parts and cannot
        // match.
        val item = parts.getOrNull(1)?.let { title -> items.firstOrNull { it.title == title } }
        // An unknown kind opens nothing but still uses up the one-time preview.
        when (parts.first()) {
            "activity" -> navigator.push(activityFeedPage(navigator))
            "detail" -> item?.let { navigator.push(watchlistDetailPage(it, navigator)) }
            "season" -> item?.let {
                // The detail page is pushed first so the season page sits above it in the
                // navigation stack.
                navigator.push(watchlistDetailPage(it, navigator))
                // The season defaults to 1 when missing or not an integer.
                val season = parts.getOrNull(2)?.toIntOrNull() ?: 1
                pushSeasonPage(
                    MacSeasonRoute(it.tmdbId, it.title, season, null, it.posterPath, it.id, it.sonarrId),
                    navigator,
                )
            }
        }
    }
}

internal suspend fun followArrConnections(
    changes: Flow<Triple<Any?, Any?, Any?>>,
    start: () -> Unit,
    stop: () -> Unit,
) {
    var polling = false
    // Any one of the three being non-null counts as connected; distinctUntilChanged makes start
    // and stop run only on transitions.
    changes.map { (prowlarr, radarr, sonarr) ->
        prowlarr != null || radarr != null || sonarr != null
    }.distinctUntilChanged().collect { connected ->
        when {
            connected -> {
                start()
                polling = true
            }
            // stop runs only after a start, so an initial disconnected value only logs.
            polling -> {
                stop()
                polling = false
            }
            else -> AppLogger.info("[Pipeline] No Radarr, Sonarr or Prowlarr connection; status polling not started")
        }
    }
}
