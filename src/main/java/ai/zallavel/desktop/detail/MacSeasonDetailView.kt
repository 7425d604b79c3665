package ai.zallavel.desktop.detail

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.PlexDeepLink
import ai.zallavel.core.media.plex.PostImportMonitoring
import ai.zallavel.core.pipeline.EpisodeRequestFailure
import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.viewmodels.SeasonDetailViewModel
import ai.zallavel.desktop.detail.components.PlexBadge
import ai.zallavel.desktop.detail.components.SharedEpisodeStatusOverlay
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.pipeline.sonarrConnection
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * macOS season detail — a thin presenter over the shared
 * [ai.zallavel.core.viewmodels.SeasonDetailViewModel] and the shared
 * [SharedSeasonDetailContent] episode rendering. This file contributes only the
 * macOS concerns — the mac page chrome, the per-episode request handling and
 * the Plex deep-link badge.
 */
@Composable
fun MacSeasonDetailView(
    seriesId: Int,
    seriesTitle: String,
    seasonNumber: Int,
    seasonName: String?,
    posterPath: String?,
    watchlistItemId: UUID? = null,
    sonarrId: Int? = null,
) {
    val store = rememberDetailPageStore()

    // The season detail VM and its per-page UI state persist in the detail
    // page store so they survive drilling into an episode and coming back.
    val vm = store.getOrPut("seasonViewModel") {
        DetailCollaborators.makeSeasonDetailViewModel(
            seriesId, seriesTitle, seasonNumber, seasonName, posterPath,
            watchlistItemId, sonarrId, store.scope,
        )
    }

    // UI state
    val pageState = store.getOrPut("seasonPageState") { SeasonPageState() }
    val requestingEpisodes = pageState.requestingEpisodes
    val notice = pageState.notice

    // Requests and show-based Plex opens launch in the store's scope rather than a
    // composition-bound one.
    val scope = store.scope

    // Collect shared VM state for the shared composable's overlays.
    val inFlightEpisodeTags by vm.inFlightEpisodeTags.collectAsState()
    val plexEpisodeRatingKeys by vm.plexEpisodeRatingKeys.collectAsState()

    // Per-episode "already being searched" tags. Read during composition so the
    // overlays recompose when the searching set changes.
    val searchingEpisodeTags by vm.searchingEpisodeTags.collectAsState()
    // This bare read subscribes the composition to the searching set. The overlays ask
    // vm.isSearching() rather than reading this value, so without the read they would not
    // recompose when the set changes.
    searchingEpisodeTags

    val accent = Mac.colors.accent

    // Load episodes on open if not already loaded, plus per-episode Plex + search
    // tags so the status icons render correctly. Guarded by [SeasonPageState.started]
    // so a back-restore doesn't re-fetch the already-loaded season.
    LaunchedEffect(vm) {
        if (pageState.started) return@LaunchedEffect
        // This is set before the first suspending load, so any later launch of this effect for the
        // same page state returns at once; a load cut off by leaving the page starts again on return.
        pageState.started = true
        try {
            vm.loadSearchingState()
            vm.loadEpisodes()
            vm.loadPlexEpisodeTags()
        } catch (e: CancellationException) {
            pageState.started = false
            throw e
        }
        // This is flipped only after loadPlexEpisodeTags returns. Until then the overlays receive
        // plexDataLoaded = false instead of judging isInPlex from tags that haven't loaded.
        pageState.plexDataLoaded.value = true
    }

    // Reload episodes and Plex tags when pipeline data changes
    LaunchedEffect(vm) {
        // This collects for as long as the effect lives, reloading on every change signal. Here
        // the searching state loads last, unlike the initial load above.
        PipelineUi.pipelineDataDidChange.collect {
            vm.loadEpisodes()
            vm.loadPlexEpisodeTags()
            vm.loadSearchingState()
        }
    }

    // Keyed on Unit, this disposes the page state once, when this view leaves composition.
    DisposableEffect(Unit) {
        ClearRequestingOnDispose(pageState)
    }

    // Notices go into a single slot, so a newer notice replaces any notice still showing.
    CompositionLocalProvider(LocalInlineNoticeReporter provides { notice.value = it }) {
        MacDetailChrome {
            MacDetailPageBackground()
            Column(Modifier.fillMaxSize()) {
                // The weight keeps the notice row pinned below the scrolling content instead of
                // scrolling away with it.
                Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(store.scroll)) {
                    SharedSeasonDetailContent(
                        vm,
                        { _, epNum, episodeTag, hasAired, isInPlex ->
                            val isRequesting = epNum in requestingEpisodes.value
                            val isSearching = vm.isSearching(episodeTag)
                            SharedEpisodeStatusOverlay(
                                hasAired = hasAired,
                                isInPlex = isInPlex,
                                plexDataLoaded = pageState.plexDataLoaded.value,
                                isRequesting = isRequesting,
                                isSearching = isSearching,
                                isDownloading = episodeTag in inFlightEpisodeTags,
                                onRequest = {
                                    scope.launch {
                                        requestEpisode(
                                            vm, pageState, seasonNumber, epNum,
                                            watchlistItemId, sonarrId,
                                        )
                                    }
                                },
                                // Action slot: a Plex badge that opens the episode
                                // (or, failing that, the show) in Plex.
                                plexBadge = {
                                    MacOSPlexBadge(vm, plexEpisodeRatingKeys[episodeTag],
                                        episodeTag, epNum, seasonNumber, pageState)
                                },
                                requestAccentColor = accent,
                                requestTextColor = Mac.colors.onFill,
                            )
                        },
                    )
                }

                // Dismissing clears the slot, which removes the row until the next notice arrives.
                notice.value?.let { InlineNoticeRow(it, Modifier.padding(MacTokens.Spacing.lg)) { notice.value = null } }
            }
        }
    }
}

