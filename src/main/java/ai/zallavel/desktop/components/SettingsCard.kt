package ai.zallavel.desktop.components

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

@Composable
fun SettingsCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    icon: ImageVector? = null,
    accessory: (@Composable () -> Unit)? = null,
    inset: Dp = MacTokens.Spacing.base,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Light: opaque sidebar panel with a scrim-tinted border; dark: translucent wash.
    val fill = if (colors.isLight) colors.sidebarPanel else colors.wash(0.05f)
    val edge = if (colors.isLight) colors.scrim.copy(alpha = 0.10f) else colors.wash(0.10f)
    // Clip comes before background so the fill follows the rounded corners, and padding comes last
    // so the inset sits inside both the fill and the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(fill)
            .border(MacTokens.Border.base, edge, shape)
            .padding(inset),
    ) {
        // The header row is drawn only for a title or an accessory, so an icon passed alone is
        // never shown.
        if (title != null || accessory != null) {
            Row(
                Modifier.fillMaxWidth().height(MacTokens.Button.compactHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    // A fixed-width column keeps the title at the same offset whatever the glyph's
                    // own width.
                    Box(Modifier.width(MacTokens.Settings.cardIconColumn), contentAlignment = Alignment.CenterStart) {
                        MacGlyph(icon, MacTokens.IconSize.base, colors.primaryText)
                    }
                    Spacer(Modifier.width(MacTokens.Spacing.sm))
                }
                if (title != null) {
                    // Heading semantics let accessibility tools jump between card titles.
                    Text(
                        title,
                        color = colors.primaryText,
                        style = MacType.cardTitle,
                        modifier = Modifier.semantics { heading() },
                    )
                }
                // The weighted spacer takes the leftover width, pushing the accessory to the
                // trailing edge even when there is no title.
                Spacer(Modifier.weight(1f))
                accessory?.invoke()
            }
            // This gap appears only when a header was drawn.
            Spacer(Modifier.height(MacTokens.Spacing.sm))
        }
        content()
    }
}

/** Footer note under a card. */
@Composable
fun SettingsNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = Mac.colors.tertiaryText,
        style = MacType.callout,
        modifier = modifier.padding(top = MacTokens.Spacing.sm),
    )
}

/** Hairline row divider inside a card. */
@Composable
fun SettingsRowDivider() {
    HorizontalDivider(thickness = MacTokens.Border.base, color = Mac.colors.wash(0.10f))
}
