package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

// Card header: an icon column, the title and a trailing badge pushed to the end.
@Composable
fun IntegrationCardHeader(
    title: String,
    glyph: ImageVector,
    brand: Color,
    badge: @Composable () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width column with the glyph centred keeps titles aligned across cards, whatever
        // each glyph's own width.
        Box(
            modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(
                glyph = glyph,
                size = MacTokens.IconSize.md,
                tint = brand,
            )
        }
        Text(
            text = title,
            color = Mac.colors.primaryText,
            style = MacType.cardTitle,
            modifier = Modifier.semantics {
                // Marks the title as a heading so screen readers can jump from card to card.
                heading()
            },
        )
        // Takes all leftover width so the badge lands at the trailing edge. Because of spacedBy,
        // the spacer also gets an sm gap on each side.
        Spacer(modifier = Modifier.weight(1f))
        badge()
    }
}

@Composable
fun IntegrationCardDescription(text: String) {
    Text(
        text = text,
        color = Mac.colors.tertiaryText,
        style = MacType.callout,
    )
}
