package ai.zallavel.desktop.discover

import ai.zallavel.core.discover.GenreAliasRegistry
import ai.zallavel.core.discover.NationalityAliasRegistry
import ai.zallavel.core.discover.SearchSuggestionEngine
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.DiscoverDeduplication
import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.core.pipeline.TMDbMediaType
import ai.zallavel.core.pipeline.TrendingWindow
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistVisibility
import ai.zallavel.core.pipeline.visibleWatchlistItems
import ai.zallavel.core.pipeline.watchlist.addToWatchlist
import ai.zallavel.core.pipeline.watchlist.hasAnyServerEnabled
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBPersonResult
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.detail.components.ActorDestination
import ai.zallavel.desktop.detail.discoverDetailPage
import ai.zallavel.desktop.detail.pushActorPage
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.pipeline.listsOpenNewList
import ai.zallavel.desktop.shell.SettingsCategory
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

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
        // changes, not on every recomposition. The reset happens only when the pane shows its root
        // page. Nothing needs releasing, so onDispose is empty.
        DisposableEffect(navigator) {
            if (navigator.top == null) {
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
 * The Discover page body: header, search field, and either the search results or the browse rows.
 */
@Composable
private fun DiscoverPageContent(
    standalone: Boolean,
    state: DiscoverState,
    searchService: DiscoverSearchService,
    scope: CoroutineScope,
    settings: SettingsStore,
    pageInset: Dp,
    pageTrailingInset: Dp,
    filteredResults: List<TMDBSearchResult>,
    navigator: SettingsPaneNavigator,
    pageFailure: Throwable?,
    trendingItems: List<TMDBSearchResult>,
    selectedTrendingItems: List<TMDBSearchResult>,
    popularItems: List<TMDBSearchResult>,
    selectedPopularItems: List<TMDBSearchResult>,
    watchlistItems: List<WatchlistItem>,
    personResults: List<TMDBPersonResult>,
    trendingFailure: Throwable?,
    popularFailures: Map<PopularCategory, Throwable>,
    error: String?,
    answeredQuery: String?,
) {
    // Embedded, the pane draws the title and the region picker sits in its root trailing slot;
    // standalone, the page draws its own header.
    if (!standalone) DisposableEffect(navigator) { rootTrailingEffect(navigator, state) }
    Column(Modifier.fillMaxWidth().padding(bottom = MacTokens.Spacing.xl)) {
        if (standalone) DiscoverHeader(state)
        OrgoSearchField(
            placeholder = "Search movies, TV shows and people",
            text = state.searchText,
            onTextChange = { onSearchTextChange(state, searchService, it) },
            onSubmit = { performSearch(state, scope, searchService, settings) },
            modifier = Modifier.padding(start = pageInset + MacTokens.Spacing.xl, end = pageTrailingInset + MacTokens.Spacing.xl),
        )
        // The toolbar works on the search results, so it shows only while there is a search.
        if (state.searchText.isNotEmpty()) DiscoverToolbar(state, filteredResults, pageInset, pageTrailingInset) {}
        when {
            state.isSearching -> LoadingView()
            state.searchText.isEmpty() -> DiscoverRows(
                state, searchService, pageFailure, trendingItems, selectedTrendingItems, trendingFailure,
                popularItems, selectedPopularItems, popularFailures[state.selectedPopularCategory],
                pageInset, pageTrailingInset, { isInWatchlist(watchlistItems, it) }, { openResult(navigator, it) },
            )
            filteredResults.isNotEmpty() || personResults.isNotEmpty() ||
                state.matchedGenre != null || state.matchedNationality != null -> {
                GenreNationalityCards(state.matchedGenre, state.matchedNationality, pageInset, pageTrailingInset)
                ActorCards(personResults, pageInset, pageTrailingInset) { openActorPage(navigator, it) }
                // In select mode a tap picks or drops the title instead of opening it.
                ResultsGrid(
                    answeredQuery, filteredResults, { isInWatchlist(watchlistItems, it) },
                    { if (!state.isSelectMode) openResult(navigator, it) else state.selectedItems = if (it.id in state.selectedItems) state.selectedItems - it.id else state.selectedItems + it.id },
                    { addToWatchlist(it, isInWatchlist(watchlistItems, it), scope) }, state.viewMode, { it.id in state.selectedItems },
                )
            }
            else -> NoResultsView(error, state.didYouMeanSuggestion, pageInset, pageTrailingInset) {
                selectSuggestion(state, scope, searchService, settings, it)
            }
        }
    }
}

// Toolbar above the discover results: the filter and view buttons with their
// dropdown menus, and the select-mode actions on the trailing side.
@Composable
internal fun DiscoverToolbar(
    state: DiscoverState,
    filteredResults: List<TMDBSearchResult>,
    pageInset: Dp,
    pageTrailingInset: Dp,
    onFilterChange: () -> Unit,
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = pageInset + MacTokens.Spacing.xl, end = pageTrailingInset + MacTokens.Spacing.xl)
            .padding(vertical = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each menu keeps its own open flag, and every item click closes its menu.
        val filterOpen = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            ToolbarButton(DiscoverGlyphs.line3HorizontalDecreaseCircle, "Filter", { selectedTypeSuffix(state, colors) }) {
                filterOpen.value = true
            }
            DropdownMenu(
                expanded = filterOpen.value,
                onDismissRequest = { filterOpen.value = false },
                containerColor = colors.menuSurface,
            ) {
                mediaTypeMenuItems(state, onFilterChange, filterOpen)
            }
        }
        val viewOpen = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            ToolbarButton(DiscoverGlyphs.symbol(state.viewMode.icon), "View") { viewOpen.value = true }
            DropdownMenu(
                expanded = viewOpen.value,
                onDismissRequest = { viewOpen.value = false },
                containerColor = colors.menuSurface,
            ) {
                viewModeMenuItems(state, viewOpen)
            }
        }
        // The weighted spacer takes the leftover width, pushing the select actions to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        // New content slides in from a quarter of its width to the right, and old content slides
        // out a quarter to the left. For 200 px of content, that is an offset of 50 px.
        AnimatedContent(
            targetState = state.isSelectMode,
            transitionSpec = {
                (fadeIn() + slideInHorizontally(initialOffsetX = { it / 4 }))
                    .togetherWith(fadeOut() + slideOutHorizontally(targetOffsetX = { -it / 4 }))
            },
            label = "selectMode",
        ) { isSelect ->
            DiscoverToolbarSelection(state, filteredResults, colors, this, isSelect)
        }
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


@Composable
internal fun LoadingView() {
    Column(
        modifier = Modifier.fillMaxWidth().height(DiscoverTokens.Dimension.d520),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DiscoverSpinner(scale = 1.5f)
        Text(
            text = "Searching TMDb...",
            style = MacType.body,
            color = Mac.colors.secondaryText,
        )
    }
}

/**
 * Results already in the watchlist are skipped. The add runs in a coroutine on scope, so this
 * returns before the item is stored.
 */
fun addToWatchlist(result: TMDBSearchResult, isInWatchlist: Boolean, scope: CoroutineScope) {
    if (isInWatchlist) return
    val service = PipelineUi.watchlistService
    if (!service.hasAnyServerEnabled) {
        // Nothing can store the item; only report it.
        scope.launch {
            AppLogger.warning("Cannot add to watchlist: No media servers configured")
        }
        return
    }
    scope.launch {
        // A year that is missing or not a plain integer string is sent as null rather than
        // stopping the add.
        service.addToWatchlist(
            tmdbId = result.id,
            title = result.title,
            year = result.year?.toIntOrNull(),
            posterPath = result.posterPath,
            overview = result.overview,
            mediaType = result.watchlistMediaType,
            unreleased = result.isUnreleased,
            originalLanguage = result.originalLanguage,
        )
    }
}

/** Filters a TMDB result list by media type and region. */
internal fun discoverSearchResults(
    results: List<TMDBSearchResult>,
    mediaType: TMDbMediaType,
    region: DiscoverRegion,
): List<TMDBSearchResult> = results.filter { result ->
    val matchesType = when (mediaType) {
        // With all, the type check is skipped, so a result with any mediaType value still passes
        // if its region matches.
        TMDbMediaType.all -> true
        TMDbMediaType.movie -> result.kind == TMDBMediaKind.MOVIE
        TMDbMediaType.tv -> result.kind == TMDBMediaKind.SERIES
    }
    // A result is kept only when both checks pass; input order is preserved.
    matchesType && region.matches(result)
}


internal fun isInWatchlist(watchlistItems: List<WatchlistItem>, result: TMDBSearchResult): Boolean {
    // Both id and media type must match, so a hit with the same id but another media type is not
    // marked as saved.
    return watchlistItems.any {
        it.tmdbId == result.id && it.mediaType == result.watchlistMediaType
    }
}

/** Opens the detail page for a search result. */
internal fun openResult(navigator: SettingsPaneNavigator, result: TMDBSearchResult) {
    navigator.push(discoverDetailPage(result, navigator))
}

internal fun performSearch(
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
    state.isSearching = true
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
                val visibility = WatchlistVisibility.current(PipelineUi.household, settings.isDemoMode)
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
            state.isSearching = false
        }
    }
}

