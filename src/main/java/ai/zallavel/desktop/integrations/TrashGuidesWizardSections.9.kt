package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Tinted row with an info glyph and a short note about the suggested settings for the given server type.
@Composable
private fun InfoBox(serverType: ArrServerType) {
    Row(
        modifier = Modifier
            .tintedBox(
                hue = Mac.colors.accent,
                edge = MacTokens.Border.base,
            ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row centers the glyph vertically, so it lines up with the middle of the two stacked
        // lines, not the first.
        MacGlyph(
            glyph = MacGlyphs.infoCircle,
            size = MacTokens.IconSize.body(),
            tint = Mac.colors.link,
        )
        // Extra-small spacing keeps the heading and caption together as one note.
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(
                text = "These are community-vetted settings",
                style = calloutSemibold,
                color = Mac.colors.primaryText,
            )
            // The server's display name is filled in here so the note names the app where settings
            // can be changed later. This is the only use of serverType.
            Text(
                text = "Used by thousands of users worldwide. You can always customize them later in ${serverType.displayName}.",
                style = MacType.caption,
                color = Mac.colors.tertiaryText,
            )
        }
    }
}
