package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.HouseholdMemberRef
import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistMediaTypeFilter
import ai.zallavel.core.pipeline.WatchlistSortOrder
import ai.zallavel.core.pipeline.WatchlistVisibility
import ai.zallavel.core.pipeline.visibleWatchlistItems
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.hasAnyServerEnabled
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.core.pipeline.watchlistItemKey
import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.detail.watchlistDetailPage
import ai.zallavel.desktop.discover.OrgoSearchField
import ai.zallavel.desktop.hub.OrgoInlineConfirmation
import ai.zallavel.desktop.pipeline.PipelineShell
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Requests page: the filter/sort controls above a grid of watchlist requests.
 *
 * Built from:
 *   - [RequestsComputation] — filtering, sorting and member counts
 *   - [FilterSection] — the search, status, media-type, sort and selection bar
 *   - [WatchlistPosterCard] — the poster tile
 *   - [EmptyStateView] / [LoadFailureView] / [NoServersEnabledView] — the empty and error panels
 */
@Composable
fun WatchlistSettingsView(
    navigator: SettingsPaneNavigator,
    onOpenDiscover: () -> Unit,
) {
    val service = PipelineUi.watchlistService
    val settings = PipelineUi.settings
    val household = PipelineUi.household
    val householdRevision = rememberHouseholdRevision()

    val allItems by service.itemsFlow.collectAsState()
    val loadFailure by service.loadFailureFlow.collectAsState()
    val scope = rememberCoroutineScope()

    val selectedItemsState = remember { mutableStateOf<Set<UUID>>(emptySet()) }
    var selectedItems by selectedItemsState
    var filterStatus by remember { mutableStateOf(WatchlistFilterStatus.all) }
    var filterMediaType by remember { mutableStateOf(WatchlistMediaTypeFilter.all) }
    var sortOrder by remember { mutableStateOf(WatchlistSortOrder.dateAdded) }
    var filterMember by remember { mutableStateOf<String?>(null) }
    var searchText by remember { mutableStateOf("") }
    val isSelectionModeState = remember { mutableStateOf(false) }
    var isSelectionMode by isSelectionModeState
    var showingDeleteConfirmation by remember { mutableStateOf(false) }

    // Demo mode is part of visibility, so the visible set follows both the household and demo
    // state.
    val visibility = WatchlistVisibility.current(household, settings.isDemoMode)
    val visibleItems = visibleWatchlistItems(allItems, visibility)

    // Remembered once so the same key function is passed on every recomposition.
    val itemKey = remember { { tmdbId: Int -> mediaItemKey(tmdbId) } }
    // householdRevision is a key so member counts and member filtering refresh when the household
    // changes even if the items and filters did not.
    val computed = remember(
        visibleItems, filterStatus, filterMediaType, sortOrder, filterMember, searchText, visibility, householdRevision,
    ) {
        RequestsComputation.compute(
            allItems = visibleItems,
            filterStatus = filterStatus,
            filterMediaType = filterMediaType,
            sortOrder = sortOrder,
            filterMember = filterMember,
            searchText = searchText,
            visibility = visibility,
            itemKey = itemKey,
        )
    }
    val filteredItems = computed.filtered

    // Hides the confirmation whenever the selection empties, so a "Remove 0" prompt is never left
    // on screen.
    LaunchedEffect(selectedItems) {
        if (selectedItems.isEmpty()) showingDeleteConfirmation = false
    }
    // Keyed on emptiness only, so this reruns when the list flips between empty and non-empty, not
    // on every item change.
    LaunchedEffect(allItems.isEmpty()) { PipelineShell.openPreview(allItems, navigator = navigator) }

    // Removes the selected requests and leaves selection mode.
    fun deleteSelectedItems() {
        // Snapshot the visible selected items before the selection is cleared below, because the
        // coroutine runs later. Ids selected but no longer visible are never deleted.
        val toDelete = visibleItems.filter { it.id in selectedItems }
        scope.launch { toDelete.forEach { service.delete(it) } }
        selectedItems = emptySet()
        isSelectionMode = false
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Demo mode skips the no-servers panel so the page can still be shown without a server.
        if (!service.hasAnyServerEnabled && !settings.isDemoMode) {
            NoServersEnabledView()
        } else {
            // Remembered so each callback keeps one instance across recompositions. They write to
            // the state holders, so they stay current.
            val onSearch = remember { { value: String -> searchText = value } }
            val onStatus = remember { { value: WatchlistFilterStatus -> filterStatus = value } }
            val onMediaType = remember { { value: WatchlistMediaTypeFilter -> filterMediaType = value } }
            val onSort = remember { { value: WatchlistSortOrder -> sortOrder = value } }
            val onMember = remember { { value: String? -> filterMember = value } }
            // The member filter is offered only when visibility allows it, other members exist,
            // and selection mode is off.
            val canFilterByMember = visibility.canFilterByMember &&
                household.hasOtherMembers && !isSelectionMode

            FilterSection(
                searchText = searchText,
                onSearchText = onSearch,
                computed = computed,
                filterStatus = filterStatus,
                onFilterStatus = onStatus,
                filterMediaType = filterMediaType,
                onFilterMediaType = onMediaType,
                sortOrder = sortOrder,
                onSortOrder = onSort,
                filterMember = filterMember,
                onFilterMember = onMember,
                showsMemberFilter = canFilterByMember,
                isSelectionMode = isSelectionMode,
                showingDeleteConfirmation = showingDeleteConfirmation,
                selectedCount = selectedItems.size,
                filteredCount = filteredItems.size,
                onEnterSelection = { isSelectionMode = true; selectedItems = emptySet() },
                onShowActivity = { navigator.push(activityFeedPage(navigator)) },
                onToggleSelectAll = { toggleSelectAll(filteredItems, selectedItemsState) },
                onRemove = { showingDeleteConfirmation = true },
                onCancelSelection = { isSelectionMode = false; selectedItems = emptySet() },
                householdRevision = householdRevision,
            )

            if (showingDeleteConfirmation) {
                OrgoInlineConfirmation(
                    message = removalQuestion(selectedItems.size),
                    confirmTitle = "Remove ${selectedItems.size}",
                    onCancel = { showingDeleteConfirmation = false },
                    onConfirm = {
                        showingDeleteConfirmation = false
                        deleteSelectedItems()
                    },
                    modifier = Modifier.padding(bottom = MacTokens.Spacing.md),
                )
            }

            if (filteredItems.isEmpty()) {
                val loadFailureValue = loadFailure
                // The failure panel appears only when nothing is visible at all. If items exist
                // but the filters hide them all, the empty state is shown instead.
                if (visibleItems.isEmpty() && loadFailureValue != null) {
                    LoadFailureView(failure = loadFailureValue, onRetry = { scope.launch { service.retry() } })
                } else {
                    // Clearing resets only the status and search text. Media type, sort order and
                    // member filter stay as set.
                    val onClear = remember { {
                        filterStatus = WatchlistFilterStatus.all
                        searchText = ""
                    } }
                    EmptyStateView(
                        filterStatus = filterStatus,
                        onOpenDiscover = onOpenDiscover,
                        onShowAll = onClear,
                    )
                }
            } else {
                // Fixed-width grid: short rows are padded with spacers to COLUMN_COUNT cells.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = MacTokens.Spacing.sm, bottom = MacTokens.Spacing.md),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
                ) {
                    filteredItems.chunked(COLUMN_COUNT).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
                        ) {
                            row.forEach { item ->
                                val memberCount = computed.memberCounts[watchlistItemKey(item)] ?: 1
                                val isSelected = selectedItems.contains(item.id)
                                val addedAttributed = HouseholdMemberLabel.shows(item.addedByUserId, memberCount)
                                WatchlistPosterCard(
                                    item = item,
                                    isSelected = isSelected,
                                    isSelectionMode = isSelectionMode,
                                    posterImageWidth = "w500",
                                    memberCount = memberCount,
                                    holdsMemberLine = addedAttributed,
                                    resume = WatchlistPosterCard.resumePoint(
                                        PipelineUi.watchProgressCache.record(item.tmdbId),
                                    ),
                                    onTap = { handleItemTap(navigator, isSelectionModeState, selectedItemsState, item) },
                                    onLongPress = { handleLongPress(isSelectionModeState, selectedItemsState, item) },
                                    onRemove = { scope.launch { service.delete(item) } },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Pads a short last row so every tile keeps the same width. For
                            // example, 10 items give rows of 4, 4 and 2, and the last row gets 2
                            // spacers.
                            repeat(COLUMN_COUNT - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

private fun removalQuestion(count: Int): String {
    // Only a count of exactly 1 is singular, so 0 reads "requests".
    val noun = if (count == 1) "request" else "requests"
    return "Remove $count $noun? Anything already in your library stays. This can't be undone."
}

private const val COLUMN_COUNT = 4

// Empty-state block that tells the user no media servers are configured
// and lists the integrations to connect.
@Composable
private fun NoServersEnabledView() {
    val C = Mac.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Because the column uses spacedBy, this spacer also gets an xl gap after it, so the top
        // offset is xl padding plus sm plus xl spacing. The closing spacer mirrors this at the
        // bottom.
        Spacer(Modifier.height(MacTokens.Spacing.sm))

        // Large icon
        MacGlyph(
            MacGlyphs.exclamationTriangleFill,
            RequestsTokens.Size.iconJumbo,
            tint = C.signalOrangeText,
            modifier =
                Modifier.semantics {
                    // The glyph is only decorative, so it is hidden from screen readers; the
                    // heading and body text below carry the whole message.
                    hideFromAccessibility()
                },
        )

        // Content
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "No Media Servers Configured",
                style = MacType.title2Semibold,
                color = C.primaryText,
                modifier =
                    Modifier.semantics {
                        // Marking the title as a heading lets screen-reader users jump straight to
                        // this empty state.
                        heading()
                    },
            )
            Text(
                "Connect at least Radarr (for movies) or Sonarr (for TV shows) to start adding items to your requests.",
                style = MacType.body,
                color = C.secondaryText,
                textAlign = TextAlign.Center,
            )
        }

        // Instructions box
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Go to Settings > Integrations to connect:",
                style = MacType.callout,
                color = C.secondaryText,
            )
            // The background is applied before the padding, so the md padding falls inside the
            // tinted rounded box. Rows are start-aligned inside it while the parent column keeps
            // the box itself centred.
            Column(
                modifier =
                    Modifier
                        .background(C.inputFieldBackground, RoundedCornerShape(MacTokens.Corner.base))
                        .padding(MacTokens.Spacing.md),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each server row gets its own tint so movies and TV shows read as separate
                // integrations.
                ServerRow(HubSheetGlyphs.filmFill, RequestsColors.link(C), "Radarr - for movies")
                ServerRow(HubSheetGlyphs.tvFill, NamingFoldersColors.iconAccent(C), "Sonarr - for TV shows")
            }
        }

        Spacer(Modifier.height(MacTokens.Spacing.sm))
    }
}

// A row with a tinted icon followed by a label.
@Composable
private fun ServerRow(glyph: ImageVector, tint: Color, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // The icon gets its own semantics node filled by serverRowSemantics; mergeDescendants =
        // false keeps it from absorbing its children's semantics.
        MacGlyph(
            glyph = glyph,
            size = MacTokens.IconSize.base,
            tint = tint,
            modifier = Modifier.semantics(mergeDescendants = false) { hideServerRowFromAccessibility(this) },
        )
        // The label always uses primaryText, so only the icon carries the tint.
        Text(text, color = Mac.colors.primaryText, style = MacType.body)
    }
}

/**
 * Shown when a request query fails, with a retry action.
 */
@Composable
private fun LoadFailureView(failure: Throwable, onRetry: () -> Unit) {
    val c = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            RequestsGlyphs.exclamationmarkIcloud,
            RequestsTokens.Size.iconJumbo,
            c.tertiaryText,
            Modifier.semantics {
                // The glyph carries its own description and Image role, so screen readers announce
                // the failure even before reaching the headline.
                contentDescription = "Couldn't load requests"
                role = Role.Image
            },
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Couldn't Load Requests", color = c.primaryText, style = MacType.title2Semibold)
            // The message is derived from the thrown failure. Its width is capped so long messages
            // wrap into centred lines instead of spanning the whole pane.
            Text(
                text = LoadFailureAdvice.message(failure),
                color = c.secondaryText,
                style = MacType.body,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = MacTokens.Dimension.d420),
            )
        }
        // Modifier order matters here. The fill and the click target come before the padding, so
        // both cover the whole pill and not just the label's text bounds.
        Text(
            "Try Again",
            modifier = Modifier
                .background(c.accentFill, CircleShape)
                .clickable(role = Role.Button, onClick = onRetry)
                .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.sm),
            color = c.onFill,
            style = MacType.bodyMedium,
        )
    }
}

