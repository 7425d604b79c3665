package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent

/**
 * A null reason means auto-request is available; a non-null reason is the text shown to explain
 * why it is not.
 */
@Composable
private fun FiltersCard(editor: CuratedListEditor, holder: ListEditorHolder, colors: MacPalette, reason: String?) {
    EditorCard(trailing = { AddFilterButton(editor) }) {
        CuratedFilterKind.entries.forEach { kind ->
            // Record where each filter group starts so the page can scroll to it.
            FilterGroup(editor, kind,
                modifier = Modifier.onGloballyPositioned { holder.groupTops[kind] = it.positionInParent().y.toInt() })
        }
        OrgoToggleRow(checked = editor.showInDiscover, onCheckedChange = { editor.showInDiscover = it }) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                Text("Show in Discover", style = MacType.body, color = colors.primaryText)
                Text("The list gets its own row in Discover.", style = MacType.callout, color = colors.tertiaryText)
            }
        }
        // While a reason is set, the toggle shows off and ignores taps, but editor.autoRequest
        // keeps its stored value, so it shows again once the reason clears.
        OrgoToggleRow(checked = editor.autoRequest && reason == null, onCheckedChange = { editor.autoRequest = it }, enabled = reason == null) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                Text("Add new titles to Requests", style = MacType.body, color = if (reason == null) colors.primaryText else colors.secondaryText)
                // The reason replaces the usual description so the user sees why the toggle is
                // disabled.
                Text(reason ?: "New matches are requested for you at each refresh.", style = MacType.callout, color = colors.tertiaryText)
            }
        }
    }
}
