package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/** Selectable, hoverable and clickable option row with an optional leading glyph and trailing note. */
@Composable
fun ListsOptionRow(
    label: String,
    onClick: () -> Unit,
    glyph: ImageVector? = null,
    note: String? = null,
    isSelected: Boolean = false,
    isDestructive: Boolean = false,
    isDimmed: Boolean = false,
) {
    val colors = Mac.colors
    // Remembered so hover state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    // Selection wins over hover, so hovering a selected row leaves its fill unchanged.
    val fill = when {
        isSelected -> HubSheetColors.optionSelectedFill(colors)
        isHovered -> colors.primaryText.copy(alpha = 0.10f)
        else -> colors.primaryText.copy(alpha = 0f)
    }
    // Selected ink overrides the destructive color, so a selected destructive row shows selected
    // ink.
    val ink = when {
        isSelected -> HubSheetColors.optionSelectedInk(colors)
        isDestructive -> colors.errorText
        else -> colors.primaryText
    }
    // Clip comes before background so the fill follows the rounded corners. Hoverable and
    // clickable share one interaction source and the ripple is off, so the hover fill is the only
    // pointer feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isDimmed) 0.55f else 1f)
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(fill)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .semantics(properties = {
                selected = isSelected
            })
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glyph != null) {
            // The fixed-size box keeps glyphs of different shapes centered in the same slot.
            Box(Modifier.size(ListsTokens.d20), contentAlignment = Alignment.Center) {
                // Destructive glyphs use the icon error tint unless the row is selected.
                MacGlyph(
                    glyph,
                    size = MacTokens.IconSize.md,
                    tint = if (isDestructive && !isSelected) colors.iconError else ink,
                )
            }
        }
        Text(label, style = MacType.body, color = ink, maxLines = 1)
        // The weighted spacer pushes the note to the trailing edge. Its minimum width keeps a gap
        // between label and note.
        Spacer(Modifier.weight(1f).widthIn(min = MacTokens.Spacing.base))
        if (note != null) {
            Text(
                note,
                style = MacType.callout,
                color = if (isSelected) ink else colors.secondaryText,
                maxLines = 1,
            )
        }
    }
}