/** A large centered empty state, shown when there are no items or the filter matches none. */
@Composable
private fun EmptyStateView(
    filterStatus: WatchlistFilterStatus,
    onOpenDiscover: () -> Unit,
    onShowAll: () -> Unit,
) {
    val c = Mac.colors
    // Any filter other than all is treated as "the filter matched nothing", so every such status
    // gets the filter wording and the Show All button rather than the Discover prompt.
    val isAll = filterStatus == WatchlistFilterStatus.all

    Column(
        modifier = Modifier.fillMaxWidth().padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            glyph = if (isAll) RequestsGlyphs.bookmarkSlash else RequestsGlyphs.line3HorizontalDecreaseCircle,
            size = RequestsTokens.Size.iconJumbo,
            tint = c.tertiaryText,
            modifier = Modifier.semantics { isTraversalGroup = true },
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (isAll) "No requests yet" else "No items match the current filter",
                color = c.primaryText,
                style = MacType.title2Semibold,
            )
            Text(
                text = if (isAll) {
                    "Search for movies and TV shows in Discover."
                } else {
                    "Try a different filter, or clear your search to see all items."
                },
                color = c.secondaryText,
                textAlign = TextAlign.Center,
                style = MacType.body,
            )
        }

        // Both buttons share this shape so the fill corners match in either state.
        val shape = RoundedCornerShape(MacTokens.Corner.base)
        if (isAll) {
            // Modifier order matters here: the fill comes before clickable and the padding comes
            // last, so the whole padded pill is coloured and tappable, not just the glyph and
            // label.
            Row(
                modifier = Modifier
                    .background(c.accentFill, shape)
                    .clickable(role = Role.Button, onClick = onOpenDiscover)
                    .semantics { contentDescription = "Go to Discover to find something to watch" }
                    .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(RequestsGlyphs.plusCircleFill, MacTokens.IconSize.md, c.onFill)
                Text("Discover", color = c.onFill, style = MacType.bodyMedium)
            }
        } else {
            // The same order is used here so the padding is part of the tap target. With no
            // description set, the visible label is what gets announced.
            Text(
                text = "Show All Items",
                modifier = Modifier
                    .background(c.accentFill, shape)
                    .clickable(role = Role.Button, onClick = onShowAll)
                    .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.md),
                color = c.onFill,
                style = MacType.bodyMedium,
            )
        }
    }
}

