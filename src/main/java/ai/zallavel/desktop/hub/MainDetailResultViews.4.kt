package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Compact failure banner shown above a rename job's row list when a
 * group-level error means NONE of the files were renamed.
 */
@Composable
private fun SharedFailureBanner(reason: String, count: Int) {
    val colors = Mac.colors
    // One tint drives both the glyph and the background, which is the same color at 10% alpha, so
    // the banner stays a single color family.
    val tint = HubColors.retryPendingText(colors)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(tint.copy(alpha = 0.10f))
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to Top so the glyph stays beside the first line of the reason when the
        // text wraps onto several lines.
        MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.smPlus, tint)
        // weight(1f) gives the text column the width left after the glyph, so long reasons wrap
        // instead of overflowing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(reason, color = colors.ink(), style = HubType.bodyMedium)
            Text(
                "None of the $count files below were renamed.",
                color = colors.ink(0.85f),
                style = HubType.subheadline,
            )
        }
    }
}

/**
 * Context-menu dropdown rendered as a focusable [Popup] anchored
 * at the given pointer position.
 */
@Composable
private fun RowContextMenu(
    at: IntOffset,
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // The popup is focusable so it takes keyboard focus while open, and onDismissRequest hands its
    // closing back to the caller.
    Popup(
        popupPositionProvider = AtPointer(at),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        ContextMenuSurface(colors, shape, entries, onDismiss)
    }
}
