package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistMediaTypeFilter
import ai.zallavel.core.pipeline.WatchlistSortOrder
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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
                isDisabled = count == 0,
                onClick = remember(onFilterStatus, status) { { onFilterStatus(status) } },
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
                isDisabled = count == 0,
                onClick = remember(onFilterMediaType, typeValue) { { onFilterMediaType(typeValue) } },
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
                onClick = remember(onSortOrder, sortValue) { { onSortOrder(sortValue) } },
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
                    onSelectionChange = onFilterMember,
                    accessibilityLabel = "Filter by household member",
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
