package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected

/** Publishes an option row's selection state to the accessibility tree. */
private fun listsOptionRowSelected(isSelected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = isSelected
}

/** Records the picker field's measured width in pixels. */
private fun listsOptionPickerFieldWidth(fieldWidthPx: MutableState<Int>, coordinates: LayoutCoordinates) {
    // Stores whole pixels from the measured layout size, not dp.
    fieldWidthPx.value = coordinates.size.width
}

/**
 * Picker panel body: one row per option, the row matching [selection] marked as selected.
 * Picking a row reports the option and closes the panel.
 */
@Composable
private fun <T> ColumnScope.listsOptionPickerOptions(
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    selection: T,
    isOpen: MutableState<Boolean>,
) {
    options.forEach { (option, label) ->
        ListsOptionRow(
            label = label,
            onClick = remember(onSelect, option) {
                {
                    onSelect(option)
                    isOpen.value = false
                }
            },
            isSelected = option == selection,
        )
    }
}

/** Marks a section title as a heading. */
private fun listsSectionedRowsHeading(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

/** Names the icon-only action menu trigger for assistive tech. */
private fun listsActionMenuContentDescription(accessibilityLabel: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = accessibilityLabel
}

/** Closes the menu before running the chosen action. */
private fun listsActionMenuItemClick(item: ListsMenuAction, isOpen: MutableState<Boolean>) {
    // The menu is closed first, so it is already closed even if the action throws.
    isOpen.value = false
    item.action()
}

/**
 * Action menu panel body. A divider separates the destructive actions from the ones
 * before them, unless the first destructive action is also the first item.
 */
@Composable
private fun ColumnScope.listsActionMenuItems(
    actions: List<ListsMenuAction>,
    colors: MacPalette,
    isOpen: MutableState<Boolean>,
) {
    // indexOfFirst gives -1 when no action is destructive, so no divider is drawn. For [Edit,
    // Share, Delete] it is 2, and the divider goes between Share and Delete.
    val firstDestructive = actions.indexOfFirst { it.isDestructive }
    actions.forEachIndexed { index, item ->
        if (index == firstDestructive && index > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    horizontal = MacTokens.Spacing.xsPlus,
                    vertical = MacTokens.Spacing.xs,
                ),
                thickness = MacTokens.Border.thin,
                color = colors.cardBorder,
            )
        }
        ListsOptionRow(
            label = item.title,
            onClick = remember(item) { { listsActionMenuItemClick(item, isOpen) } },
            glyph = item.glyph,
            isDestructive = item.isDestructive,
        )
    }
}

/** Marks the confirmation sheet's title as a heading. */
private fun listsConfirmationSheetHeading(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}
