package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.DiscoverDeduplication
import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.core.pipeline.TrendingWindow
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.shell.SettingsNavItem
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop

@Composable
fun DiscoverView(
    navigator: SettingsPaneNavigator,
    standalone: Boolean = false,
    onClose: () -> Unit = {},
) {
    // remember keeps one service and one state per composition, so selections and results survive
    // recomposition but not leaving the screen.
    val searchService = remember {
        DiscoverSearchService(PipelineUi.tmdbClient, PipelineUi.tmdbContentCache)
    }
    val state = remember { DiscoverState() }
    val scope = rememberCoroutineScope()
    // Embedded pages get no inset. Standalone pages pad both edges equally.
    val pageInset = if (standalone) MacTokens.Spacing.xl else 0.dp
    val pageTrailingInset = pageInset

    val results by searchService.resultsFlow.collectAsState()
    val personResults by searchService.personResultsFlow.collectAsState()
    val trendingToday by searchService.trendingTodayFlow.collectAsState()
    val trendingWeek by searchService.trendingWeekFlow.collectAsState()
    val popularStreaming by searchService.popularStreamingFlow.collectAsState()
    val popularOnTV by searchService.popularOnTVFlow.collectAsState()
    val popularInTheaters by searchService.popularInTheatersFlow.collectAsState()
    val error by searchService.errorFlow.collectAsState()
    val answeredQuery by searchService.answeredQueryFlow.collectAsState()
    val trendingFailure by searchService.trendingFailureFlow.collectAsState()
    val popularFailures by searchService.popularFailuresFlow.collectAsState()
    val watchlistItems by PipelineUi.watchlistService.itemsFlow.collectAsState()
    val settings = PipelineUi.settings

    // Both windows are collected at all times, so switching windows only picks the other list.
    val trendingItems = when (state.selectedTrendingWindow) {
        TrendingWindow.today -> trendingToday
        TrendingWindow.thisWeek -> trendingWeek
    }

    val popularItems = when (state.selectedPopularCategory) {
        PopularCategory.streaming -> popularStreaming
        PopularCategory.onTV -> popularOnTV
        PopularCategory.inTheaters -> popularInTheaters
    }
    // Region filter for the trending and popular rows; the popular row also drops
    // entries already shown in the trending row.
    val selectedTrendingItems = trendingItems.filter { state.selectedRegion.matches(it) }
    val popularMatchingRegion = popularItems.filter { state.selectedRegion.matches(it) }
    // Duplicates are checked against the region-filtered trending row, so only items actually
    // visible in trending are removed from popular.
    val selectedPopularItems = DiscoverDeduplication
        .removeTrendingDuplicates(popularMatchingRegion, selectedTrendingItems)

    val filteredResults = discoverSearchResults(
        results,
        state.selectedMediaType,
        state.selectedRegion,
    )

    // Page-level failure: only when both rows are empty and the popular fetch failed.
    val pageFailure =
        if (trendingItems.isEmpty() &&
            popularItems.isEmpty() &&
            popularFailures[state.selectedPopularCategory] != null
        ) {
            // The condition tests the unfiltered rows, so a region filter that empties both rows
            // is not reported as a failure. The value shown here may itself be null.
            trendingFailure
        } else {
            null
        }

    // The Unit key runs this once each time the view enters composition, and leaving cancels it.
    LaunchedEffect(Unit) {
        searchService.loadTrendingContent()
        searchService.loadPopularContent(state.selectedPopularCategory)
    }

    // Reload the popular row whenever the category changes after the initial load.
    LaunchedEffect(Unit) {
        // snapshotFlow emits the current category first, and the effect above already loads it, so
        // drop(1) skips that emission. Without it the initial category would be fetched twice.
        snapshotFlow { state.selectedPopularCategory }
            .drop(1)
            .collect { category -> searchService.loadPopularContent(category) }
    }

    // Reset the page's selections when it is entered from the sidebar.
    if (!standalone) {
        // Keyed on navigator, this runs on first composition and when the navigator instance
        // changes, not on every recomposition. The reset happens only when STREAM is the selected
        // item. Nothing needs releasing, so onDispose is empty.
        DisposableEffect(navigator) {
            if (navigator.state.selectedItem == SettingsNavItem.STREAM) {
                state.resetForEntry()
            }
            onDispose { }
        }
    }

    val page: @Composable () -> Unit = {
        DiscoverPageContent(
            standalone,
            state,
            searchService,
            scope,
            settings,
            pageInset,
            pageTrailingInset,
            filteredResults,
            navigator,
            pageFailure,
            trendingItems,
            selectedTrendingItems,
            popularItems,
            selectedPopularItems,
            watchlistItems,
            personResults,
            trendingFailure,
            popularFailures,
            error,
            answeredQuery,
        )
    }
    // The embedded page draws only its content. The scroll container, scrollbar and Close button
    // exist only in standalone mode.
    if (!standalone) {
        page()
        return
    }
    val colors = Mac.colors
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize().macBackground(colors)) {
        Box(Modifier.fillMaxSize().scrollFade(scroll).verticalScroll(scroll)) {
            page()
        }
        MacScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        Text(
            "Close",
            style = MacType.title3Semibold,
            color = colors.onFill,
            modifier =
                Modifier.align(Alignment.BottomEnd)
                    .padding(MacTokens.Spacing.xl)
                    .clip(CircleShape)
                    .background(colors.accentFill)
                    .clickable(role = Role.Button, onClick = onClose)
                    .padding(
                        horizontal = MacTokens.Spacing.xl,
                        vertical = MacTokens.Spacing.base,
                    ),
        )
    }
}

/**
 * Every kind other than MOVIE maps to series.
 */
internal val TMDBSearchResult.watchlistMediaType: MediaType
    get() {
        return if (kind == TMDBMediaKind.MOVIE) {
            MediaType.movie
        } else {
            MediaType.series
        }
    }
