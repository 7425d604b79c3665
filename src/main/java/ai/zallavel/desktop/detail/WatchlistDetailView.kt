package ai.zallavel.desktop.detail

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.loadItems
import ai.zallavel.core.pipeline.watchlist.processNewItems
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.WatchlistActionFailure
import ai.zallavel.core.viewmodels.DetailSource
import ai.zallavel.desktop.detail.components.PlexWatchNowButton
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private val colors = DetailTokens.Colors
private val type = DetailTokens.Type

@Composable
fun WatchlistDetailView(item: WatchlistItem) {
    // The view model lives in the page-scoped store; the live watchlist entry drives
    // the header pill and the action row.
    val store = rememberDetailPageStore()
    // The fixed key keeps one view model per page store across recompositions; the source is built
    // from the first item only.
    val viewModel = store.getOrPut("detailViewModel") {
        DetailCollaborators.makeDetailViewModel(
            source = DetailSource.WatchlistItem(WatchlistItemDetailSource(item)),
            scope = store.scope,
        )
    }
    val navigator = LocalMacDetailNavigator.current
    val items by PipelineUi.watchlistService.itemsFlow.collectAsState()
    // Falls back to the item passed in when the entry is no longer in the live list, for example
    // right after removal, so the page still renders.
    val live = items.firstOrNull { it.id == item.id } ?: item
    val plex = PlexLibraryState(
        tmdbId = live.tmdbId,
        isMovie = live.mediaType == MediaType.movie,
        settings = PipelineUi.settings,
        isDownloadedInPlex = live.isDownloadedInPlex,
    )
    val effectiveStatus = watchlistEffectiveStatus(live, plex)
    val scope = store.scope
    // Keyed on the live entry, so the captured item is always the latest one from itemsFlow rather
    // than the one the page opened with.
    val remove: () -> Unit = remember(live, navigator, scope) {
        {
            // Leave the page first, then delete the item in the background (forced).
            navigator?.pop?.invoke()
            // This runs on the page store's scope, not a composition scope, so it is not tied to
            // this composable staying on screen.
            scope.launch { PipelineUi.watchlistService.removeFromWatchlist(live, alsoRemoveOnServer = true) }
            Unit
        }
    }
    val watchlistActionSurface = @Composable {
        val note = revertCycleNote(live, effectiveStatus)
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StatusPill(effectiveStatus, StatusPillStyle.large, live.id)
            if (note != null) {
                BasicText(text = note, style = type.body().copy(color = colors.genreText, textAlign = TextAlign.Center))
            }
        }
    }
    val watchlistActionRow = @Composable {
        // Keyed on scope and live, so the callbacks are rebuilt when the live entry changes and
        // never act on an outdated item.
        val retry: () -> Unit = remember(scope, live) { { scope.launch { retryItem(live) }; Unit } }
        val reRequest: () -> Unit = remember(scope, live) { { scope.launch { reRequestItem(live) }; Unit } }
        WatchlistDetailActions(
            item = live,
            effectiveStatus = effectiveStatus,
            plex = plex,
            onRetry = retry,
            onReRequest = reRequest,
            onRemove = remove,
        )
    }
    MacDetailPage(
        viewModel = viewModel,
        seriesId = live.tmdbId,
        title = live.title,
        watchlistItemId = live.id,
        sonarrId = live.sonarrId,
        tracksRecentlyViewed = false,
        statusBadge = watchlistActionSurface,
        actions = watchlistActionRow,
    )
}

// The status shown for a watchlist item: organized items missing from Plex read as
// requested, movies already present in the Plex library read as organized, and a
// failed item reads as watchlist for anyone who is not the household owner.
fun watchlistEffectiveStatus(live: WatchlistItem, plex: PlexLibraryState): WatchlistStatus {
    // Unavailable and unmatchable are returned before any Plex check, so library state never
    // overrides them.
    if (live.status == WatchlistStatus.unavailable || live.status == WatchlistStatus.unmatchable) return live.status
    // This comes before the movie check, so an organized item missing from Plex always reads as
    // requested.
    if (!plex.isInLibrary && live.status == WatchlistStatus.organized) return WatchlistStatus.requested
    if (live.isDownloadedInPlex && live.mediaType == MediaType.movie &&
        live.status != WatchlistStatus.organized && live.status != WatchlistStatus.unavailable) {
        // Movie already has a library key but is not marked organized yet.
        if (PipelineUi.mediaLibraryKeys.itemKey(live.tmdbId) != null) return WatchlistStatus.organized
    }
    // Retrying is an owner capability, so other households see a failed item as waiting.
    if (!PipelineUi.household.isHouseholdOwner() && live.status == WatchlistStatus.failed) {
        return WatchlistStatus.watchlist
    }
    return live.status
}

