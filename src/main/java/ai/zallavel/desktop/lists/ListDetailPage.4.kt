package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Filter pill: draws a chip with its value, a badge for excluded items when both kinds
// are present, a dot for unsaved edits, and an editing panel while it is open.
@Composable
private fun FilterPill(
    kind: CuratedFilterKind,
    editor: CuratedListEditor,
    name: (CuratedFilterKind, Int) -> String,
    isChanged: Boolean,
    canEdit: Boolean,
    onSave: () -> Unit,
) {
    // Recompose whenever the editor state changes.
    editor.state.collectAsState()
    val colors = Mac.colors
    val chips = kind.chips(editor.filter, name)
    // The chips are split by isExcluded, and each half keeps the order that chips() returned.
    val included = chips.filter { !it.isExcluded() }
    val excluded = chips.filter { it.isExcluded() }
    val value = pillValue(included, excluded)
    val group = kind.groupLabel(editor.filter)
    // openKind holds a single kind, so at most one pill's panel is open at a time.
    val isOpen = editor.openKind == kind
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .listsFieldChrome(isOpen || hovered)
                .hoverable(interaction)
                .padding(horizontal = MacTokens.Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggling lives on this inner row, not the outer one, so a click on the remove glyph
            // never opens or closes the panel. The ripple is turned off because the hover and open
            // highlight comes from the outer row's chrome.
            Row(
                modifier = Modifier
                    .heightIn(min = ListsTokens.d32)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                    ) { editor.toggleOpen(kind) }
                    .semantics {
                        // The click toggles the panel whether or not canEdit is set; only the
                        // spoken hint changes.
                        contentDescription =
                            if (canEdit) "$group: $value. Edit filter" else "$group: $value"
                    },
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(ListsGlyphs.symbol(kind), MacTokens.IconSize.sm, colors.secondaryText)
                Text(group, color = colors.secondaryText, maxLines = 1, style = MacType.body)
                Text(value, color = colors.primaryText, maxLines = 1, style = MacType.bodySemibold)
                // The left-out badge appears only when both kinds of chip are present. For
                // example, with 2 included and 3 excluded the badge shows 3, while a pill with
                // only excluded chips gets no badge.
                if (included.isNotEmpty() && excluded.isNotEmpty()) {
                    LeftOutBadge(excluded.size)
                }
            }
            // Hover is tracked on the outer row, so the remove glyph stays visible while the
            // pointer moves onto it.
            if (canEdit && hovered) {
                ListsHelp("Remove this filter") {
                    MacGlyph(
                        ListsGlyphs.remove,
                        MacTokens.IconSize.sm,
                        colors.secondaryText,
                        Modifier.clickable(role = Role.Button) { editor.removeCondition(kind) },
                    )
                }
            }
        }
        // The unsaved dot is placed at the box's top-end corner and nudged up and right by xxs so
        // it sits over the chip's edge.
        if (isChanged) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = MacTokens.Spacing.xxs, y = -MacTokens.Spacing.xxs)
                    .size(ListsTokens.d10)
                    .background(colors.accent, CircleShape)
                    .border(MacTokens.Border.medium, colors.primaryText, CircleShape)
                    .semantics { contentDescription = "Filter edits are unsaved" },
            )
        }
        if (isOpen) {
            // Keyed on Unit, so this runs once each time the panel opens, not on every
            // recomposition. It asks for a preview only if none exists yet, so reopening a pill
            // keeps the preview it already has.
            LaunchedEffect(Unit) {
                if (editor.state.value.preview == null) editor.schedulePreview(true)
            }
            // Dismissal clears openKind only if this pill still owns it, so a late dismiss cannot
            // close a panel another pill has just opened. Without edit rights, no primary action
            // is passed.
            ListsPanel(
                onDismiss = { if (editor.openKind == kind) editor.openKind = null },
                width = ListsTokens.d420,
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
                horizontalPadding = MacTokens.Dimension.none,
                verticalPadding = MacTokens.Dimension.none,
                scrollable = false,
                onPrimary = if (canEdit) onSave else null,
            ) {
                // Read-only users still get the editor, with disabled set, so they can inspect
                // values. Assignment and container share the same allowed list, and language and
                // status take a single value.
                when (kind) {
                    CuratedFilterKind.COMPONENT -> ComponentFilterEditor(editor, name, canEdit)
                    CuratedFilterKind.ASSIGNMENT -> AtomOrGroupFilterEditor(
                        group = kind,
                        title = "Assignment is",
                        setting = editor.filter.assignment,
                        allowedValues = CuratedListCapabilities.assignableAtomsAndGroups,
                        name = name,
                        onChange = { editor.updateAssignment(it) },
                        disabled = !canEdit,
                    )
                    CuratedFilterKind.CONTAINER -> AtomOrGroupFilterEditor(
                        group = kind,
                        title = "Container is",
                        setting = editor.filter.container,
                        allowedValues = CuratedListCapabilities.assignableAtomsAndGroups,
                        name = name,
                        onChange = { editor.updateContainer(it) },
                        disabled = !canEdit,
                    )
                    CuratedFilterKind.CREATOR -> MultiFilterEditor(
                        group = kind,
                        title = "Creator is",
                        setting = editor.filter.creator,
                        allowedValues = CuratedListCapabilities.creator.allowed,
                        name = name,
                        onChange = { editor.updateCreator(it) },
                        disabled = !canEdit,
                    )
                    CuratedFilterKind.LANGUAGE -> SingleFilterEditor(
                        group = kind,
                        title = "Language is",
                        setting = editor.filter.language,
                        allowedValues = CuratedListCapabilities.language.allowed,
                        name = name,
                        onChange = { editor.updateLanguage(it) },
                        disabled = !canEdit,
                    )
                    CuratedFilterKind.REGION -> MultiFilterEditor(
                        group = kind,
                        title = "Region is",
                        setting = editor.filter.region,
                        allowedValues = CuratedListCapabilities.region.allowed,
                        name = name,
                        onChange = { editor.updateRegion(it) },
                        disabled = !canEdit,
                    )
                    CuratedFilterKind.FORMAT -> MultiFilterEditor(
                        group = kind,
                        title = "Format is",
                        setting = editor.filter.format,
                        allowedValues = CuratedListCapabilities.format.allowed,
                        name = name,
                        onChange = { editor.updateFormat(it) },
                        disabled = !canEdit,
                    )
                    CuratedFilterKind.STATUS -> SingleFilterEditor(
                        group = kind,
                        title = "Status is",
                        setting = editor.filter.status,
                        allowedValues = CuratedListCapabilities.status.allowed,
                        name = name,
                        onChange = { editor.updateStatus(it) },
                        disabled = !canEdit,
                    )
                }
            }
        }
    }
}
