package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedListFilter
import ai.zallavel.core.lists.CuratedSort
import ai.zallavel.core.lists.CuratedSortOrder
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

// The sort field's row and panel content, and the filter helpers used by the sort controls.
@Composable
private fun RowScope.sortFieldContent(
    colors: MacPalette,
    sortLabel: String,
    holder: ListDetailHolder,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Sort by", color = colors.secondaryText, maxLines = 1, style = MacType.body)
        Text(sortLabel, color = colors.primaryText, maxLines = 1, style = MacType.bodySemibold)
        // Chevron flips while the sort panel is open
        val turn by animateFloatAsState(
            targetValue = if (holder.sortOpen) 180f else 0f,
            animationSpec = tween(150),
            label = "sortChevron",
        )
        // Rotation follows the animated angle, turning between 0 and 180 degrees over 150 ms.
        MacGlyph(
            glyph = MacGlyphs.chevronDown,
            size = MacTokens.IconSize.xs,
            tint = colors.primaryText,
            modifier = Modifier.rotate(turn),
        )
    }
}

@Composable
private fun ColumnScope.sortFieldPanel(
    canEdit: Boolean,
    editor: CuratedListEditor,
) {
    // Users who cannot edit get SortReadOnly instead of SortControls; both are given the same
    // editor.
    if (canEdit) SortControls(editor) else SortReadOnly(editor)
}

/**
 * Picking a sort field also resets the order to that field's default, so a direction chosen for
 * the previous field is not carried over.
 */
private fun filterWithSort(option: CuratedSort, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(sort = option, order = option.defaultOrder)

private fun filterWithOrder(order: CuratedSortOrder, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(order = order)

private fun applySortOrder(editor: CuratedListEditor, order: CuratedSortOrder) {
    // The update lambda gets the current filter, so only the order changes and the sort field and
    // count stay as they were.
    editor.update { filterWithOrder(order, it) }
}

/**
 * Replaces only the count; sort and order are left unchanged.
 */
private fun filterWithCount(v: Int, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(count = v)

private fun filterWithCountOption(v: Int, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(count = v)