// The search note to show when the last search cycle ran but left no file, and only
// while the effective status matches the stored one.
fun revertCycleNote(live: WatchlistItem, effectiveStatus: WatchlistStatus): String? {
    // This only matches after trimming, so surrounding whitespace is ignored but any other change
    // to the message text stops the note from showing.
    return if (effectiveStatus == live.status &&
        live.errorMessage?.trim() == "The last releases left no file"
    ) {
        live.searchNote
    } else null
}

@Composable
private fun WatchlistDetailActions(
    item: WatchlistItem,
    effectiveStatus: WatchlistStatus,
    plex: PlexLibraryState,
    onRetry: () -> Unit,
    onReRequest: () -> Unit,
    onRemove: () -> Unit,
) {
    val secondaryNote = type.systemCaption().copy(
        color = colors.systemSecondary, textAlign = TextAlign.Center,
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Actions branch on the stored status, not the effective one. An item shown as watchlist
        // to a non-owner, or as requested because it is missing from Plex, still gets the general
        // action row.
        when (item.status) {
            WatchlistStatus.unmatchable -> {
                BasicText("This title could not be matched in Sonarr/Radarr.", style = secondaryNote)
                MacRemoveButton(onRemove)
            }
            // Request Again and Remove.
            WatchlistStatus.unavailable -> UnavailableActionsView(onReRequest, onRemove)
            else -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Retry is offered only to the household owner for failed items.
                    if (item.status == WatchlistStatus.failed && PipelineUi.household.isHouseholdOwner()) {
                        DetailActionButton(
                            icon = "arrow.clockwise", title = "Retry",
                            style = DetailActionButtonStyle.primary,
                            modifier = Modifier.weight(1f).plainButton("Retry", onClick = onRetry),
                        )
                    }
                    if (plex.isInLibrary) {
                        PlexWatchNowButton(
                            plexState = plex, title = item.title,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    MacRemoveButton(onRemove, Modifier.weight(1f))
                }
                // The search note is shown only when it is not already presented as the
                // "left no file" note in the header.
                val note = item.searchNote
                // The status check stays even though revertCycleNote also checks it. When the
                // statuses differ, revertCycleNote returns null, and without this check the note
                // would show here under a substituted status.
                if (effectiveStatus == item.status && note != null &&
                    revertCycleNote(item, effectiveStatus) == null
                ) {
                    BasicText(note, style = secondaryNote)
                }
                if (plex.isInLibrary) {
                    BasicText(
                        plex.alreadyInLibraryNote,
                        style = type.systemCaption().copy(color = colors.systemSecondary),
                    )
                }
            }
        }
    }
}

@Composable
private fun MacRemoveButton(onRemove: () -> Unit, modifier: Modifier = Modifier) {
    DetailActionButton(
        icon = "trash", title = "Remove Request",
        style = DetailActionButtonStyle.destructive,
        modifier = modifier.plainButton("Remove Request", onClick = onRemove),
    )
}

// Saves the retried item, reloads the watchlist and requests the item again as its first
// request did; failures are logged and reported on the watchlist service.
internal suspend fun retryItem(
    item: WatchlistItem,
    watchlist: WatchlistService = PipelineUi.watchlistService,
    cloudKit: WatchlistCloudKitManager = PipelineUi.watchlistCloudKitManager,
) {
    val updated = item.retried()
    try {
        cloudKit.save(updated)
        // The reload publishes the saved state through itemsFlow, so the page recomputes its live
        // entry and effective status.
        watchlist.loadItems()
        processNewItems(watchlist, listOf(updated))
    } catch (error: Exception) {
        // Cancellation is rethrown so that a cancelled scope ends this coroutine instead of being
        // logged and shown as a failed retry.
        if (error is CancellationException) throw error
        AppLogger.error("Retry failed: ${error.localizedMessage}")
        watchlist.setActionFailure(WatchlistActionFailure.message("retried", item.title, error))
    }
}

// Resets the item to a plain watchlist entry, saves it and reloads the watchlist;
// failures are logged and reported on the watchlist service.
suspend fun reRequestItem(item: WatchlistItem, logTitle: String = item.title) {
    // The reset fields are set on the value returned by copy(), and only that value is saved.
    val updated = item.copy().apply {
        status = WatchlistStatus.watchlist
        isDownloadedInPlex = false
        arrUnmonitored = false
        errorMessage = null
        dateStatusChanged = Instant.now()
    }
    try {
        PipelineUi.watchlistCloudKitManager.save(updated)
        PipelineUi.watchlistService.loadItems()
    } catch (error: Exception) {
        // Cancellation is rethrown so it is never reported as a failed re-request.
        if (error is CancellationException) throw error
        AppLogger.error("Re-request failed for '$logTitle': ${error.localizedMessage}")
        PipelineUi.watchlistService.setActionFailure(
            WatchlistActionFailure.message("requested again", logTitle, error),
        )
    }
}
