package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role

// The context-menu row used for each entry of a result's menu,
// and the builder that assembles the menu entries for one row of the results list.
@Composable
private fun ContextMenuItem(entry: MenuEntry.Action, onClick: () -> Unit) {
    val m = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Disabled entries never highlight. Hover tracking is switched off for them too, so lit stays
    // false.
    val lit = hovered && entry.enabled
    val glyphTint = when {
        // The red tint for destructive entries applies only while unlit. On the accent fill, every
        // entry uses onFill.
        !lit -> if (entry.destructive) HubColors.signalRed(m) else m.primaryText
        else -> m.onFill
    }
    // The hoverable and clickable modifiers share one interaction source, so hover state comes
    // from the same source that handles clicks. Indication is null because the accent background
    // already shows the hover.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (entry.enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(MacTokens.Corner.xs))
            .background(if (lit) m.accentFill else Color.Transparent)
            .hoverable(interaction, enabled = entry.enabled)
            .clickable(interactionSource = interaction, indication = null, enabled = entry.enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(entry.glyph, MacTokens.IconSize.md, glyphTint)
        Text(entry.title, color = glyphTint, maxLines = 1, style = HubType.body)
    }
}

/** Row context menu — the coordinator's row actions (reveal, copy names/paths, manual match,
 *  rematch, report a problem) plus remove, with the removes marked destructive. */
private fun rowMenu(
    coordinator: RenamerCoordinator,
    item: BeforeAfterItem,
    offset: Int,
    selected: Set<Int>,
): List<MenuEntry> {
    // A completed row gains Show Original Location and has its match entries disabled.
    val completed = item.state == ProcessingState.completed
    return buildList {
        add(MenuEntry.Action("Show in File Explorer", MacGlyphs.folder) { coordinator.smartRevealInFinder(offset) })
        if (completed) add(MenuEntry.Action("Show Original Location", HubGlyphs.arrowUturnBackward) { coordinator.showOriginalFile(offset) })
        add(MenuEntry.Separator)
        // Without a new URL there is one copy entry, titled "Copy Filename", but it still calls
        // copyNewFilename.
        if (item.afterURL != null) {
            add(MenuEntry.Action("Copy New Filename", HubGlyphs.docOnDoc) { coordinator.copyNewFilename(offset) })
            add(MenuEntry.Action("Copy New Path", HubGlyphs.docOnDocFill) { coordinator.copyNewPath(offset) })
        } else {
            add(MenuEntry.Action("Copy Filename", HubGlyphs.docOnDoc) { coordinator.copyNewFilename(offset) })
        }
        add(MenuEntry.Action("Copy Original Filename", HubGlyphs.docOnClipboard) { coordinator.copyOriginalFilename(offset) })
        add(MenuEntry.Separator)
        // Only the row whose id matches manualMatchableIndex gets this entry. It stays listed
        // after completion but is disabled.
        if (coordinator.manualMatchableIndex?.id == offset) {
            add(
                MenuEntry.Action(
                    "Manual Match...",
                    HubGlyphs.personAndBackgroundDotted,
                    enabled = !completed,
                ) { coordinator.userInitiatedManualMatch() },
            )
        }
        if (coordinator.rematchableIndex == offset) {
            add(
                MenuEntry.Action(
                    "Re-Match...",
                    HubGlyphs.arrowTriangle2Circlepath,
                    enabled = !completed,
                ) { coordinator.userInitiatedRematch(offset) },
            )
        }
        add(MenuEntry.Separator)
        add(MenuEntry.Action("Report a Problem...", HubGlyphs.exclamationmarkBubble) { coordinator.reportProblem(offset) })
        add(MenuEntry.Separator)
        // Bulk removal is offered only when the clicked row is part of a multi-row selection. For
        // example, with rows {2, 5, 7} selected, row 5 offers "Remove 3 Items from List", while
        // row 4 removes only itself and leaves the selection alone.
        if (selected.size > 1 && offset in selected) {
            add(
                MenuEntry.Action(
                    "Remove ${selected.size} Items from List",
                    HubGlyphs.trash,
                    destructive = true,
                ) { coordinator.removeSelected() },
            )
        } else {
            add(
                MenuEntry.Action(
                    "Remove from List",
                    HubGlyphs.trash,
                    destructive = true,
                ) { coordinator.removeItem(offset) },
            )
        }
    }
}
