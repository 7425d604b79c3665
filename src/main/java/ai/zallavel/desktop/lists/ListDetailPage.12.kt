package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLadder
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedSort
import ai.zallavel.core.lists.CuratedSortOrder
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** The sort + list-size popover body: sort option rows, a divider,
 *  then the Order picker and the List size stepper. */
@Composable
private fun SortControls(editor: CuratedListEditor) {
    // Read only to recompose when the editor state changes.
    editor.state.collectAsState().value
    // These are read after the state subscription above, so each recomposition it triggers picks
    // up the current filter.
    val currentSort = editor.filter.sort
    val currentOrder = editor.filter.order
    val currentMax = editor.filter.maxItems
    // Each row's tap lambda is remembered per option ordinal, so it stays stable across
    // recompositions.
    CuratedSort.allowed(editor.mediaType).forEach { option ->
        ListsOptionRow(
            label = option.label,
            onTap = remember(editor, option.ordinal) { { editor.update { it.sortOptionSelected(option) } } },
            isSelected = option == currentSort,
        )
    }

    ListsDivider(Modifier.padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xs))

    Column(
        modifier = Modifier.padding(
            start = MacTokens.Spacing.smPlus,
            end = MacTokens.Spacing.smPlus,
            bottom = MacTokens.Spacing.xsPlus,
        ),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            ListsFieldLabel("Order")
            // Order labels depend on the current sort, so changing the sort relabels these
            // segments.
            CapsuleSegmentedPicker(
                options = CuratedSortOrder.entries.map { it to it.label(currentSort) },
                selection = currentOrder,
                onSelect = remember(editor) { { order: CuratedSortOrder -> editor.update { it.sortOrderChanged(order) } } },
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            ListsFieldLabel("List size")
            // lower and higher are null at the ends of the ladder, which disables that button. The
            // lambdas below are keyed on them, so each tap applies the step computed in this
            // composition.
            val lower = CuratedLadder.previous(currentMax, CuratedLadder.maxItems)
            val higher = CuratedLadder.next(currentMax, CuratedLadder.maxItems)
            ListsStepper(
                value = "$currentMax titles",
                decrement = "Fewer titles",
                increment = "More titles",
                onDecrement = remember(lower, editor) { { lower?.let { v -> editor.update { it.sortMaxLowered(v) } } } },
                onIncrement = remember(higher, editor) { { higher?.let { v -> editor.update { it.sortMaxRaised(v) } } } },
                canDecrement = lower != null,
                canIncrement = higher != null,
            )
        }
    }
}