internal fun onSearchTextChange(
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
    navigator.rootTrailing = {
        DiscoverRegionPicker(
            selectedRegion = state.selectedRegion,
            onSelect = { state.selectedRegion = it },
            onChange = {},
        )
    }
    // Clears the trailing slot when this view leaves so the picker does not outlive it.
    return onDispose { navigator.rootTrailing = null }
}

// ========== Actor page push ==========

/** Pushes the actor page for a person search result. */
internal fun openActorPage(navigator: SettingsPaneNavigator, person: TMDBPersonResult) {
    pushActorPage(
        ActorDestination(person.id, person.name, person.profilePath),
        navigator,
    )
}

internal fun selectSuggestion(
    state: DiscoverState,
    scope: CoroutineScope,
    searchService: DiscoverSearchService,
    settings: SettingsStore,
    suggestion: SearchSuggestionEngine.Suggestion,
) {
    state.searchText = suggestion.title
    performSearch(state, scope, searchService, settings)
}

@Composable
fun ResultsGrid(
    answeredQuery: String?,
    results: List<TMDBSearchResult>,
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    open: (TMDBSearchResult) -> Unit,
    onAdd: (TMDBSearchResult) -> Unit = {},
    viewMode: DiscoverViewMode = DiscoverViewMode.Grid,
    isSelected: (TMDBSearchResult) -> Boolean = { false },
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The caption appears only when a query was answered.
        if (answeredQuery != null) {
            Text(
                "Showing results for “$answeredQuery”",
                style = MacType.callout,
                color = Mac.colors.secondaryText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = MacTokens.Spacing.xl)
                    .padding(top = MacTokens.Spacing.xl),
            )
        }
        AnimatedContent(viewMode, transitionSpec = { viewModeTransform(this) }, label = "viewMode") { mode ->
            if (mode == DiscoverViewMode.Grid) {
                DiscoverAdaptiveGrid(results, Modifier.padding(MacTokens.Spacing.xl)) { result, width ->
                    DiscoverResultCard(
                        result = result,
                        modifier = Modifier.width(width).selectedBorder(isSelected(result)),
                        isInWatchlist = isInWatchlist(result),
                        onTap = { open(result) },
                        onAdd = { onAdd(result) },
                    )
                }
            } else {
                Column(Modifier.padding(MacTokens.Spacing.xl), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    results.forEach { result ->
                        DiscoverResultRow(result, isInWatchlist(result), Modifier.selectedBorder(isSelected(result))) { open(result) }
                    }
                }
            }
        }
    }
}

