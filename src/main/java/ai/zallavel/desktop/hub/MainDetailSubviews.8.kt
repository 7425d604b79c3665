package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
private fun DropFeature(glyph: ImageVector, text: String, ink: Color, shadow: Shadow) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(glyph, MacTokens.IconSize.smPlus, ink)
        // The copy adds only the shadow and leaves the rest of the body style unchanged.
        Text(text, color = ink, style = HubType.body.copy(shadow = shadow))
    }
}

@Composable
fun ScanningFoldersPill(expandedFileCount: Int, modifier: Modifier = Modifier) {
    val c = Mac.colors
    val ink = c.ink()
    // The count suffix appears only when the count is positive, so zero or a negative value shows
    // plain "Scanning folders…". For example, 12 gives "Scanning folders: 12 media files found…".
    val countText = if (expandedFileCount > 0) ": $expandedFileCount media files found" else ""

    // The shadow comes before the clip so the clip does not cut it off. The clip comes before the
    // background so the fill takes the capsule shape.
    Row(
        modifier = modifier
            .macShadow(
                HubColors.scrim(0.30f),
                MacTokens.Shadow.radius,
                MacTokens.Shadow.y,
                capsule = true,
            )
            .clip(CircleShape)
            .background(HubColors.material(c))
            .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SmallSpinner(tint = ink)
        // A single line keeps the pill one row tall as the count grows.
        Text("Scanning folders$countText…", color = ink, maxLines = 1, style = HubType.bodyMedium)
    }
}
