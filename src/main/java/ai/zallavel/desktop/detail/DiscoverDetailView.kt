package ai.zallavel.desktop.detail

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.addToWatchlist
import ai.zallavel.core.pipeline.watchlist.hasAnyServerEnabled
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.core.rename.sharesTMDBNumbering
import ai.zallavel.core.rename.tmdbKey
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.viewmodels.DetailSource
import ai.zallavel.desktop.discover.DiscoverActionButtonsView
import ai.zallavel.desktop.discover.DiscoverBadgeHelper
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.pipeline.watchlistItems

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wait after a successful add before showing the Searching button.
 */
private const val SEARCHING_BUTTON_DELAY_MS = 1000L

/**
 * Discover detail.
 *
 * Read-only view of a TMDB search result. Renders through
 * [MacDetailPage]; the content and action control rows are passed as
 * composables.
 */
@Composable
fun DiscoverDetailView(result: TMDBSearchResult) {
    val store = rememberDetailPageStore()

    // getOrPut runs the factory only when the key is absent, so the view model and page state
    // survive recomposition.
    val viewModel = store.getOrPut("detailViewModel") {
        DetailCollaborators.makeDetailViewModel(
            source = DetailSource.SearchResult(result),
            scope = store.scope,
        )
    }
    val state = store.getOrPut("discoverPageState") { DiscoverPageState() }
    val scope = store.scope

    // Pipeline observations.
    val watchlistItems by PipelineUi.watchlistService.itemsFlow.collectAsState()
    val searchingMap by PipelineUi.searchingStateManager.searchingItemsFlow.collectAsState()
    @Suppress("UNUSED_VARIABLE") val searchingVersion = searchingMap // drive recompositions

    val watchlistSnapshot = PipelineUi.settings.watchlistItems
    val existingItem = watchlistSnapshot.firstOrNull { item ->
        item.tmdbId == result.id && item.mediaType == getWatchlistMediaType(result)
    }
    // This match uses sharesTMDBNumbering instead of exact media type equality, so an unmatchable
    // item of another kind on the same TMDB numbering still counts.
    val unmatchableItem = watchlistSnapshot.firstOrNull { item ->
        item.tmdbId == result.id &&
            sharesTMDBNumbering(item.mediaType, getWatchlistMediaType(result)) &&
            item.status == WatchlistStatus.unmatchable
    }
    val inWatchlist = existingItem != null

    val plexState = PlexLibraryState(
        tmdbId = result.id,
        isMovie = result.kind == TMDBMediaKind.MOVIE,
        settings = PipelineUi.settings,
    )

    // This is a plain call, not an observed flow. It is re-evaluated only because reading
    // searchingMap above makes the view recompose when searching state changes.
    val isCurrentlySearching = PipelineUi.searchingStateManager.isSearching(
        result.id, getWatchlistMediaType(result),
    )

    // Clear didAdd when the watchlist item disappears.
    LaunchedEffect(watchlistItems) {
        // This runs on every watchlist change but only resets when an add was recorded and no
        // matching item is left.
        if (existingItem == null && state.didAdd.value) {
            state.didAdd.value = false
            state.showSearchingButton.value = false
        }
    }

    val onAddToWatchlist: () -> Unit = {
        if (!inWatchlist) {
            if (!PipelineUi.watchlistService.hasAnyServerEnabled) {
                // Only a warning is logged. didAdd is left unchanged, so the add button stays
                // available.
                scope.launch { AppLogger.warning("Cannot add to watchlist: No media servers configured") }
            } else {
                // Set before launching so the buttons switch at once. The Searching button stays
                // hidden until the add succeeds and the delay passes.
                state.didAdd.value = true
                state.showSearchingButton.value = false
                scope.launch {
                    PipelineUi.watchlistService.addToWatchlist(
                        tmdbId = result.id,
                        title = result.title,
                        year = result.year?.toIntOrNull(),
                        posterPath = result.posterPath,
                        overview = result.overview,
                        mediaType = getWatchlistMediaType(result),
                        backdropPath = viewModel.backdropPath,
                        genres = viewModel.genres,
                        unreleased = result.isUnreleased,
                        originalLanguage = result.originalLanguage,
                        tvdbId = viewModel.tvDetails.value?.tvdbId,
                    )
                    // Neither a local item nor a household copy exists: reset the add state.
                    val nowExisting = PipelineUi.settings.watchlistItems.firstOrNull { item ->
                        item.tmdbId == result.id && item.mediaType == getWatchlistMediaType(result)
                    }
                    // The add can leave nothing behind. With neither a local item nor a household
                    // copy, keep the view from staying in the added state.
                    if (nowExisting == null && PipelineUi.watchlistService
                            .householdCopies(result.id, getWatchlistMediaType(result)).isEmpty()
                    ) {
                        state.didAdd.value = false
                        state.showSearchingButton.value = false
                        return@launch
                    }
                    // didAdd stays true here, so the view keeps its added state without ever
                    // showing the Searching button.
                    if (result.isUnreleased) return@launch // no "Searching" badge for unreleased
                    delay(SEARCHING_BUTTON_DELAY_MS)
                    // Recheck after the delay: a remove, or the effect that runs when the item
                    // disappears, may have cleared didAdd during the wait, and the Searching
                    // button must not come back after that.
                    if (!state.didAdd.value) return@launch
                    state.showSearchingButton.value = true
                }
            }
        }
    }

    val onRemove: (WatchlistItem) -> Unit = { item ->
        // Clear searching state for immediate UI feedback.
        PipelineUi.searchingStateManager.clearSearching(item.id)
        // Also clear local state for immediate feedback.
        state.didAdd.value = false
        state.showSearchingButton.value = false
        scope.launch {
            PipelineUi.watchlistService.removeFromWatchlist(item, alsoRemoveOnServer = true)
        }
    }

    // Removes the watchlist item if present; otherwise clears any local
    // searching state.
    val onRemoveCurrentItem: () -> Unit = {
        if (existingItem != null) {
            onRemove(existingItem)
        } else {
            // There is no watchlist item id here, so searching state is cleared by TMDB id and
            // media type.
            PipelineUi.searchingStateManager.clearSearching(result.id, getWatchlistMediaType(result))
            state.didAdd.value = false
            state.showSearchingButton.value = false
        }
    }

    MacDetailPage(
        viewModel = viewModel,
        seriesId = result.id,
        title = result.title,
        watchlistItemId = existingItem?.id,
        sonarrId = existingItem?.sonarrId,
        tracksRecentlyViewed = true,
        statusBadge = {
            val visible = DiscoverBadgeHelper.shouldShowBadge(
                isInPlex = plexState.isInLibrary,
                existingItem = existingItem,
                isSearching = isCurrentlySearching,
                unmatchableItem = unmatchableItem,
            )
            val badgeStatus = DiscoverBadgeHelper.statusForBadge(
                isInPlex = plexState.isInLibrary,
                existingItem = existingItem,
                unmatchableItem = unmatchableItem,
            )
            val style = StatusPillStyle.large
            val itemId = when {
                // The pill's item id comes from the watchlist item first, then the unmatchable
                // item, then the searching manager's map. It may be null.
                existingItem != null -> existingItem.id
                unmatchableItem != null -> unmatchableItem.id
                else -> PipelineUi.searchingStateManager.titleToItemId[
                    tmdbKey(getWatchlistMediaType(result), result.id)
                ]
            }
            StatusPill(
                status = badgeStatus,
                style = style,
                itemId = itemId,
                modifier = Modifier.alpha(if (visible) 1f else 0f),
            )
        },
        actions = {
            DiscoverActionButtonsView(
                plexState = plexState,
                title = result.title,
                existingItem = existingItem,
                didAdd = state.didAdd.value,
                showSearchingButton = state.showSearchingButton.value,
                isSearchingByTmdbId = isCurrentlySearching,
                onAdd = onAddToWatchlist,
                onRemoveExisting = onRemove,
                onRemoveCurrent = onRemoveCurrentItem,
                unmatchableItem = unmatchableItem,
                onReRequest = { item ->
                    scope.launch { reRequestItem(item) }
                },
            )
        },
    )
}
