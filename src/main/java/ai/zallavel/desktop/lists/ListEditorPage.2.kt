package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

@Composable
private fun NameCard(editor: CuratedListEditor) {
    // Collected so the card recomposes whenever the editor state changes.
    val st by editor.state.collectAsState()
    val colors = Mac.colors
    SettingsCard { nameCardBody(editor, colors, this) }
}

@Composable
private fun FiltersCard(holder: ListEditorHolder) {
    val st by holder.editor.state.collectAsState()
    val editor = holder.editor
    val colors = Mac.colors
    SettingsCard { filtersCardBody(editor, colors, holder, this) }
}

@Composable
private fun AddFilterButton(editor: CuratedListEditor) {
    val st by editor.state.collectAsState()
    val colors = Mac.colors
    // Open state lives only in this button, starts closed and resets whenever the button leaves
    // composition.
    var isOpen by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        ListsDropdownField(
            value = "Add Filter",
            isOpen = isOpen,
            onToggle = { isOpen = !isOpen },
            placeholder = "Add Filter",
            isPlaceholder = false,
            fillColor = colors.primaryFill,
        ) { addFilterButtonRow(colors, this) }
        if (isOpen) {
            ListsPanel(
                onDismiss = remember { { isOpen = false } },
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
            ) { addFilterButtonPanel(editor, { isOpen }, { isOpen = it }, this) }
        }
    }
}
