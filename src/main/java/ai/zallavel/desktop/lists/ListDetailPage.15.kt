package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.MacButtons
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics

/**
 * The "add a filter" affordance: a ghost button that toggles an inline panel
 * listing the filter kinds, grouped by section.
 */
@Composable
private fun AddFilterPicker(editor: CuratedListEditor, inUse: Set<CuratedFilterKind>) {
    // Local state, closed at first. It is reset whenever this picker leaves the composition.
    var isOpen by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        MacButtons.Ghost(onClick = { isOpen = !isOpen }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MacGlyph(
                    MacGlyphs.plus,
                    MacTokens.IconSize.Xs,
                    MacTheme.colors.secondaryText,
                    null,
                    null,
                )
                HSpacer(MacTokens.Space.xxs)
                Text(
                    text = "Add a filter",
                    style =
                        MacTheme.typography.body.copy(
                            color = MacTheme.colors.secondaryText,
                        ),
                )
            }
        }
        if (isOpen) {
            ListsPanel {
                // One section per kind group, keeping only the kinds allowed for the
                // list's media type. A kind already in use is tagged "In use" and
                // opens its filter instead of being added again.
                val sections =
                    CuratedFilterKind.Group.entries.mapNotNull { group ->
                        val kinds = group.kinds.filter { it.allows(editor.mediaType) }
                        // A group with no kinds allowed for this media type is dropped, so no
                        // empty section header is shown.
                        if (kinds.isEmpty()) {
                            null
                        } else {
                            group.label to
                                kinds.map { kind ->
                                    ListsPickerRow(
                                        key = kind.rawValue,
                                        title = kind.label,
                                        badge = if (kind in inUse) "In use" else null,
                                        onClick = {
                                            if (kind in inUse) editor.setOpenKind(kind) else editor.add(kind)
                                        },
                                    )
                                }
                        }
                    }
                // Picking any row closes the panel, whether that row added a kind or opened one
                // already in use.
                ListsSectionedRows(sections = sections, onSelect = { isOpen = false })
            }
        }
    }
}

/** Accessible value of a pill: the labels of its chips, joined. */
private fun pillValue(chips: List<CuratedFilterChip>): String = chips.joinToString(", ") { it.label }

/**
 * Semantics of a filter pill: announces the group and value, plus how many values
 * are left out when the filter both keeps and leaves out values. Clicking toggles
 * the filter open; the click label depends on whether the filter can be edited.
 */
private fun SemanticsPropertyReceiver.filterPillSemantics(
    group: String,
    value: String,
    excluded: List<*>,
    included: List<*>,
    canEdit: Boolean,
    editor: CuratedListEditor,
    kind: CuratedFilterKind,
) {
    // Example: group "Genre", value "Drama", 3 excluded and 1 included gives "Genre: Drama, 3 left
    // out". With only exclusions, the count is not added.
    contentDescription =
        "$group: $value" +
            if (excluded.isNotEmpty() && included.isNotEmpty()) {
                ", ${excluded.size} left out"
            } else {
                ""
            }
    // Returning true reports the accessibility click as handled. Both labels run the same toggle;
    // only the spoken label depends on canEdit.
    onClick(
        label = if (canEdit) "Edit this filter" else "Show this filter's values",
        action = {
            editor.toggleOpen(kind)
            true
        },
    )
}

/**
 * Naming the kind lets a screen reader tell apart the remove buttons of several pills.
 */
private fun SemanticsPropertyReceiver.removeFilterSemantics(kind: CuratedFilterKind) {
    contentDescription = "Remove ${kind.label}"
}

@Composable
private fun RemoveFilterIcon(
    editor: CuratedListEditor,
    kind: CuratedFilterKind,
    colors: MacPalette,
) {
    // With indication set to null, a press shows no visual feedback. The remembered source stays
    // the same across recompositions.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .size(ListsTokens.D16)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = { editor.remove(kind) },
                )
                .semantics { removeFilterSemantics(kind) },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph gets no description of its own; the Box semantics supply the spoken "Remove"
        // label.
        MacGlyph(
            symbol = MacGlyphs.xmark,
            size = MacTokens.IconSize.Xs,
            tint = colors.secondaryText,
        )
    }
}

/** Semantics of the "changed" dot: announced as "Changed". */
private fun SemanticsPropertyReceiver.changedSemantics() {
    contentDescription = "Changed"
}
