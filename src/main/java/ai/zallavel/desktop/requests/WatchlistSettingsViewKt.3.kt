package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.HouseholdMemberRef
import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistMediaTypeFilter
import ai.zallavel.core.pipeline.WatchlistSortOrder
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import java.util.UUID

// This file shows part of the watchlist settings screen's top-level functions: the callbacks for the
// search, filter, sort and selection controls, the item tap and long-press handlers, and small
// semantics and dropdown helpers. It uses these members declared elsewhere in the file:
// fun readSelectedIds(selectedItems: MutableState<Set<UUID>>): Set<UUID>
// fun writeSelectedIds(selectedItems: MutableState<Set<UUID>>, set: Set<UUID>)
// fun setFilterStatus(filterStatus: MutableState<WatchlistFilterStatus>, status: WatchlistFilterStatus)
// fun setFilterMediaType(filterMediaType: MutableState<WatchlistMediaTypeFilter>, filter: WatchlistMediaTypeFilter)
// fun setSortOrder(sortOrder: MutableState<WatchlistSortOrder>, order: WatchlistSortOrder)
// fun setFilterMember(filterMember: MutableState<String?>, s: String?)
// fun setSearchText(searchText: MutableState<String>, s: String)
// fun handleItemTap(navigator: SettingsPaneNavigator, isSelectionMode: MutableState<Boolean>, selectedItems: MutableState<Set<UUID>>, item: WatchlistItem)
// fun handleLongPress(isSelectionMode: MutableState<Boolean>, selectedItems: MutableState<Set<UUID>>, item: WatchlistItem)
object WatchlistSettingsViewKt {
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
            glyph = MacGlyphs.clockArrowCirclepath,
            accessibilityLabel = "Show activity",
            accessibilityHint = "See recent pipeline events and status changes",
            onClick = onShowActivity)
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
        if (readSelectedIds(selectedItems).size == filteredItems.size) {
            newSelection = emptySet()
        } else {
            // This replaces the whole selection, so ids selected outside the current filter are
            // dropped.
            newSelection = filteredItems.map { it.id }.toSet()
        }

        writeSelectedIds(selectedItems, newSelection)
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
}
