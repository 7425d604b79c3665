package ai.zallavel.desktop.discover

import ai.zallavel.core.discover.GenreSearchMatch
import ai.zallavel.core.discover.NationalitySearchMatch
import ai.zallavel.core.discover.SearchSuggestionEngine
import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.core.pipeline.TMDbMediaType
import ai.zallavel.core.pipeline.TrendingWindow
import ai.zallavel.core.pipeline.watchlist.hasAnyServerEnabled
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.pipeline.PipelineUi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

/**
 * Shared mutable state for the Discover screen.
 *
 * Each state variable is individually observable by Compose.
 */
internal class DiscoverState {
    var searchText by mutableStateOf("")
    var selectedMediaType by mutableStateOf(TMDbMediaType.all)
    var selectedPopularCategory by mutableStateOf(PopularCategory.streaming)
    var selectedTrendingWindow by mutableStateOf(TrendingWindow.today)
    var isSearching by mutableStateOf(false)
    var matchedGenre by mutableStateOf<GenreSearchMatch?>(null)
    var matchedNationality by mutableStateOf<NationalitySearchMatch?>(null)
    var viewMode by mutableStateOf(DiscoverViewMode.Grid)
    var isSelectMode by mutableStateOf(false)
    /**
     * The set is read-only, so a selection change must assign a new set. Compose is notified only
     * on reassignment, never on changes inside the value.
     */
    var selectedItems by mutableStateOf(emptySet<Int>())
    var selectedRegion by mutableStateOf(DiscoverRegion.domestic)
    var didYouMeanSuggestion by mutableStateOf<SearchSuggestionEngine.Suggestion?>(null)

    /** ID of the selected list; null when none is selected. */
    var selectedListID by mutableStateOf<String?>(null)

    /**
     * Hands the selected titles among [results] to Requests; the number handed on, none when no
     * Radarr or Sonarr is connected to request them from.
     */
    fun saveSelectedMedia(results: List<TMDBSearchResult>, scope: CoroutineScope): Int {
        if (!PipelineUi.watchlistService.hasAnyServerEnabled) return 0
        val picked = results.filter { it.id in selectedItems }
        picked.forEach { addToWatchlist(it, isInWatchlist = false, scope = scope) }
        return picked.size
    }

    /** Clears the search, filters and selection, as when the page is entered afresh. */
    fun resetForEntry() {
        searchText = ""
        selectedMediaType = TMDbMediaType.all
        selectedRegion = DiscoverRegion.domestic
        isSelectMode = false
        selectedItems = emptySet()
        didYouMeanSuggestion = null
    }
}