// Filter and sort section of the watchlist settings screen: the search field, the status, type,
// sort and member pickers, and the selection controls.
@Composable
private fun FilterSection(
    searchText: String,
    onSearchText: (String) -> Unit,
    computed: RequestsComputation,
    filterStatus: WatchlistFilterStatus,
    onFilterStatus: (WatchlistFilterStatus) -> Unit,
    filterMediaType: WatchlistMediaTypeFilter,
    onFilterMediaType: (WatchlistMediaTypeFilter) -> Unit,
    sortOrder: WatchlistSortOrder,
    onSortOrder: (WatchlistSortOrder) -> Unit,
    filterMember: String?,
    onFilterMember: (String?) -> Unit,
    showsMemberFilter: Boolean,
    isSelectionMode: Boolean,
    showingDeleteConfirmation: Boolean,
    selectedCount: Int,
    filteredCount: Int,
    onEnterSelection: () -> Unit,
    onShowActivity: () -> Unit,
    onToggleSelectAll: () -> Unit,
    onRemove: () -> Unit,
    onCancelSelection: () -> Unit,
    householdRevision: Int,
) {
    val colors = Mac.colors
    val statusIsDefault = filterStatus == WatchlistFilterStatus.all
    val typeIsDefault = filterMediaType == WatchlistMediaTypeFilter.all
    // Counts only status and type, so it ranges 0 to 2; sort, member and search never add to it. A
    // non-default status with the type left at all gives 1.
    val activeFilterCount =
        (if (statusIsDefault) 0 else 1) +
            (if (typeIsDefault) 0 else 1)
    // True exactly when activeFilterCount is above zero, so the picker label shows a count only
    // when a filter is narrowing the list.
    val having = !statusIsDefault || !typeIsDefault

    // "Unavailable" is only listed when it has items or is the active filter.
    val statusRows = WatchlistFilterStatus.availableCases +
        if (filterSectionCountForStatus(computed, WatchlistFilterStatus.unavailable) <= 0 &&
            filterStatus != WatchlistFilterStatus.unavailable
        ) {
            emptyList()
        } else {
            listOf(WatchlistFilterStatus.unavailable)
        }

    // remember is called once per row inside map, so slots are matched by position. Unavailable is
    // only ever appended after availableCases, which keeps the earlier rows on the same slots when
    // it appears or disappears.
    val statusSection = OrgoOptionSection(
        title = "Status",
        rows = statusRows.map { status ->
            val count = filterSectionCountForStatus(computed, status)
            // A zero count disables the row but does not hide it. An active unavailable filter
            // with no items still lists its row, selected and disabled.
            OrgoOptionSection.Row(
                label = "${status.displayName} ($count)",
                isSelected = status == filterStatus,
                isDimmed = count == 0,
                select = remember(onFilterStatus, status) { { onFilterStatus(status) } },
            )
        },
    )

    val typeSection = OrgoOptionSection(
        title = "Type",
        rows = WatchlistMediaTypeFilter.entries.map { typeValue ->
            val count = computed.typeCounts[typeValue] ?: 0
            // A type missing from typeCounts counts as 0, so its row shows "(0)" and is disabled.
            OrgoOptionSection.Row(
                label = "${typeValue.displayName} ($count)",
                isSelected = typeValue == filterMediaType,
                isDimmed = count == 0,
                select = remember(onFilterMediaType, typeValue) { { onFilterMediaType(typeValue) } },
            )
        },
    )

    // Sort rows have no count and are never disabled.
    val sortSection = OrgoOptionSection(
        title = "Sort",
        rows = WatchlistSortOrder.entries.map { sortValue ->
            OrgoOptionSection.Row(
                label = sortValue.displayName,
                isSelected = sortValue == sortOrder,
                select = remember(onSortOrder, sortValue) { { onSortOrder(sortValue) } },
            )
        },
    )

    val filterSections = listOf(statusSection, typeSection, sortSection)

    // -- UI ------------------------------------------------------------------------------------------------ //
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        horizontalAlignment = Alignment.Start,
    ) {
        // Search
        OrgoSearchField(
            placeholder = "Search titles...",
            text = searchText,
            onTextChange = onSearchText,
            modifier = Modifier.fillMaxWidth(),
        )

        // The controls can be wider than the window, so the row scrolls sideways instead of
        // clipping them.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Filter & Sort
            val defaultLabel = if (having) "Filter & Sort ($activeFilterCount)" else "Filter & Sort"
            OrgoSectionedPicker(
                label = defaultLabel,
                sections = filterSections,
                accessibilityLabel = "Filter and sort requests",
                leading = HubGlyphs.line3HorizontalDecrease,
                menuTitle = "Filter and sort items",
            )
            // Member filter
            if (showsMemberFilter) {
                val members = PipelineUi.household.householdMembers
                // A null id stands for everyone and is labelled with the total title count rather
                // than a per-member count.
                val anyRow = listOf<Pair<String?, String>>(null to "Everyone (${computed.titleCount})")
                val memberRows = members.map { it.userId to "${it.chipLabel} (${it.itemCount})" }
                val memberOptions = anyRow + memberRows

                // Keyed on members so the lambda is rebuilt, not reused with a stale list, when
                // the household changes. A selection is valid only if its id matches a current
                // member's userId.
                val isValid = remember(members) { { id: String? -> members.any { it.userId == id } } }
                // An id with no matching member, such as one no longer in the household, is shown
                // as "Choose..." instead of a name.
                val resolveName = remember(members) { { id: String? -> members.firstOrNull { it.userId == id }?.chipLabel ?: "Choose..." } }

                OrgoOptionPicker(
                    selection = filterMember,
                    options = memberOptions,
                    onSelect = onFilterMember,
                    label = "Filter by household member",
                    isValid = isValid,
                    resolveName = resolveName,
                    leading = RequestsGlyphs.person2,
                    menuTitle = "Filter by household member",
                )
            }

            // Selection button or Select/Remove/Cancel bar
            if (!isSelectionMode) {
                // Select Items
                OrgoDropdownField(
                    "Select Items",
                    action = onEnterSelection,
                    showsChevron = false,
                    leading = MacGlyphs.checkmarkCircle,
                    isEnabled = filteredCount > 0,
                    menuTitle = "Enter selection mode",
                    accessibilityLabel = "Select multiple items to delete",
                )

                HelpTooltip("See what the household requested and what ZallaVel found and added") {
                    OrgoDropdownField(
                        "Watchlist Activity",
                        action = onShowActivity,
                        showsChevron = false,
                        leading = HubGlyphs.line3HorizontalDecrease,
                        menuTitle = "View details about household requests",
                        accessibilityLabel = "Global watchlist activity",
                    )
                }
            } else if (!showingDeleteConfirmation) {
                // Select All/Deselect All
                OrgoDropdownField(
                    if (selectedCount == filteredCount) "Deselect All" else "Select All",
                    action = onToggleSelectAll,
                    showsChevron = false,
                )

                // Remove
                if (selectedCount > 0) {
                    // Remove is offered only when at least one item is selected. While the delete
                    // confirmation is showing, this whole select, remove and cancel group is
                    // hidden.
                    OrgoDropdownField(
                        "Remove ($selectedCount)",
                        action = onRemove,
                        background = RequestsColors.destructiveButtonBackground(colors),
                        content = RequestsColors.destructiveButtonText,
                        showsChevron = false,
                    )
                }

                // Cancel
                OrgoDropdownField(
                    "Cancel",
                    action = onCancelSelection,
                    showsChevron = false,
                )
            }
        }
    }
}

