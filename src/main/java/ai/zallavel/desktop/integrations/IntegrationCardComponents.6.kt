package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

// Stat tile: an icon, a count and a label in a rounded card, with skeleton
// placeholders drawn when the count is missing.
@Composable
internal fun IntegrationStatTile(
    icon: ImageVector,
    count: String?,
    label: String,
    modifier: Modifier = Modifier,
) {
    val c = Mac.colors
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(c.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        MacGlyph(icon, MacTokens.IconSize.md, c.secondaryText)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A null count means loading: the label is hidden too, and both lines become skeleton
            // bars. An empty string still takes this branch and renders blank text.
            if (count != null) {
                // One line each keeps the tile's height steady for long counts or labels.
                Text(text = count, style = MacType.body.copy(fontSize = MacTokens.FontSize.title3, fontWeight = FontWeight.Bold), color = c.primaryText, maxLines = 1)
                Text(text = label, style = MacType.caption, color = c.secondaryText, maxLines = 1)
            } else {
                // Skeleton loading placeholders
                Box(
                    modifier = Modifier
                        .size(
                            IntegrationTokens.Size.skeletonCountWidth,
                            IntegrationTokens.Size.skeletonCountHeight,
                        )
                        .clip(RoundedCornerShape(MacTokens.Corner.xs))
                        .background(c.secondaryText.copy(alpha = 0.2f)),
                )
                // Padding comes before size, so the gap sits outside the bar and the clipped,
                // tinted area keeps the full skeleton dimensions.
                Box(
                    modifier = Modifier
                        .padding(top = MacTokens.Spacing.xs)
                        .size(
                            IntegrationTokens.Size.skeletonLabelWidth,
                            IntegrationTokens.Size.skeletonLabelHeight,
                        )
                        .clip(RoundedCornerShape(MacTokens.Corner.xs))
                        .background(c.secondaryText.copy(alpha = 0.15f)),
                )
            }
        }
        // Takes the leftover width so the icon and text stay at the start. This only has an effect
        // when the caller's modifier gives the row a bounded width.
        Spacer(Modifier.weight(1f))
    }
}
