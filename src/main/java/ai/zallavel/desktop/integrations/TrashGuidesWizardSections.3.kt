package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

// ── Header ────────────────────────────────────────────────────────────────

@Composable
private fun HeaderSection() {
    val colors = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MacGlyph(
                glyph = IntegrationGlyphs.wandAndStars,
                size = MacTokens.IconSize.lg,
                tint = colors.quickSetupIconTint
            )
            // Heading semantics lets screen readers navigate to this title as a heading.
            Text(
                text = "Quick Setup",
                style = MacType.pageTitle,
                color = colors.primaryText,
                modifier = Modifier.semantics { heading() }
            )
        }
        Text(
            text = "Apply community-recommended settings from TRaSH Guides",
            style = MacType.body,
            color = colors.secondaryText
        )
    }
}

// ── Shared box building blocks ────────────────────────────────────────────

// Full-width rounded box filled and outlined with translucent shades of [hue].
private fun Modifier.tintedBox(
    hue: Color,
    edge: Dp
): Modifier {
    // The same shape feeds both the clip and the border, so the outline follows the rounded
    // corners that the fill is clipped to.
    val box = RoundedCornerShape(MacTokens.Corner.base)
    // Order matters: clipping before the background keeps the fill inside the corners, and padding
    // comes last so content sits inside the border. The border's 0.30 alpha is twice the fill's
    // 0.15, so the edge reads stronger than the tint.
    return this
        .fillMaxWidth()
        .clip(box)
        .background(hue.copy(alpha = 0.15f))
        .border(edge, hue.copy(alpha = 0.30f), box)
        .padding(MacTokens.Spacing.md)
}

/**
 * Composable because it reads Mac.colors, unlike tintedBox, which takes its colour as a parameter.
 */
@Composable
private fun Modifier.elevatedBox(): Modifier {
    val colors = Mac.colors
    val box = RoundedCornerShape(MacTokens.Corner.base)
    return this
        .fillMaxWidth()
        .clip(box)
        .background(colors.cardBackgroundElevated)
        .border(MacTokens.Border.base, colors.cardBorder, box)
        .padding(MacTokens.Spacing.md)
}
