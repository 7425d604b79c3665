package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.graphics.Color

// Pill-shaped badge: a small circled checkmark with a caption beside it, tinted with [color].
@Composable
private fun SchemaBadge(text: String, color: Color) {
    // Clip comes before background so the 15% tint fills the pill shape; padding comes after it,
    // so the tint extends under the padding.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is 1.2 times the extra-small icon size and the glyph inside is 0.6 times, so
        // the checkmark spans half the ring's diameter.
        Box(
            modifier = Modifier
                .size(MacTokens.IconSize.xs * 1.2f)
                .border(MacTokens.Border.base, color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(MacGlyphs.checkmark, MacTokens.IconSize.xs * 0.6f, color)
        }
        // The caption uses the full-strength color, against the faint 15% fill.
        Text(text = text, color = color, style = MacType.captionMedium)
    }
}
