package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

// One filter's group: its header row, its chips, and its editor while open.
@Composable
private fun FilterGroup(kind: CuratedFilterKind, editor: CuratedListEditor) {
    val state by editor.state.collectAsState()
    val colors = Mac.colors
    val open = editor.openKind == kind
    val invalid = editor.error(CuratedEditorTarget.Filter(kind)) != null
    val chips = editor.chips(kind)
    // One interaction source feeds both hoverable and clickable, so headerHovered follows the
    // pointer over the whole header row; a null indication leaves the hovered chevron as the only
    // hover feedback.
    val headerInteraction = remember { MutableInteractionSource() }
    val headerHovered by headerInteraction.collectIsHoveredAsState()

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        Row(
            modifier = Modifier
                .hoverable(interactionSource = headerInteraction)
                .clickable(
                    interactionSource = headerInteraction,
                    indication = null,
                    role = Role.Button
                ) { editor.toggleOpen(kind) }
                .semantics {
                    contentDescription = editor.groupLabel(kind)
                    // An invalid group is flagged as an error to assistive technology, with the
                    // group label as the message.
                    if (invalid) error(editor.groupLabel(kind))
                    stateDescription = if (open) "Expanded" else "Collapsed"
                    // The spoken action label follows the toggle: "Collapse" while open, "Edit"
                    // while closed.
                    onClick(label = if (open) "Collapse" else "Edit", action = null)
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus)
        ) {
            // While the filter is invalid, the kind's symbol is replaced by a warning triangle in
            // the error tint, so a collapsed group still shows its error.
            MacGlyph(
                if (invalid) MacGlyphs.exclamationTriangleFill else ListsGlyphs.symbol(kind),
                MacTokens.IconSize.sm,
                if (invalid) colors.iconError else colors.primaryText
            )
            Text(editor.groupLabel(kind), style = MacType.bodySemibold, color = colors.primaryText)
            // The chevron turns from 0 to 180 degrees over 200 ms, so it points up while the group
            // is open.
            val chevron by animateFloatAsState(
                targetValue = if (open) 180f else 0f,
                animationSpec = tween(durationMillis = 200),
                label = "groupChevron"
            )
            // The chevron brightens while the header is hovered or the group is open.
            val chevronEmphasized = headerHovered || open
            MacGlyph(
                name = MacGlyphs.chevronDown,
                size = MacTokens.IconSize.xs,
                tint = if (chevronEmphasized) colors.primaryText else colors.secondaryText,
                modifier = Modifier.rotate(chevron)
            )
        }

        // Chips show whether or not the group is open; the prototype chip is added only while it
        // is open.
        FlowLayout(verticalGap = MacTokens.Spacing.xs) { filterGroupChips(chips, open, kind, editor) }

        if (open) {
            Box(modifier = Modifier.padding(top = MacTokens.Spacing.sm)) {
                ListFilterEditor(kind, editor, editor.lookup, false, false)
            }
            // The field error shows only while the group is open; when it is collapsed, the header
            // glyph is the only sign of it.
            ListsFieldError(editor.error(CuratedEditorTarget.Filter(kind)))
            Row(modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm)) {
                // The weighted spacer pushes the actions to the trailing edge, and its minimum
                // width keeps a gap when the row is narrow.
                Spacer(Modifier.weight(1f).widthIn(min = MacTokens.Spacing.sm))
                FilterEditorActions(kind, editor)
            }
        }
    }
}

// ---- Chips ---------------------------------------------------------------

/**
 * The captured chips for one group, plus (while the group is open) one deselected
 * prototype chip.
 */
@Composable
private fun filterGroupChips(chips: List<ListFilterChipState>, open: Boolean, kind: CuratedFilterKind, editor: CuratedListEditor) {
    val state by editor.state.collectAsState()
    chips.forEach { chip ->
        when (chip) {
            is ListFilterChipState.Tone -> ListsTripStateChip(title = chip.label, tile = chip.tile, included = chip.included, excluded = chip.excluded, onClick = { editor.cycleTone(chip.id) })
            is ListFilterChipState.Tag -> ListsTripStateChip(title = chip.label, tile = ChipTile.Tag.copy(active = chip.included || chip.missing), included = chip.included, excluded = chip.missing, isInvalid = chip.missing, onClick = { editor.cycleTag(chip.id) })
            is ListFilterChipState.Source -> ListsTripStateChip(title = chip.label, tile = ChipTile.Source.copy(active = chip.included || chip.missing), included = chip.included, excluded = chip.missing, isInvalid = chip.missing, onClick = { editor.cycleSource(chip.id) }, isOrphan = chip.isOrphan)
            is ListFilterChipState.Added -> ListFilterChip(title = chip.label, tile = state.addedTile(kind), active = false, onClick = {})
        }
    }
    if (open) {
        // The prototype chip does nothing when clicked; the plus marks it as the slot for a new
        // value.
        ListFilterChip(
            title = editor.chipPrototypeLabel(kind),
            tile = editor.chipPrototypeTile(kind),
            active = false,
            onClick = {},
            leadingSymbol = MacGlyphs.plus,
            isPrototype = true
        )
    }
}