/** An accent outline around a picked result while selecting. */
private fun Modifier.selectedBorder(selected: Boolean): Modifier =
    if (selected) border(MacTokens.Border.thick, MacColors.accent, RoundedCornerShape(MacTokens.Corner.lg)) else this

/** One result in the list view: a small poster beside the title, kind and year. */
@Composable
private fun DiscoverResultRow(result: TMDBSearchResult, isInWatchlist: Boolean, modifier: Modifier, onTap: () -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(DiscoverColors.posterCardBackground(Mac.colors))
            .clickable(role = Role.Button, onClick = onTap)
            .padding(MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(DiscoverTokens.Dimension.d44).aspectRatio(2f / 3f).clip(RoundedCornerShape(MacTokens.Corner.sm))) {
            PosterImage(result.posterPath?.let { "$tmdbImageBase/w185$it" }, if (result.isMovie) "film" else "tv")
        }
        PosterCardInfo(result.title, if (result.isMovie) "Movie" else "TV Show", result.year, extraInfo = {}, trailing = {
            if (isInWatchlist) Text("Pending", style = MacType.caption, color = Mac.colors.secondaryText)
        })
    }
}

@Composable
fun DiscoverAdaptiveGrid(
    results: List<TMDBSearchResult>,
    modifier: Modifier = Modifier,
    card: @Composable (TMDBSearchResult, Dp) -> Unit,
) {
    // Adding one gap to the width lets n cards with n-1 gaps between them divide evenly. With a
    // 700dp width, 16dp gap and 160dp minimum: 716 / 176 gives 4 columns, and each card is (700 -
    // 48) / 4 = 163dp.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Fit as many minimum-width cards per row as the available width allows, at least one.
        val columns = (((maxWidth + MacTokens.Spacing.lg) /
            (DiscoverTokens.Grid.minimum + MacTokens.Spacing.lg))
            .toInt()
            .coerceAtLeast(1))
        val cardWidth = ((maxWidth - (MacTokens.Spacing.lg * (columns - 1))) / columns)
            .coerceAtLeast(DiscoverTokens.Grid.minimum)
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)) {
            // chunked needs a positive size, which the at-least-one floor guarantees; empty
            // results draw no rows.
            results.chunked(columns).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)) {
                    rowItems.forEach { result -> card(result, cardWidth) }
                    // Spacers pad a short last row so its cards line up with the full rows above.
                    repeat(columns - rowItems.size) {
                        Spacer(Modifier.width(cardWidth))
                    }
                }
            }
        }
    }
}

