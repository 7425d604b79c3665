package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Fills the width with at least the row minimum height. Style picks the background tint and an
 * optional solid or dashed 1px border.
 */
@Composable
fun IntegrationContentRow(
    style: IntegrationContentRowStyle,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    val bg = when (style) {
        IntegrationContentRowStyle.Empty,
        IntegrationContentRowStyle.Filled -> c.cardBackgroundElevated
        IntegrationContentRowStyle.Warning -> c.iconWarning.copy(alpha = 0.10f)
        IntegrationContentRowStyle.Error -> c.iconError.copy(alpha = 0.10f)
        is IntegrationContentRowStyle.Needed -> style.color.copy(alpha = 0.08f)
    }
    // The second value of the pair is the dashed flag. Null means no border, so Empty and Filled
    // differ only by the dashed stroke.
    val stroke = when (style) {
        IntegrationContentRowStyle.Empty -> c.tertiaryText.copy(alpha = 0.30f) to true
        IntegrationContentRowStyle.Filled -> null
        IntegrationContentRowStyle.Warning -> c.iconWarning.copy(alpha = 0.40f) to false
        IntegrationContentRowStyle.Error -> c.iconError.copy(alpha = 0.40f) to false
        is IntegrationContentRowStyle.Needed -> style.color.copy(alpha = 0.80f) to true
    }
    // Clip comes before background and border, so both follow the rounded corners. The straight
    // border edges are cut off at each corner.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = IntegrationTokens.Size.rowMinHeight)
            .clip(shape)
            .background(bg)
            .then(
                if (stroke != null) Modifier.strokeBorder(stroke.first, stroke.second)
                else Modifier
            )
            .padding(horizontal = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// ================================================================
// 2. IntegrationLeadIcon primitive
// ================================================================

/**
 * Leading icon for integration cards / rows.
 */
@Composable
fun IntegrationLeadIcon(
    glyph: ImageVector,
    style: IntegrationLeadIconStyle,
) {
    val c = Mac.colors
    val tintColor = when (style) {
        IntegrationLeadIconStyle.Normal -> c.secondaryText
        IntegrationLeadIconStyle.Success -> c.iconSuccess
        IntegrationLeadIconStyle.Warning -> c.iconWarning
        IntegrationLeadIconStyle.Error -> c.iconError
    }
    // The fixed-width column keeps leading icons aligned across rows, whatever the glyph's width.
    Box(
        modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = glyph,
            size = MacTokens.IconSize.md,
            tint = tintColor,
        )
    }
}

/**
 * Draws a 1px stroked border at the modifier's bounds, either solid or dashed.
 */
private fun Modifier.strokeBorder(color: androidx.compose.ui.graphics.Color, dashed: Boolean): Modifier =
    this.drawWithContent {
        // Content is drawn first, so the border paints over the row's children.
        drawContent()
        val strokePx = 1f
        // Every edge is offset by half the stroke width from the bounds.
        val inset = strokePx / 2f
        val w = size.width
        val h = size.height
        if (dashed) {
            // Dashed effect approximated by drawing short segments with gaps along each edge.
            val seg = 8f
            val gap = 4f
            var x = 0f
            // A zero width or height skips the loop, so nothing is drawn on that axis.
            while (x < w) {
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(x, inset), size = androidx.compose.ui.geometry.Size((seg).coerceAtMost(w - x), strokePx))
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(x, h - inset - strokePx), size = androidx.compose.ui.geometry.Size((seg).coerceAtMost(w - x), strokePx))
                x += seg + gap
            }
            var y = 0f
            while (y < h) {
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, y), size = androidx.compose.ui.geometry.Size(strokePx, (seg).coerceAtMost(h - y)))
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(w - inset - strokePx, y), size = androidx.compose.ui.geometry.Size(strokePx, (seg).coerceAtMost(h - y)))
                y += seg + gap
            }
        } else {
            // The four solid edges overlap at the corners. The horizontal edges are w - 1 wide.
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, inset), size = androidx.compose.ui.geometry.Size(w - 2*inset, strokePx))
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, h - inset - strokePx), size = androidx.compose.ui.geometry.Size(w - 2*inset, strokePx))
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, inset), size = androidx.compose.ui.geometry.Size(strokePx, h - 2*inset))
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(w - inset - strokePx, inset), size = androidx.compose.ui.geometry.Size(strokePx, h - 2*inset))
        }
    }
