package ai.zallavel.desktop.discover

import ai.zallavel.core.discover.GenreAliasRegistry
import ai.zallavel.core.discover.NationalityAliasRegistry
import ai.zallavel.core.discover.SearchSuggestionEngine
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistVisibility
import ai.zallavel.core.pipeline.visibleWatchlistItems
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBPersonResult
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.detail.discoverDetailPage
import ai.zallavel.desktop.detail.pushActorPage
import ai.zallavel.desktop.detail.components.ActorDestination
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isInWatchlist(watchlistItems: List<WatchlistItem>, result: TMDBSearchResult): Boolean {
    // Both id and media type must match, so a hit with the same id but another media type is not
    // marked as saved.
    return watchlistItems.any {
        it.tmdbId == result.id && it.mediaType == result.watchlistMediaType
    }
}

/** Opens the detail page for a search result. */
private fun openResult(navigator: SettingsPaneNavigator, result: TMDBSearchResult) {
    navigator.push(discoverDetailPage(result, navigator))
}

private fun performSearch(
    state: DiscoverState,
    scope: CoroutineScope,
    searchService: DiscoverSearchService,
    settings: SettingsStore,
) {
    val trimmed = TMDBText.sanitizedSearchQuery(state.searchText)
    if (trimmed == null) {
        // A query that sanitizes to nothing starts no search; only spaces and tabs are trimmed
        // from the field.
        state.searchText = state.searchText.trim(' ', '\t')
        return
    }
    state.matchedGenre = GenreAliasRegistry.match(trimmed)
    state.matchedNationality = NationalityAliasRegistry.match(trimmed)
    // Set before launching so the UI shows the search and drops the stale suggestion at once.
    state.searching = true
    state.didYouMeanSuggestion = null
    scope.launch {
        try {
            searchService.search(trimmed)
            // Nothing found: retry once with the engine's preprocessed query, if it offers one.
            if (searchService.results.isEmpty() && searchService.personResults.isEmpty()) {
                SearchSuggestionEngine.preprocessQuery(trimmed)
                    ?.let { searchService.search(it) }
            }
            // Checked again after the retry; only when both searches found nothing is a local
            // suggestion offered, drawn from the watchlist titles visible in this household or
            // demo mode and from cached titles.
            if (searchService.results.isEmpty() && searchService.personResults.isEmpty()) {
                val visibility = WatchlistVisibility.current(PipelineUi.household, settings.isDemoMode())
                val watchlistTitles = visibleWatchlistItems(
                    PipelineUi.watchlistService.itemsFlow.value,
                    visibility,
                ).map { it.title }
                state.didYouMeanSuggestion = SearchSuggestionEngine.bestLocalMatch(
                    trimmed,
                    emptyList(),
                    watchlistTitles,
                    PipelineUi.tmdbContentCache.allCachedTitles(),
                )
            }
        } finally {
            // Cleared in finally so a failed or cancelled search never leaves the spinner stuck
            // on.
            state.searching = false
        }
    }
}

private fun onSearchTextChange(
    state: DiscoverState,
    searchService: DiscoverSearchService,
    newValue: String,
) {
    // Non-empty text that sanitizes to nothing clears the field entirely instead of being stored.
    if (newValue.isNotEmpty() && TMDBText.sanitizedSearchQuery(newValue) == null) {
        state.searchText = ""
        return
    }
    state.searchText = newValue
    // Emptying the field clears results and the genre and nationality matches, so no stale chips
    // remain.
    if (newValue.isEmpty()) {
        searchService.results = emptyList()
        searchService.personResults = emptyList()
        state.matchedGenre = null
        state.matchedNationality = null
    }
}

private fun DisposableEffectScope.rootTrailingEffect(
    navigator: SettingsPaneNavigator,
    state: DiscoverState,
): DisposableEffectResult {
    navigator.setRootTrailing {
        DiscoverRegionPicker(
            selectedRegion = state.selectedRegion,
            onRegionSelect = { state.selectedRegion = it },
            onFilter = {},
        )
    }
    // Clears the trailing slot when this view leaves so the picker does not outlive it.
    return onDispose { navigator.setRootTrailing(null) }
}

// ========== Actor page push ==========

/** Pushes the actor page for a person search result. */
private fun openActorPage(navigator: SettingsPaneNavigator, person: TMDBPersonResult) {
    pushActorPage(
        ActorDestination(person.id, person.name, person.profilePath),
        navigator,
    )
}

private fun selectSuggestion(
    state: DiscoverState,
    scope: CoroutineScope,
    searchService: DiscoverSearchService,
    settings: SettingsStore,
    suggestion: SearchSuggestionEngine.Suggestion,
) {
    state.searchText = suggestion.title
    performSearch(state, scope, searchService, settings)
}
