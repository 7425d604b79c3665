package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedListFilter
import ai.zallavel.core.lists.CuratedSort
import ai.zallavel.core.lists.CuratedSortOrder
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected

// Label shown inside the Add Filter dropdown field.
@Composable
private fun RowScope.addFilterButtonTriggerContent(colors: MacPalette) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(ListsGlyphs.plusCircle, MacTokens.IconSize.sm, colors.onFill)
        Text(text = "Add Filter", color = colors.onFill, maxLines = 1, style = MacType.body)
    }
}

// Popup panel of the Add Filter button: one section per group, listing only the kinds that can still be added.
@Composable
private fun ColumnScope.addFilterButtonPanelContent(
    editor: CuratedListEditor,
    isOpen: MutableState<Boolean>,
) {
    val addable = editor.addableKinds
    // Groups with no addable kinds are dropped, so the panel never shows an empty section header.
    // Sections follow the order of Group.entries.
    val sections =
        CuratedFilterKind.Group.entries
            .mapNotNull { group ->
                val kinds = group.kinds.filter { addable.contains(it) }
                if (kinds.isEmpty()) {
                    null
                } else {
                    Pair(
                        group.label,
                        kinds.map { kind ->
                            ListsPickerRow(
                                rowKey = kind.rawValue,
                                label = kind.label,
                                onSelect = remember(editor, kind) { { editor.add(kind) } },
                            )
                        },
                    )
                }
            }
    ListsSectionedRows(
        sections = sections,
        onDismiss = remember { { isOpen.value = false } },
    )
}

/**
 * Picking a new sort resets the order to that sort's default and discards the order chosen before.
 */
private fun sortRowApplySort(
    sort: CuratedSort,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        sortedBy = sort,
        sortOrder = sort.defaultOrder,
    )

private fun sortRowSelectSort(
    editor: CuratedListEditor,
    sort: CuratedSort,
) {
    editor.update { sortRowApplySort(sort, it) }
}

/**
 * Changes only the direction; the current sort is kept.
 */
private fun sortRowApplyOrder(
    order: CuratedSortOrder,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        sortOrder = order,
    )

private fun sortRowSelectOrder(
    editor: CuratedListEditor,
    order: CuratedSortOrder,
) {
    editor.update { sortRowApplyOrder(order, it) }
}

/**
 * Replaces only the limit; v is stored as given, with no clamping here.
 */
private fun sortRowApplyValue(
    v: Int,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        limit = v,
    )

private fun sortRowApplyOtherValue(
    v: Int,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        limit = v,
    )

private fun filterGroupSemantics(
    editor: CuratedListEditor,
    kind: CuratedFilterKind,
    isInvalid: Boolean,
    isOpen: Boolean,
    semantics: SemanticsPropertyReceiver,
): Unit {
    val title = editor.groupLabel(kind)
    // An invalid group is announced as its title plus ", has a problem", so screen readers hear
    // the error state.
    semantics.contentDescription = if (isInvalid) "$title, has a problem" else title
    semantics.selected = isOpen
    // The action label names what the click will do, which is the opposite of the current open
    // state.
    semantics.onClick(label = if (isOpen) "Closes this filter" else "Opens this filter") {
        editor.toggleOpen(kind)
        // Returning true reports the click as handled.
        true
    }
}