/**
 * The macOS Plex badge — thin wrapper over the shared [PlexBadge] that
 * contributes only the Plex *deep-link* open action.
 *
 * ## The open chain
 *
 * 1. Without known Plex server info nothing can open → the "Can't Open in Plex" notice.
 * 2. A per-episode ratingKey ([perEpisodeRatingKey]) is deep-linked directly.
 * 3. Otherwise, with the show's ratingKey and a Plex token in hand, the episode is
 *    opened through the show in the background.
 * 4. Any other case → the "Can't Open in Plex" notice.
 */
@Composable
private fun MacOSPlexBadge(
    vm: SeasonDetailViewModel,
    perEpisodeRatingKey: String?,
    episodeTag: String,
    epNum: Int,
    seasonNumber: Int,
    pageState: SeasonPageState,
) {
    val settings = PipelineUi.plexTokenSync
    // The show's ratingKey, used when no per-episode key is available.
    val resolvedShowKey = settings.pullRatingKeyIndex()[vm.seriesId]
    // Hand-off target: prefer the per-episode ratingKey.
    val handoffKey = perEpisodeRatingKey ?: resolvedShowKey
    // The badge counts as openable whenever either key exists. A click can still end in the
    // notice, when only the show key is known and no token is available.
    val canOpen = handoffKey != null

    val store = rememberDetailPageStore()

    val onOpen: () -> Unit = open@{
        val opener = PipelineUi.plexDeepLink
        val info = settings.pullServerInfo()
        // Server info is required on every path, including the direct per-episode link, because
        // the deep link needs info.machineId.
        if (info == null) {
            pageState.notice.value = plexOpenFailed(epNum)
            return@open
        }
        // The token is only used by the show-based route. A direct per-episode link opens without
        // it.
        val token = settings.bestAvailableToken()
        if (perEpisodeRatingKey != null) {
            // Direct per-episode deep-link.
            if (!opener.openInPlex(perEpisodeRatingKey, PlexDeepLink.ContentType.EPISODE, info.machineId)) {
                pageState.notice.value = plexOpenFailed(epNum)
            }
        } else if (resolvedShowKey != null && token != null) {
            // No per-episode ratingKey in hand → open through the show in the background.
            store.scope.launch {
                openPlexEpisode(info, opener, resolvedShowKey, seasonNumber, epNum, token, pageState)
            }
        } else {
            // No per-episode key and no show key (or no token): nothing to open.
            pageState.notice.value = plexOpenFailed(epNum)
        }
    }

    PlexBadge(
        canOpenPlex = canOpen,
        ratingKey = perEpisodeRatingKey,
        tmdbId = vm.seriesId,
        title = vm.seriesTitle,
        seasonNumber = seasonNumber,
        episodeNumber = epNum,
        action = onOpen,
    )
}

/**
 * Notice shown when an episode can't be opened in Plex.
 */
internal fun plexOpenFailed(epNum: Int) = InlineNotice(
    title = "Can't Open in Plex",
    message = "Couldn't open episode $epNum in Plex. Make sure the computer running " +
        "ZallaVel has Plex connected.",
)

/**
 * Resolves the Sonarr id from the LIVE watchlist row for [watchlistItemId] rather than
 * the navigation-time snapshot. Falls back to [initSonarrId] when there is no
 * [watchlistItemId] or no matching watchlist row.
 */
private fun liveSonarrId(watchlistItemId: UUID?, initSonarrId: Int?): Int? {
    // A matching row always wins, even when its sonarrId is null. In that case the result is null,
    // not initSonarrId.
    if (watchlistItemId == null) return initSonarrId
    val liveItem = PipelineUi.watchlistService.items.firstOrNull { it.id == watchlistItemId }
    return if (liveItem != null) liveItem.sonarrId else initSonarrId
}