private fun getAllItems(allItems: State<List<WatchlistItem>>): List<WatchlistItem> = allItems.value

private fun getLoadFailure(loadFailure: State<Throwable?>): Throwable? = loadFailure.value

private fun getSelectedItems(selectedItems: MutableState<Set<UUID>>): Set<UUID> = selectedItems.value

private fun setSelectedItems(selectedItems: MutableState<Set<UUID>>, set: Set<UUID>) {
    selectedItems.value = set
}

private fun getFilterStatus(filterStatus: MutableState<WatchlistFilterStatus>): WatchlistFilterStatus =
    filterStatus.value

private fun setFilterStatus(filterStatus: MutableState<WatchlistFilterStatus>, status: WatchlistFilterStatus) {
    filterStatus.value = status
}

private fun getFilterMediaType(filterMediaType: MutableState<WatchlistMediaTypeFilter>): WatchlistMediaTypeFilter =
    filterMediaType.value

private fun setFilterMediaType(
    filterMediaType: MutableState<WatchlistMediaTypeFilter>,
    mediaType: WatchlistMediaTypeFilter,
) {
    filterMediaType.value = mediaType
}

private fun getSortOrder(sortOrder: MutableState<WatchlistSortOrder>): WatchlistSortOrder = sortOrder.value

private fun setSortOrder(sortOrder: MutableState<WatchlistSortOrder>, order: WatchlistSortOrder) {
    sortOrder.value = order
}

