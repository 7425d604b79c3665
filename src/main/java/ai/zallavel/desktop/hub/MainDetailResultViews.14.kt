package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Circular clickable pill showing the toolbar glyph and, optionally, its label.
@Composable
private fun ToolbarIconButtonContent(
    isDisabled: Boolean,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    showLabel: Boolean,
    fill: State<Color>,
    glyph: ImageVector,
    ink: Color,
    label: String,
) {
    // Modifier order matters here. Clipping comes before the background, so the fill is circular.
    // Padding comes after clickable, so the padded area is part of the hit target. With indication
    // set to null no ripple is drawn, so any pressed or hover look has to come from the fill
    // passed in. Disabled buttons fade the whole pill, glyph included, to 40%.
    Row(
        modifier =
            Modifier
                .alpha(if (isDisabled) 0.4f else 1.0f)
                .clip(CircleShape)
                .background(fill.value)
                .hoverable(interaction, enabled = !isDisabled)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = !isDisabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = if (showLabel) MacTokens.Spacing.md else MacTokens.Spacing.sm, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the accessibility description, so the button keeps a name even when
        // the label text is hidden.
        MacGlyph(
            glyph,
            size = MacTokens.IconSize.base,
            tint = ink,
            contentDescription = label,
        )
        // Labelled pills get wider horizontal padding. A single line stops a long label from
        // wrapping and making the pill taller.
        if (showLabel) {
            Text(text = label, color = ink, maxLines = 1, style = HubType.cardTitleMedium)
        }
    }
}

@Composable
private fun FloatingActionBarClearButton(showLabel: Boolean, coordinator: RenamerCoordinator) {
    // Clear is called directly in the click handler, unlike undo and redo, which launch in a
    // scope.
    ToolbarIconButton(
        glyph = HubGlyphs.xmarkCircle,
        label = "Clear",
        tooltip = "Clear all files from the list (Ctrl+K)",
        showLabel = showLabel,
        onClick = {
            coordinator.clear()
        },
    )
}

@Composable
private fun FloatingActionBarUndoButton(showLabel: Boolean, scope: CoroutineScope, coordinator: RenamerCoordinator) {
    // The undo is launched in the caller's scope, so the click returns at once and the work is
    // cancelled along with that scope.
    ToolbarIconButton(
        glyph = HubGlyphs.arrowUturnBackward,
        label = "Undo",
        tooltip = "Undo last rename operation (Ctrl+Z)",
        showLabel = showLabel,
        onClick = {
            scope.launch { coordinator.undoLast() }
        },
    )
}

@Composable
private fun FloatingActionBarUndoAllButton(showLabel: Boolean, scope: CoroutineScope, coordinator: RenamerCoordinator) {
    ToolbarIconButton(
        glyph = HubGlyphs.arrowCounterclockwise,
        label = "Undo All",
        tooltip = "Revert all renames in this session",
        showLabel = showLabel,
        onClick = {
            scope.launch { coordinator.undoAll() }
        },
    )
}

@Composable
private fun FloatingActionBarRedoButton(showLabel: Boolean, scope: CoroutineScope, coordinator: RenamerCoordinator) {
    ToolbarIconButton(
        glyph = HubGlyphs.arrowUturnForward,
        label = "Redo",
        tooltip = "Redo last undone operation (Ctrl+Shift+Z)",
        showLabel = showLabel,
        onClick = {
            scope.launch { coordinator.redo() }
        },
    )
}
