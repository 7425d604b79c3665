package ai.zallavel.desktop.discover

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/**
 * Circular arrow button for a poster row; label is its only accessible name.
 */
@Composable
private fun RowArrow(
    glyph: ImageVector,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val palette = Mac.colors
    // One source feeds both hoverable and clickable, so hover state drives the scale below;
    // indication is null, making the scale the only press or hover feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // A damping ratio below 1 lets the scale overshoot 1.1 briefly before settling.
    val scale by animateFloatAsState(
        if (hovered) 1.1f else 1f,
        spring(dampingRatio = 0.6f, stiffness = 438.6f),
        label = "arrowHover",
    )
    // Order matters: scale comes first so the shadow and clip grow with the circle, and the shadow
    // precedes clip so it is not cut off.
    Box(
        modifier
            .scale(scale)
            .size(DiscoverTokens.Dimension.d44)
            .macShadow(
                color = DiscoverColors.scrim(0.3f),
                radius = DiscoverTokens.PosterRow.arrowShadowRadius,
                y = DiscoverTokens.PosterRow.arrowShadowY,
            )
            .clip(CircleShape)
            .background(DiscoverColors.navigationButtonBackground(palette))
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(glyph, MacTokens.IconSize.base, palette.primaryText)
    }
}

@Composable
private fun discoverHelpText(
    palette: MacPalette,
    maxWidth: Dp,
    text: String,
) {
    // Clip before background rounds the surface; padding after it keeps the text inside, wrapping
    // at maxWidth.
    Text(
        text = text,
        style = MacType.caption,
        color = palette.primaryText,
        modifier = Modifier
            .widthIn(max = maxWidth)
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(palette.menuSurface)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
    )
}