private fun getFilterMember(filterMember: MutableState<String>): String = filterMember.value

private fun setFilterMember(filterMember: MutableState<String?>, s: String?) {
    filterMember.value = s
}

private fun getSearchText(searchText: MutableState<String>): String = searchText.value

private fun setSearchText(searchText: MutableState<String>, s: String) {
    searchText.value = s
}

private fun getIsSelectionMode(isSelectionMode: MutableState<Boolean>): Boolean = isSelectionMode.value

private fun setIsSelectionMode(isSelectionMode: MutableState<Boolean>, value: Boolean) {
    isSelectionMode.value = value
}

private fun getShowingDeleteConfirmation(showingDeleteConfirmation: MutableState<Boolean>): Boolean =
    showingDeleteConfirmation.value

private fun setShowingDeleteConfirmation(
    showingDeleteConfirmation: MutableState<Boolean>,
    showDelete: Boolean,
) {
    showingDeleteConfirmation.value = showDelete
}

private fun handleItemTap(
    navigator: SettingsPaneNavigator,
    isSelectionMode: MutableState<Boolean>,
    selectedItems: MutableState<Set<UUID>>,
    item: WatchlistItem,
) {
    if (getIsSelectionMode(isSelectionMode)) {
        setSelectedItems(
            selectedItems,
            if (getSelectedItems(selectedItems).contains(item.id)) {
                getSelectedItems(selectedItems) - item.id
            } else {
                getSelectedItems(selectedItems) + item.id
            },
        )
    } else {
        // Outside selection mode, a tap opens the detail page instead of changing the selection.
        navigator.push(watchlistDetailPage(item, navigator))
    }
}

