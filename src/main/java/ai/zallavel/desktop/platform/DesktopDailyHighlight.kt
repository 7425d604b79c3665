package ai.zallavel.desktop.platform

import ai.zallavel.core.notifications.DailyHighlightShownStore
import ai.zallavel.core.notifications.ServerDailyHighlightSource
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.detail.DetailCollaborators
import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.pipeline.PipelineGraph
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.settings.SettingsSeams

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Desktop wiring for "Today's highlight": builds the shared
 * [ServerDailyHighlightSource] and drives the scheduler's start/stop
 * from the Settings seams, the media server choice and the app-lifetime
 * start.
 */
internal object DesktopDailyHighlight {

    /**
     * The shown-set, kept in the desktop settings store and handed to the
     * source.
     */
    private val shown by lazy { DailyHighlightShownStore(DesktopGraph.settingsDefaults) }

    /** The daily highlight source shared by every desktop start path. */
    val source: ServerDailyHighlightSource by lazy {
        // The server and household are read once, when the source is first built, and the lambdas
        // below keep those references.
        val server = DesktopGraph.server
        val household = PipelineGraph.household
        ServerDailyHighlightSource(
            isOwner = { household.isHouseholdOwner() },
            isServerReachable = { DesktopGraph.media.plex.connectionState.value.isConnected },
            serverDisplayName = { PipelineUi.activeMediaServerStore.current.kind?.displayName ?: "your media server" },
            // The pipeline user id, read on demand.
            householdUserName = { household.userId },
            deviceId = { server.clientInfo.clientId },
            excludedPlexIds = { household.watchlistQueryUserIds.toList() },
            isSyncItemOut = { PipelineGraph.deviceState.dismissedSyncItemKeys },
            watchlistProviders = {
                PipelineGraph.watchlist.items.map { listed -> listed.tmdbId to listed.genres }
            },
            referenceForFiltering = server.watchlist,
            renameHistory = server.renameHistory,
            pipelineEvents = server.pipelineEvents,
            openAI = { HubGraph.openAI },
            // The detail screen's cache.
            detailCache = { DetailCollaborators.detailCache },
            shownHighlights = shown,
        )
    }

    // Guards the one-time app-lifetime start.
    private val launched = AtomicBoolean(false)

    /**
     * Hands the Settings seams and the media server choice their
     * start/stop actions and, once per process, starts the scheduler as
     * soon as the network is up and the Plex connection has restored (or
     * [PLEX_RESTORE_WAIT_MS] has passed).
     */
    fun install(seams: SettingsSeams) {
        // The actions are handed over on every call, so seams installed later still get them; only
        // the boot start below is once per process.
        val services = DesktopGraph.services
        seams.startDailyHighlight = { services.startDailyHighlight(source) }
        seams.stopDailyHighlight = { services.dailyHighlight?.stop() }
        DesktopGraph.media.startDailyHighlight = { services.startDailyHighlight(source) }
        // compareAndSet lets just one caller through, even when install runs concurrently; later
        // calls return here.
        if (!launched.compareAndSet(false, true)) return
        services.scope.launch {
            // Suspends until the network first reports connected.
            services.network.isConnected.first { it }
            // On timeout this yields null and the start goes ahead anyway, so a server that never
            // reconnects delays the start by at most 60 seconds.
            withTimeoutOrNull(PLEX_RESTORE_WAIT_MS) {
                DesktopGraph.media.plex.connectionState.first { it.isConnected }
            }
            // Runs whether or not Plex connected in time.
            services.startDailyHighlight(source)
        }
    }

    /**
     * How long the boot start waits for the Plex connection to restore
     * before starting anyway.
     */
    private const val PLEX_RESTORE_WAIT_MS = 60_000L
}
