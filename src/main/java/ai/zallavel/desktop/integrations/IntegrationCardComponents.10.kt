package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics

/** Coloured pill surface with an indicator and a label; the badge's semantics are merged. */
@Composable
private fun StatusBadgeContent(
    tintColor: Color,
    indicator: IntegrationBadgeIndicator,
    colors: MacPalette,
    label: String,
) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(tintColor.copy(alpha = 0.15f))
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xs)
            .semantics(mergeDescendants = true) { statusBadgeSemantics(this) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        when (indicator) {
            is IntegrationBadgeIndicator.Dot -> Box(
                Modifier
                    .size(IntegrationTokens.Size.statusDot)
                    .clip(CircleShape)
                    .background(indicator.color),
            )
            IntegrationBadgeIndicator.Spinner -> IntegrationSpinner(
                size = MacTokens.IconSize.xs,
                modifier = Modifier.scale(0.7f),
            )
        }
        Text(text = label, style = MacType.captionSemibold, color = colors.secondaryText)
    }
}

@Composable
private fun StatusBadgeTooltip(help: String) =
    IntegrationTooltip(help)

@Composable
private fun StatusBadgeSlot(badge: @Composable () -> Unit) =
    badge()

/** Draws the content, then strokes a rounded outline inset by half the stroke width so it
 *  stays inside the bounds; the outline is dashed when [dashed] is set. */
private fun ContentDrawScope.strokeBorderDraw(color: Color, dashed: Boolean) {
    // Content is drawn first so the border paints over it.
    drawContent()
    val strokePx = MacTokens.Border.base.toPx()
    val inset = strokePx / 2f
    // The radius is reduced by the same inset so the stroke's outer edge follows the Corner.md
    // curve of the bounds; e.g. a 1px stroke with an 8px corner gives a 7.5px path radius.
    val corner = CornerRadius(
        MacTokens.Corner.md.toPx() - inset,
        MacTokens.Corner.md.toPx() - inset,
    )
    // The rect shrinks by the full stroke width, half per side, so the stroke's outer edge lands
    // exactly on the bounds.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - strokePx, size.height - strokePx),
        cornerRadius = corner,
        style = Stroke(
            width = strokePx,
            pathEffect = if (dashed) PathEffect.dashPathEffect(
                floatArrayOf(IntegrationTokens.Size.dashOn.toPx(), IntegrationTokens.Size.dashOff.toPx()),
            ) else null,
        ),
    )
}