/**
 * Requests a single episode from Sonarr.
 *
 * Without a Sonarr id for the series or a Sonarr connection, a notice explains that the
 * episode can't be requested yet. If Plex already has the episode, the search is skipped
 * (and the episode optionally unmonitored). Otherwise an episode search is triggered,
 * the episode is marked searching and an `episodeRequested` pipeline event is saved.
 * The episode shows as requesting while this runs.
 */
internal suspend fun requestEpisode(
    vm: SeasonDetailViewModel,
    state: SeasonPageState,
    season: Int,
    episode: Int,
    watchlistItemId: UUID?,
    initSonarrId: Int?,
) {
    val showName = vm.seriesTitle
    val showId = vm.seriesId

    val episodeTag = vm.episodeTag(episode)

    // The watchlist row may carry a Sonarr id backfilled after navigation.
    val liveSonarrId = liveSonarrId(watchlistItemId, initSonarrId)

    val local = PipelineUi.settings.sonarrConnection
    // This returns before the episode is added to requestingEpisodes, so no spinner flashes for a
    // request that never starts.
    if (liveSonarrId == null || local == null) {
        // Surface a notice so the click doesn't appear to do nothing.
        state.notice.value = InlineNotice(
            "Not Yet Available",
            "Episode $episode can't be requested yet. This series isn't matched in Sonarr, or Sonarr isn't connected, and episode requests need both.",
        )
        return
    }

    AppLogger.info("Requesting $showName ${episodeTag} from Sonarr")

    // Pipeline observability: record the user-initiated episode request.
    PipelineUi.analytics.reportEpisodeRequest(season = season, episode = episode)

    // Assigning a new collection, rather than mutating the old one, is what makes observers of
    // requestingEpisodes see the change.
    state.requestingEpisodes.value = state.requestingEpisodes.value + episode
    try {
        // Plex gate: if the episode is already in the Plex library, skip the Sonarr
        // search and optionally unmonitor.
        var alreadyInPlex = false
        val plex = PipelineUi.plexService
        if (plex.isIntegrationConnected()) {
            val tags = plex.isEpisodeInPlex(showName, null, showId, season, episode)
            if (tags.found) {
                alreadyInPlex = true
                AppLogger.info("Plex episode gate: $showName $episodeTag already in Plex: skipping manual request")
                // Unmonitor per settings; a failure here is ignored.
                if (PostImportMonitoring.shouldUnmonitor(local.unmonitorAfterPlex, local.upgradeExistingFiles)) {
                    runCatching {
                        PipelineUi.sonarrService.unmonitorEpisode(liveSonarrId, season, episode, local)
                    }.onFailure { if (it is CancellationException) throw it }
                }
            }
        }

        // The searching tag is set and the event is saved only after triggerEpisodeSearch returns.
        // A throw from it leaves neither behind and goes to the catch below.
        if (!alreadyInPlex) {
            try {
                PipelineUi.sonarrService.triggerEpisodeSearch(liveSonarrId, season, episode, local)
                // markSearching flips the per-episode spinner tag so the UI reflects
                // the request immediately.
                vm.markSearching(episodeTag)
                AppLogger.info("Sonarr accepted episode search for $showName $episodeTag: searching now")
                val tmdbEpNumFormatted = EpisodeLabel.display(episodeTag)
                val title = "$showName $tmdbEpNumFormatted requested"
                val ev = PipelineEvent(
                    watchlistItemId = watchlistItemId, showId = showId,
                    type = EventType.episodeRequested,
                    newStatus = WatchlistStatus.requested, title = title,
                    source = EventSource.macos, severity = Severity.info,
                    episodeTag = episodeTag,
                )
                // Saving the event is best-effort; only cancellation propagates.
                runCatching {
                    // A failed save is swallowed here, so it never reaches the outer catch and
                    // never records an action failure for a search Sonarr already accepted.
                    PipelineUi.pipelineEventServerClient.save(ev.toRecord(PipelineUi.household.clientId))
                }.onFailure { if (it is CancellationException) throw it }
            } catch (e: Exception) {
                // Cancellation must reach the launching scope instead of being reported as a
                // failed request. On the JVM, kotlinx's CancellationException is this same
                // java.util.concurrent type.
                if (e is CancellationException) throw e
                AppLogger.warning("Episode search request for $showName $episodeTag failed: ${e.localizedMessage}")
                PipelineUi.watchlistService.setActionFailure(
                    EpisodeRequestFailure.message(showName, episodeTag, e),
                )
            }
        }
    } finally {
        // Runs even when the search throws or the coroutine is cancelled, so the episode never
        // stays stuck in the requesting state.
        state.requestingEpisodes.value = state.requestingEpisodes.value - episode
    }
}
