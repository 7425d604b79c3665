package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Re-match toolbar button. Asks the coordinator to re-match the
 * selected row; does nothing when no row index is available.
 */
@Composable
private fun RematchButton(
    showLabel: Boolean,
    rematchIndex: Int?,
    coordinator: RenamerCoordinator,
) {
    // The lambda sees the rematchIndex from the latest composition. When it is null, a click
    // returns without calling the coordinator.
    ToolbarIconButton(
        glyph = HubGlyphs.arrowTriangle2Circlepath,
        label = "Re-match",
        tooltip = "Re-match: Choose a different match from alternatives",
        showLabel = showLabel,
        onClick = {
            val idx = rematchIndex ?: return@ToolbarIconButton
            coordinator.userInitiatedRematch(idx)
        },
    )
}

/**
 * Manual Match takes no row index, so the coordinator call passes no selection.
 */
@Composable
private fun ManualMatchButton(
    showLabel: Boolean,
    coordinator: RenamerCoordinator,
) {
    ToolbarIconButton(
        glyph = HubGlyphs.personAndBackgroundDotted,
        label = "Manual Match",
        tooltip = "Manual Match: Search and select a match (Ctrl+Shift+M)",
        showLabel = showLabel,
        onClick = { coordinator.userInitiatedManualMatch() },
    )
}

/**
 * Rename toolbar button, drawn in the prominent style and disabled
 * when [renameDisabled] is set. The rename runs in [scope].
 */
@Composable
private fun RenameButton(
    renameLabel: String,
    showLabel: Boolean,
    renameDisabled: Boolean,
    scope: CoroutineScope,
    coordinator: RenamerCoordinator,
) {
    // onClick cannot suspend, so the rename is launched into scope and is cancelled along with
    // that scope.
    ToolbarIconButton(
        glyph = HubGlyphs.checkmarkCircleFill,
        label = renameLabel,
        tooltip = "$renameLabel (Ctrl+R)",
        showLabel = showLabel,
        style = ToolbarStyle.Prominent,
        isDisabled = renameDisabled,
        onClick = {
            scope.launch { renameSuspend(coordinator) }
        },
    )
}

// ── Bar slot content ─────────────────────────────────────────────────

/**
 * Animated content of a bar slot: simply renders [content].
 */
@Composable
private fun BarSlotContent(
    @Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope,
    content: @Composable () -> Unit,
) {
    // The scope parameter only lets this serve as AnimatedVisibility content. No enter or exit
    // modifiers are applied here, so any animation comes from the enclosing AnimatedVisibility.
    content()
}

// ── Cancel button ────────────────────────────────────────────────────

/** Small ⊗ button used inside the retry banner to cancel an
 *  in-flight auto-retry. */
@Composable
private fun RetryCancelButton(onCancel: () -> Unit, colors: MacPalette) {
    // Raw Box + clickable without indication, so only the glyph is drawn.
    Box(
        modifier = Modifier.clickable(
            interactionSource = null,
            indication = null,
            role = Role.Button,
            onClick = onCancel,
        ),
    ) {
        // The glyph has no visible text, so contentDescription gives the button its accessible
        // name.
        MacGlyph(
            glyph = MacGlyphs.xmark,
            size = MacTokens.IconSize.xs,
            tint = HubColors.secondaryInk(colors),
            contentDescription = "Cancel auto-retry",
        )
    }
}
