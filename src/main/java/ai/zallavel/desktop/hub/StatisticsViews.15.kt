package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.LocalRenameHistoryEntry
import ai.zallavel.desktop.theme.HubSheetGlyphs
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility

// State accessors for the data reset and picker controls, semantics helpers, and the date range
// picker inside the rename history section.

private
/**
 * Reading value here makes the calling composable recompose when the history list changes.
 */
fun dataResetHistory(
    renameHistory: State<List<LocalRenameHistoryEntry>>
): List<LocalRenameHistoryEntry> = renameHistory.value

/**
 * These accessors only rename value; a set writes straight through to the MutableState and
 * recomposes its readers.
 */
private var MutableState<Boolean>.isClearHistoryAlertShowing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isResetStatisticsAlertShowing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isPickerOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Int>.pickerFieldWidth: Int
    get() = value
    set(value) {
        this.value = value
    }

private val State<Boolean>.isPickerHovering: Boolean
    get() = value

private val State<Color>.pickerFill: Color
    get() = value

private val State<Color>.pickerEdge: Color
    get() = value

private val State<Boolean>.isRowHovering: Boolean
    get() = value

private fun SemanticsPropertyReceiver.sectionHeadingSemantics() {
    heading()
}

private fun SemanticsPropertyReceiver.hideFromAccessibilitySemantics() {
    this@hideFromAccessibilitySemantics.hideFromAccessibility()
}

/**
 * A no-op block for callers that need a semantics lambda but add no properties.
 */
private fun SemanticsPropertyReceiver.emptySemantics() = Unit

private fun SemanticsPropertyReceiver.labelSemantics(
    value: String
) {
    contentDescription = value
}

private fun SemanticsPropertyReceiver.renameHistoryHeadingSemantics() {
    heading()
}

private fun renameHistorySearchTextChanged(
    searchText: MutableState<String>,
    text: String
) {
    setSearchText(searchText, text)
}

@Composable
private
fun renameHistoryRangePicker(
    selectedFilter: MutableState<HistoryTimeFilter>
): Unit {
    val selection = selectedFilterOf(selectedFilter)
    // Options follow the declaration order of HistoryTimeFilter, and each option's label is its
    // rawValue.
    val options = HistoryTimeFilter.entries.map { entry ->
        entry to entry.rawValue
    }
    // remember has no keys, so this lambda and the selectedFilter it captures are kept from the
    // first composition, and OrgoOptionPicker gets the same callback instance on every
    // recomposition.
    val onSelect = remember {
        { filter: HistoryTimeFilter ->
            setSelectedFilter(selectedFilter, filter)
            // The explicit Unit keeps the lambda typed as (HistoryTimeFilter) -> Unit whatever
            // setSelectedFilter returns.
            Unit
        }
    }
    OrgoOptionPicker(
        selection = selection,
        options = options,
        onSelect = onSelect,
        title = "Range",
        glyph = HubSheetGlyphs.calendar,
        accessibilityLabel = "Date range of the rename history",
    )
}