/**
 * Lays out the Discover page: one failure message for the whole page, or the Trending, What's
 * Popular and curated list sections.
 */
@Composable
internal fun DiscoverRows(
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
            .padding(vertical = MacTokens.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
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
                        DiscoverRowsTrendingAndPopularLoader(searchService, category).load()
                    }
                    // Returns Unit instead of the launched Job, so the lambda's type is () ->
                    // Unit.
                    Unit
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DiscoverTokens.Dimension.d520),
                contentAlignment = Alignment.Center,
            ) {
                FailureMessage("Couldn't load Discover", pageFailure, retry)
            }
        } else {
            // Trending
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                val options = TrendingWindow.entries.map { it to it.displayName }
                val onSelect = remember(state) { { w: TrendingWindow -> selectTrendingWindow(state, w) } }
                DiscoverSectionHeader(
                    title = "Trending",
                    options = options,
                    selection = state.selectedTrendingWindow,
                    onSelect = onSelect,
                    modifier = Modifier.padding(start = pageInset, end = pageTrailingInset),
                )
                // Content can be empty while items are not, so the placeholder gets loaded from
                // the items list to tell those cases apart.
                if (trendingContent.isNotEmpty()) {
                    // A region-keyed instance gives each region's row its own state.
            key("trending-${state.selectedRegion}") {
                    DiscoverPosterRow(trendingContent, isInWatchlist = isInWatchlist, onTap = open)
            }
            } else {
                    RowPlaceholder(
                        region = state.selectedRegion,
                        loaded = trendingItems.isNotEmpty(),
                        failure = trendingFailure,
                        what = "Trending",
                        retry = remember(scope, searchService) {
                            { scope.launch { DiscoverRowsTrendingLoader(searchService).load() } }
                        },
                    )
                }
            }

            // What's Popular
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                val options = PopularCategory.entries.map { it to it.displayName }
                val onSelect = remember(state) { { c: PopularCategory -> selectPopularCategory(state, c) } }
                DiscoverSectionHeader(
                    title = "What's Popular",
                    options = options,
                    selection = state.selectedPopularCategory,
                    onSelect = onSelect,
                    modifier = Modifier.padding(start = pageInset, end = pageTrailingInset),
                )
                if (popularContent.isNotEmpty()) {
                    // A region-keyed instance gives each region's row its own state.
            key("popular-${state.selectedRegion}") {
                        DiscoverPosterRow(popularContent, isInWatchlist = isInWatchlist, onTap = open)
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
                                scope.launch { DiscoverRowsPopularLoader(searchService, category).load() }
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

// Placeholder for one discover region's row: an empty-state message once loaded,
// an error message with retry on failure, otherwise a loading spinner.
@Composable
internal fun RowPlaceholder(
    region: DiscoverRegion,
    loaded: Boolean,
    failure: Throwable?,
    what: String,
    emptyText: String? = null,
    retry: () -> Unit,
) {
    // Every state gets the same fixed height, so the row keeps one size across loading, error and
    // empty.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DiscoverTokens.Dimension.d360),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: loaded is checked first, so a non-null failure is ignored once loaded is
        // true. With neither set, the spinner shows.
        when {
            loaded -> Text(
                text = emptyText ?: "No ${region.displayLabel} titles in $what right now.",
                color = Mac.colors.secondaryText,
                style = MacType.body,
            )
            failure != null -> FailureMessage(
                title = "Couldn't load $what",
                failure = failure,
                retry = retry,
            )
            else -> DiscoverSpinner(accessibilityLabel = "Loading $what")
        }
    }
}

@Composable
internal fun CuratedListsSection(
    state: DiscoverState,
    pageInset: Dp,
    pageTrailingInset: Dp,
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    open: (TMDBSearchResult) -> Unit,
) {
    val store = PipelineUi.curatedListStore
    val scope = rememberCoroutineScope()
    // Counts emissions from store.changes and restarts from zero if a different store is passed.
    val revision by produceState(0, store) { store.changes.collect { value += 1 } }
    // Reading the revision recomposes this section whenever the store reports a change.
    revision
    val lists = store.pinnedLists
    // Falls back to the first pinned list when the selected ID is null or matches no pinned list,
    // so activeList is null only when nothing is pinned.
    val activeList = lists.firstOrNull { it.id == state.selectedListID } ?: lists.firstOrNull()

    // Unit key: load runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { store.load() }
    // Keyed on the list ID so selecting another list loads its items; nothing loads while no list
    // is pinned.
    LaunchedEffect(activeList?.id) { activeList?.id?.let { store.loadItems(it) } }

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        if (activeList != null) {
            val pageHorizontalPadding = Modifier
                .padding(start = pageInset, end = pageTrailingInset)

            DiscoverSectionHeader(
                title = "Your lists",
                options = lists.map { it.id to it.name },
                selection = activeList.id,
                onSelect = remember(state) { { value -> selectCuratedList(state, value) } },
                modifier = pageHorizontalPadding,
            )

            val movies = store.items(activeList.id)
            if (movies.isNotEmpty()) {
                // Keying on the list ID keeps remembered row state from carrying over when another
                // list is selected.
                key("list-${activeList.id}") {
                    DiscoverPosterRow(
                        results = movies,
                        isInWatchlist = isInWatchlist,
                        onTap = open,
                    )
                }
            } else {
                RowPlaceholder(
                    region = state.selectedRegion,
                    loaded = store.hasItems(activeList.id),
                    failure = store.itemsFailure(activeList.id)?.let(::CuratedListLoadFailure),
                    what = activeList.name,
                    emptyText = "Nothing matches ${activeList.name} right now.",
                    retry = remember(scope, store, activeList) {
                        {
                            scope.launch { CuratedListItemsLoader(store, activeList).load() }
                        }
                    },
                )
            }
        } else if (store.lists.isEmpty()) {
            val pageHorizontalPadding = Modifier
                .padding(start = pageInset, end = pageTrailingInset)

            DiscoverSectionHeader(
                title = "Your lists",
                options = emptyList(),
                selection = "",
                onSelect = remember { { value -> ignoreCuratedList(value) } },
                modifier = pageHorizontalPadding,
            )

            val loadFailure = store.loadFailure
            if (loadFailure != null) {
                RowPlaceholder(
                    region = state.selectedRegion,
                    loaded = false,
                    failure = CuratedListLoadFailure(loadFailure),
                    what = "your lists",
                    retry = remember(scope, store) {
                        {
                            scope.launch { CuratedListReloader(store).reload() }
                        }
                    },
                )
            } else if (!store.hasLoaded && !store.isDemo) {
                RowPlaceholder(
                    region = state.selectedRegion,
                    loaded = false,
                    failure = null,
                    what = "your lists",
                    retry = remember { {} },
                )
            } else {
                // Reached once loading finished with no lists, or in demo mode.
                BrowseCard(
                    icon = "list.bullet.rectangle",
                    title = "Lists you make show up here",
                    subtitle = "A list saves a filter and keeps its titles up to date.",
                    modifier = pageHorizontalPadding,
                    showsChevron = false,
                    actionTitle = "New List",
                    action = remember {
                        {
                            // The new-list flag is set before the Settings screen opens on Lists.
                            PipelineUi.settings.listsOpenNewList = true
                            PipelineUi.shellModel.openSettings(SettingsCategory.Lists)
                        }
                    },
                )
            }
        }
    }
}