private fun handleLongPress(
    isSelectionMode: MutableState<Boolean>,
    selectedItems: MutableState<Set<UUID>>,
    item: WatchlistItem,
) {
    // A long press always replaces any earlier selection with just this item.
    setIsSelectionMode(isSelectionMode, true)
    setSelectedItems(selectedItems, setOf(item.id))
}

private fun deleteSelectedItems(
    watchlistItems: List<WatchlistItem>,
    scope: CoroutineScope,
    selectedItems: MutableState<Set<UUID>>,
    service: WatchlistService,
    isSelectionMode: MutableState<Boolean>,
) {
    // Snapshot the selected items now, because the selection is cleared below before the launched
    // removals run. Selected ids with no matching item in watchlistItems are skipped.
    val toDelete = watchlistItems.filter { it.id in getSelectedItems(selectedItems) }
    scope.launch {
        // Removals run one at a time in list order. If one throws, the loop ends and the remaining
        // items are not removed.
        for (item in toDelete) {
            service.removeFromWatchlist(item, true)
        }
    }
    // The selection is reset at once, without waiting for the removals, so the view leaves
    // selection mode while deletes may still be in flight.
    setSelectedItems(selectedItems, emptySet())
    setIsSelectionMode(isSelectionMode, false)
}

private fun filterSectionCountForStatus(computed: RequestsComputation, status: WatchlistFilterStatus): Int =
    computed.statusCounts[status] ?: 0

