package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistMediaTypeFilter
import ai.zallavel.core.pipeline.WatchlistSortOrder
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.desktop.detail.watchlistDetailPage
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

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

private fun setFilterMember(filterMember: MutableState<String>, s: String) {
    filterMember.value = s
}

private fun getSearchText(searchText: MutableState<String>): String = searchText.value

private fun setSearchText(searchText: MutableState<String>, s: String) {
    searchText.value = s
}

private fun getIsSelectionMode(isSelectionMode: MutableState<Boolean>): Boolean = isSelectionMode.value

private fun setIsSelectionMode(isSelectionMode: MutableState<Boolean>, z: Boolean) {
    isSelectionMode.value = z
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

private fun mediaItemKey(index: Int): String = PipelineUi.mediaLibraryKeys.itemKey(index)
