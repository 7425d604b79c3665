package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.core.pipeline.TrendingWindow
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

/**
 * Lays out the Discover page: one failure message for the whole page, or the Trending, What's
 * Popular and curated list sections.
 */
@Composable
private fun DiscoverRows(
    state: DiscoverState,
    searchService: DiscoverSearchService,
    pageFailure: Throwable?,
    trendingItems: List<TMDBSearchResult>,
    trendingContent: List<TMDBSearchResult>,
    trendingFailure: Throwable?,
    popularItems: List<TMDBSearchResult>,
    popularContent: List<TMDBSearchResult>,
    popularFailure: Throwable?,
    pageInset: Dp,
    pageTrailingInset: Dp,
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    open: (TMDBSearchResult) -> Unit,
) {
    // Retries launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.Lg),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.Xl),
    ) {
        // A page-level failure replaces every section, so row-level failures are only shown when
        // the page itself loaded.
        if (pageFailure != null) {
            // Remembered so the same retry lambda is reused across recompositions while state,
            // scope and service stay the same.
            val retry = remember(state, scope, searchService) {
                {
                    // Read when retry is invoked, so it uses the category selected at that moment
                    // rather than when the lambda was created.
                    val category = state.selectedPopularCategory
                    scope.launch {
                        retryDiscoverRows(searchService, category)
                    }
                    // Returns Unit instead of the launched Job, so the lambda's type is () ->
                    // Unit.
                    Unit
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DiscoverTokens.Dimension.D520),
                contentAlignment = Alignment.Center,
            ) {
                FailureMessage("Couldn't load Discover", pageFailure, retry)
            }
        } else {
            // Trending
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.Md)) {
                val options = TrendingWindow.entries.map { it to it.displayName }
                val onSelect = remember(state) { { w: TrendingWindow -> selectTrendingWindow(state, w) } }
                DiscoverSectionHeader(
                    title = "Trending",
                    options = options,
                    selected = state.selectedTrendingWindow,
                    onSelect = onSelect,
                    modifier = Modifier.padding(start = pageInset, end = pageTrailingInset),
                )
                // Content can be empty while items are not, so the placeholder gets loaded from
                // the items list to tell those cases apart.
                if (trendingContent.isNotEmpty()) {
                    // A region-keyed instance gives each region's row its own state.
            key("trending-${state.selectedRegion}") {
                    DiscoverPosterRow(trendingContent, isInWatchlist = isInWatchlist, open = open)
            }
            } else {
                    RowPlaceholder(
                        region = state.selectedRegion,
                        loaded = trendingItems.isNotEmpty(),
                        failure = trendingFailure,
                        what = "Trending",
                        retry = remember(scope, searchService) {
                            { scope.launch { retryTrendingRows(searchService) } }
                        },
                    )
                }
            }

            // What's Popular
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.Md)) {
                val options = PopularCategory.entries.map { it to it.displayName }
                val onSelect = remember(state) { { c: PopularCategory -> selectPopularCategory(state, c) } }
                DiscoverSectionHeader(
                    title = "What's Popular",
                    options = options,
                    selected = state.selectedPopularCategory,
                    onSelect = onSelect,
                    modifier = Modifier.padding(start = pageInset, end = pageTrailingInset),
                )
                if (popularContent.isNotEmpty()) {
                    // A region-keyed instance gives each region's row its own state.
            key("popular-${state.selectedRegion}") {
                        DiscoverPosterRow(popularContent, isInWatchlist = isInWatchlist, open = open)
            }
            } else {
                    RowPlaceholder(
                        region = state.selectedRegion,
                        loaded = popularItems.isNotEmpty(),
                        failure = popularFailure,
                        what = "What's Popular",
                        retry = remember(state, scope, searchService) {
                            {
                                // Read at call time, so a retry after switching category reloads
                                // the newly selected one.
                                val category = state.selectedPopularCategory
                                scope.launch { retryPopularRows(searchService, category) }
                                // Returns Unit instead of the launched Job, so the lambda's type
                                // is () -> Unit.
                                Unit
                            }
                        },
                    )
                }
            }

            // Curated lists
            CuratedListsSection(state, pageInset, pageTrailingInset, isInWatchlist, open)
        }
    }
}