private fun mediaItemKey(index: Int): String? = PipelineUi.mediaLibraryKeys.itemKey(index)

// The callbacks for the search, filter, sort and selection controls, the item tap and long-press
// handlers, and small semantics and dropdown helpers.
private fun hideNoServersFromAccessibility(semantics: SemanticsPropertyReceiver) {
    semantics.hideFromAccessibility()
}

private fun headingNoServers(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

private fun hideServerRowFromAccessibility(semantics: SemanticsPropertyReceiver) {
    semantics.hideFromAccessibility()
}

private fun hideFailureFromAccessibility(semantics: SemanticsPropertyReceiver) {
    semantics.hideFromAccessibility()
}

private fun hideEmptyStateFromAccessibility(semantics: SemanticsPropertyReceiver) {
    semantics.hideFromAccessibility()
}

@Composable
private fun showActivityItem(onShowActivity: Function0<Unit>) {
    OrgoDropdownField(
        title = RequestsPanePage.activity.buttonTitle,
        showsChevron = false,
        leading = MacGlyphs.clockArrowCirclepath,
        accessibilityLabel = "Show activity",
        accessibilityHint = "See recent pipeline events and status changes",
        action = onShowActivity)
}

private fun setDiscoverDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Discover"
}

// A non-empty query that sanitizes to nothing clears the search field.
private fun searchTextChanged(
    searchText: MutableState<String>,
    newValue: String) {
    // Only the null check uses the sanitized query. Any other input, including an empty
    // string, is stored exactly as typed, not in its sanitized form.
    setSearchText(searchText, if (newValue.length > 0 && TMDBText.sanitizedSearchQuery(newValue) == null) "" else newValue)
}

