package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

@Composable
private fun FilterBar(
    holder: ListDetailHolder,
    list: CuratedList,
    editor: CuratedListEditor,
    canEdit: Boolean,
) {
    editor.state.collectAsState()
    val store = holder.store
    store.state.collectAsState()
    val lookup = holder.deps.lookup
    val kinds = barKinds(editor)
    SettingsCard {
        filterBarContent(kinds, canEdit, editor, lookup, list, holder, this)
    }
}

/** Kinds shown in the bar: those picked for display plus any whose filter is active. */
private fun barKinds(editor: CuratedListEditor): List<CuratedFilterKind> =
    CuratedFilterKind.entries.filter { it in editor.shownKinds || it.isActive(editor.filter) }

/**
 * Included chips take priority, and excluded ones are summarised only when nothing is included.
 * Included A, B, C gives "A, B +1". Two excluded give "2 left out". Neither gives "Choose".
 */
private fun pillValue(included: List<CuratedFilterChip>, excluded: List<CuratedFilterChip>): String =
    when {
        included.isNotEmpty() -> {
            val head = included.take(2).joinToString(", ") { chipText(it) }
            if (included.size > 2) "$head +${included.size - 2}" else head
        }
        excluded.size == 1 -> "not ${excluded[0].label}"
        excluded.size > 1 -> "${excluded.size} left out"
        else -> "Choose"
    }

@Composable
private fun AddFilterPicker(
    editor: CuratedListEditor,
    inUse: Set<CuratedFilterKind>,
) {
    editor.state.collectAsState()
    // The open flag belongs to this picker and survives recomposition. Clicking the field toggles
    // it, and dismissing the panel clears it.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        ListsDropdownField(
            value = "Add Filter",
            expanded = open.value,
            onClick = { open.value = !open.value },
            placeholder = "Add Filter",
            leadingIcon = ListsGlyphs.plusCircle,
            showChevron = false,
        )
        // The panel is composed only while open, so its contents leave composition on every close.
        if (open.value) {
            ListsPanel(
                onDismiss = { open.value = false },
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
            ) {
                addFilterPickerPanel(editor, inUse, open, this)
            }
        }
    }
}
