package ai.zallavel.desktop.requests

import ai.zallavel.desktop.hub.OrgoInlineConfirmation
import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistMediaTypeFilter
import ai.zallavel.core.pipeline.WatchlistSortOrder
import ai.zallavel.core.pipeline.WatchlistVisibility
import ai.zallavel.core.pipeline.visibleWatchlistItems
import ai.zallavel.core.pipeline.watchlistItemKey
import ai.zallavel.core.pipeline.watchlist.hasAnyServerEnabled
import ai.zallavel.desktop.pipeline.PipelineShell
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.UUID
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

    var selectedItems by remember { mutableStateOf<Set<UUID>>(emptySet()) }
    var filterStatus by remember { mutableStateOf(WatchlistFilterStatus.all) }
    var filterMediaType by remember { mutableStateOf(WatchlistMediaTypeFilter.all) }
    var sortOrder by remember { mutableStateOf(WatchlistSortOrder.dateAdded) }
    var filterMember by remember { mutableStateOf<String?>(null) }
    var searchText by remember { mutableStateOf("") }
    var isSelectionMode by remember { mutableStateOf(false) }
    var showingDeleteConfirmation by remember { mutableStateOf(false) }

    // Demo mode is part of visibility, so the visible set follows both the household and demo
    // state.
    val visibility = WatchlistVisibility.current(household, settings.isDemoMode)
    val visibleItems = visibleWatchlistItems(allItems, visibility)

    // Remembered once so the same key function is passed on every recomposition.
    val itemKey = remember { { tmdbId: Int -> itemKeyFor(tmdbId) } }
    // householdRevision is a key so member counts and member filtering refresh when the household
    // changes even if the items and filters did not.
    val computed = remember(
        visibleItems, filterStatus, filterMediaType, sortOrder, filterMember, searchText, visibility, householdRevision,
    ) {
        RequestsComputation.compute(
            items = visibleItems,
            status = filterStatus,
            mediaType = filterMediaType,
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
            val onMember = remember { { value: String -> filterMember = value } }
            // The member filter is offered only when visibility allows it, other members exist,
            // and selection mode is off.
            val canFilterByMember = visibility.canFilterByMember &&
                household.hasOtherMembers && !isSelectionMode

            FilterSection(
                searchText = searchText,
                onSearchTextChange = onSearch,
                computation = computed,
                status = filterStatus,
                onStatusChange = onStatus,
                mediaType = filterMediaType,
                onMediaTypeChange = onMediaType,
                sortOrder = sortOrder,
                onSortChange = onSort,
                filterMember = filterMember,
                onFilterMember = onMember,
                canFilterByMember = canFilterByMember,
                isSelectionMode = isSelectionMode,
                showingDeleteConfirmation = showingDeleteConfirmation,
                selectedCount = selectedItems.size,
                filteredCount = filteredItems.size,
                onToggleSelectionMode = { isSelectionMode = true; selectedItems = emptySet() },
                onOpenPreview = { navigator.push(activityFeedPage(navigator)) },
                onSelectAll = { onSelectAll(filteredItems, { selectedItems = it }) },
                onShowDeleteConfirmation = { showingDeleteConfirmation = true },
                onDeselectAll = { isSelectionMode = false; selectedItems = emptySet() },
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
                        status = filterStatus,
                        onOpenDiscover = onOpenDiscover,
                        onClear = onClear,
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
                                    posterWidth = "w500",
                                    memberCount = memberCount,
                                    addedAttributed = addedAttributed,
                                    resumePoint = WatchlistPosterCard.resumePoint(
                                        PipelineUi.watchProgressCache.record(item.tmdbId),
                                    ),
                                    onOpen = { openItem(item, navigator, isSelectionMode, { isSelectionMode = it }, selectedItems, { selectedItems = it } ) },
                                    onToggleSelection = { toggleItem(item, isSelectionMode, { selectedItems = it }, selectedItems, { isSelectionMode = it }) },
                                    onDelete = { scope.launch { service.delete(item) } },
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
