package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Clickable capsule showing [text] over a subtle border drawn behind it; clicks are
 * ignored while [enabled] is false.
 */
@Composable
private fun ChooseCapsule(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val border = ListsColors.subtleBorder(colors)
    val density = LocalDensity.current
    // Padding comes last, so both the border and the click target cover the padded area.
    Box(
        modifier = Modifier
            .heightIn(min = ListsTokens.d28)
            .drawBehind {
                val borderPx = density.run { 1.dp.toPx() }
                val radius = CornerRadius(width = 5.dp.toPx(), height = 5.dp.toPx())
                // The stroke is centred on its path, so insetting by half its width and shrinking
                // the size by the full width keeps it inside the box. At 2x density, borderPx is
                // 2, so the rect starts at (1, 1) with size (w - 2, h - 2).
                val edge = borderPx / 2f
                // A zero-width Stroke draws a hairline, so nothing is drawn unless the width is
                // positive.
                if (borderPx > 0f) {
                    drawRoundRect(
                        color = border,
                        topLeft = Offset(edge, edge),
                        size = Size(size.width - borderPx, size.height - borderPx),
                        cornerRadius = radius,
                        style = Stroke(width = borderPx),
                    )
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = MacTokens.Spacing.smPlus),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colors.secondaryText,
            style = MacType.callout,
        )
    }
}
