package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role

// Renders a category's glyph and label as a selectable pill button;
// the selected chip gets an accent border.
@Composable
internal fun PopularCategoryChip(category: PopularCategory, isSelected: Boolean, action: () -> Unit) {
    val colors = Mac.colors
    DiscoverChip(
        glyph = DiscoverGlyphs.symbol(category.icon),
        label = category.displayName,
        isSelected = isSelected,
        border = if (isSelected) colors.accent else null,
        action = action
    )
}

/**
 * A null border draws no outline at all; PopularCategoryChip passes one only when selected.
 */
@Composable
private fun DiscoverChip(
    glyph: ImageVector,
    label: String,
    isSelected: Boolean,
    border: Color?,
    action: () -> Unit
) {
    val colors = Mac.colors
    // Glyph and label share this colour, so both dim together when unselected.
    val ink = if (isSelected) colors.primaryText else colors.secondaryText
    // Modifier order matters here: clip comes before background and clickable, so the fill and the
    // press indication stay inside the circle, and padding comes after clickable, so the padded
    // area is tappable too.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isSelected) DiscoverColors.chipSelectedBackground(colors) else DiscoverColors.pillBackgroundInactive(colors))
            .then(if (border != null) Modifier.border(MacTokens.Border.thick, border, CircleShape) else Modifier)
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MacGlyph(glyph, MacTokens.IconSize.sm, ink)
        Text(label, color = ink, style = MacType.calloutSemibold)
    }
}
