package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLadder
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedSort
import ai.zallavel.core.lists.CuratedSortOrder
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Sort row of the list editor: the sort and order pickers, and the list size stepper.
@Composable
private fun SortRow(editor: CuratedListEditor) {
    // Subscribed only so the row recomposes when the editor state changes.
    editor.state.collectAsState()
    // Read from the editor rather than the collected value; the collectAsState call above is what
    // triggers recomposition.
    val filter = editor.filter
    val maxItems = filter.maxItems

    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ListsFieldLabel("Sort by")
        ListsOptionPicker(
            selected = filter.sort,
            options = CuratedSort.allowed(editor.mediaType).map { it to it.label },
            onSelect = { sort -> editor.update { it.copy(sort = sort) } },
            placeholder = "Sort by",
        )
        // Order labels depend on the current sort, so they change whenever the sort changes.
        ListsOptionPicker(
            selected = filter.order,
            options = listOf(CuratedSortOrder.DESC, CuratedSortOrder.ASC)
                .map { it to it.label(filter.sort) },
            onSelect = { order -> editor.update { it.copy(order = order) } },
            placeholder = "Order",
        )
        // Takes the leftover width to push the size stepper to the row's end.
        Spacer(Modifier.weight(1f).widthIn(min = MacTokens.Spacing.md))
        ListsFieldLabel("List size")
        // A null neighbour means maxItems is already at that end of the ladder, so the button is
        // disabled and its handler does nothing.
        val prev = CuratedLadder.previous(maxItems, CuratedLadder.maxItems)
        val next = CuratedLadder.next(maxItems, CuratedLadder.maxItems)
        ListsStepper(
            valueLabel = "$maxItems titles",
            decreaseLabel = "Fewer titles",
            increaseLabel = "More titles",
            onDecrease = {
                prev?.let { v -> editor.update { it.copy(maxItems = v) } }
            },
            onIncrease = {
                next?.let { v -> editor.update { it.copy(maxItems = v) } }
            },
            decreaseEnabled = prev != null,
            increaseEnabled = next != null,
        )
    }
}
