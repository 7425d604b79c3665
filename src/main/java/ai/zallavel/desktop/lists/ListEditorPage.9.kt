package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

/**
 * Name field and media type of the list being edited.
 */
@Composable
private fun ColumnScope.NameCardContent(
    editor: CuratedListEditor,
    colors: MacPalette,
) {
    CardHeading("Name & type")
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            ListsFieldLabel("Name")
            // Read once so the red field state and the message below always agree; null means no
            // error.
            val nameError = editor.error(CuratedEditorTarget.Name)
            ListsTextField(
                value = editor.name,
                onValueChange = editor::setName,
                placeholder = "e.g. Acclaimed since 2014",
                contentDescription = "List name",
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                isError = nameError != null,
            )
            ListsFieldError(nameError)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            ) {
                ListsFieldLabel("Type")
                Text(
                    text = if (editor.isNew()) {
                        "Choose before adding filters: some only apply to one."
                    } else {
                        "A saved list keeps its type. Make a new list for another."
                    },
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            }
            // The type can only be picked while the list is new. A saved list shows its type
            // locked, matching the helper text above.
            if (editor.isNew()) {
                CapsuleSegmentedPicker(
                    options = CuratedMediaType.entries.map { it to it.label },
                    selected = editor.mediaType,
                    onSelect = editor::setMediaType,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        typeSemantics()
                    },
                    width = ListsTokens.pickerSegment * CuratedMediaType.entries.size,
                )
            } else {
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        editTypeSemantics(editor)
                    },
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(
                        glyph = ListsGlyphs.lock,
                        size = MacTokens.IconSize.sm,
                        tint = colors.secondaryText,
                    )
                    Text(
                        text = editor.mediaType.label,
                        style = MacType.body,
                        color = colors.secondaryText,
                    )
                }
            }
        }
    }
}

/** Semantics for the media type picker of a new list. */
private fun SemanticsPropertyReceiver.typeSemantics() {
    contentDescription = "Type"
}

/**
 * Semantics for the locked type of a saved list. It is read as "Type" plus its current label.
 */
private fun SemanticsPropertyReceiver.editTypeSemantics(editor: CuratedListEditor) {
    contentDescription = "Type"
    stateDescription = editor.mediaType.label
}