// Small composables for menu entries and result cells, plus the small
// callbacks that update discover state or describe browse actions.

// MARK: - Utility helpers

internal fun selectTrendingWindow(state: DiscoverState, window: TrendingWindow) { state.selectedTrendingWindow = window }

internal fun selectPopularCategory(state: DiscoverState, cat: PopularCategory) { state.selectedPopularCategory = cat }

/**
 * Any id is stored as is, with no check that the list exists.
 */
private fun selectCuratedList(state: DiscoverState, id: String) { state.selectedListID = id }

// Selection callback that deliberately does nothing.
private fun ignoreCuratedList(id: String) { }

/**
 * Assigning replaces any contentDescription already set on this node with the action title.
 */
private fun SemanticsPropertyReceiver.setActionDescription(actionTitle: String) {
    contentDescription = actionTitle
}

@Composable
private fun MenuEntryCheckmark(colors: MacPalette) {
    MacGlyph(
        glyph = MacGlyphs.checkmark,
        size = MacTokens.IconSize.sm,
        tint = colors.accent,
    )
}

@Composable
private fun MenuEntryLabel(colors: MacPalette, label: String) {
    Text(
        text = label,
        color = colors.primaryText,
        style = MacType.body,
    )
}

/**
 * Watchlist membership is evaluated at each composition and handed to the card as its library
 * flag.
 */
@Composable
private fun ResultsGridCell(
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    open: (TMDBSearchResult) -> Unit,
    result: TMDBSearchResult,
    cellWidth: Dp,
) {
    // The tap lambda is remembered per open/result pair, so recompositions pass the card the same
    // instance; a new result or callback creates a new one.
    DiscoverResultCard(
        result = result,
        isInWatchlist = isInWatchlist(result),
        onTap = remember(open, result) { { open(result) } },
        modifier = Modifier.width(cellWidth),
    )
}

private fun knownForTitle(entry: TMDBPersonResult.KnownForEntry): CharSequence = entry.displayTitle
