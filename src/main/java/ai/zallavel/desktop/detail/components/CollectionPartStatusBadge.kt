package ai.zallavel.desktop.detail.components

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.sharesTMDBNumbering
import ai.zallavel.core.rename.tmdbKey
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.detail.PlexLibraryState
import ai.zallavel.desktop.detail.StatusPill
import ai.zallavel.desktop.detail.StatusPillStyle
import ai.zallavel.desktop.pipeline.PipelineUi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

@Composable
fun CollectionPartStatusBadge(
    displayResult: TMDBSearchResult,
    settings: SettingsStore,
    modifier: Modifier = Modifier,
) {
    val watchlist = PipelineUi.watchlistService
    val searchingManager = PipelineUi.searchingStateManager
    val items by watchlist.itemsFlow.collectAsState()
    val searchingItems by searchingManager.searchingItemsFlow.collectAsState()
    val watchlistMediaType = if (displayResult.kind == TMDBMediaKind.MOVIE) MediaType.movie else MediaType.series
    val existing = items.firstOrNull { it.tmdbId == displayResult.id && it.mediaType == watchlistMediaType }
    val unmatchable = items.firstOrNull {
        it.tmdbId == displayResult.id &&
            sharesTMDBNumbering(it.mediaType, watchlistMediaType) &&
            it.status == WatchlistStatus.unmatchable
    }
    val plexState = remember(displayResult.id, displayResult.kind, settings) {
        PlexLibraryState(
            tmdbId = displayResult.id,
            isMovie = displayResult.kind == TMDBMediaKind.MOVIE,
            settings = settings,
        )
    }
    // Keyed on searchingItems so the lookup reruns whenever the searching flow emits.
    val isSearching = remember(searchingItems, displayResult.id) {
        searchingManager.isSearching(displayResult.id, watchlistMediaType)
    }
    val hasMeaningfulState = plexState.isInLibrary || existing != null || isSearching || unmatchable != null
    // Precedence: an unmatchable entry wins over library presence, and library presence wins over
    // any other watchlist status.
    val status = when {
        existing?.status == WatchlistStatus.unmatchable -> WatchlistStatus.unmatchable
        // With no exact-type entry, an unmatchable entry of a type with shared TMDB numbering
        // still marks the title unmatchable.
        existing == null && unmatchable != null -> WatchlistStatus.unmatchable
        plexState.isInLibrary -> WatchlistStatus.organized
        existing != null -> existing.status ?: WatchlistStatus.watchlist
        else -> WatchlistStatus.watchlist
    }
    // Falls back to the searching manager's id when no watchlist entry exists.
    val itemId = existing?.id
        ?: if (unmatchable != null) unmatchable.id
        else searchingManager.titleToItemId[tmdbKey(watchlistMediaType, displayResult.id)]
    // Alpha 0 instead of skipping the pill keeps its space reserved, so the layout doesn't shift
    // when state appears.
    StatusPill(
        status = status,
        style = StatusPillStyle.large,
        itemId = itemId,
        modifier = modifier.alpha(if (hasMeaningfulState) 1f else 0f),
    )
}