private fun filterStatusChanged(
    filterStatus: MutableState<WatchlistFilterStatus>,
    it: WatchlistFilterStatus) {
    setFilterStatus(filterStatus, it)
}

private fun filterMediaTypeChanged(
    filterMediaType: MutableState<WatchlistMediaTypeFilter>,
    it: WatchlistMediaTypeFilter) {
    setFilterMediaType(filterMediaType, it)
}

private fun sortOrderChanged(
    sortOrder: MutableState<WatchlistSortOrder>,
    it: WatchlistSortOrder) {
    setSortOrder(sortOrder, it)
}

private fun filterMemberChanged(
    filterMember: MutableState<String?>,
    it: String?) {
    setFilterMember(filterMember, it)
}

// Clears the selection when every filtered item is selected, otherwise selects them all.
private fun toggleSelectAll(
    filteredItems: List<WatchlistItem>,
    selectedItems: MutableState<Set<UUID>>) {
    val newSelection: Set<UUID>
    // Only the counts are compared. With 3 filtered items and any 3 ids selected, this clears
    // the selection. With no filtered items and nothing selected, it writes an empty set.
    if (selectedItems.value.size == filteredItems.size) {
        newSelection = emptySet()
    } else {
        // This replaces the whole selection, so ids selected outside the current filter are
        // dropped.
        newSelection = filteredItems.map { it.id }.toSet()
    }

    selectedItems.value = newSelection
}

private fun onItemTap(
    item: WatchlistItem,
    navigator: SettingsPaneNavigator,
    isSelectionMode: MutableState<Boolean>,
    selectedItems: MutableState<Set<UUID>>) {
    handleItemTap(navigator, isSelectionMode, selectedItems, item);
}

private fun onItemLongPress(
    item: WatchlistItem,
    isSelectionMode: MutableState<Boolean>,
    selectedItems: MutableState<Set<UUID>>) {
    handleLongPress(isSelectionMode, selectedItems, item);
}

private fun memberHasNoItems(members: List<HouseholdMemberRef>, id: String?): Boolean {
    // Only the first member whose userId matches is used. Later duplicates are ignored.
    val match: HouseholdMemberRef? = members.firstOrNull { member ->
        member.userId == id
    };
    // An id with no matching member returns false, so it is treated like a member that has
    // items.
    return match != null && match.itemCount == 0;
}

private fun memberChipLabel(members: List<HouseholdMemberRef>, id: String?): String {
    if (id == null) {
        return "Everyone";
    } else {
        // This lookup is the same as the one in memberHasNoItems. The label and the
        // empty-member check therefore agree on which member an id refers to.
        val match: HouseholdMemberRef? = members.firstOrNull { member ->
            member.userId == id
        };
        // An id with no matching member shows the same label as no filter, so a member missing
        // from the list reads as "Everyone".
        return match?.chipLabel ?: "Everyone";
    }
}
