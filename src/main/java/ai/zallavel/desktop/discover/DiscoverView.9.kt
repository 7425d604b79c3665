package ai.zallavel.desktop.discover

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Browse tile with an icon, a title and subtitle, an optional action button and an optional chevron.
@Composable
internal fun BrowseCard(
    icon: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    showsChevron: Boolean = true,
    actionTitle: String? = null,
    action: (() -> Unit)? = null,
) {
    val colors = Mac.colors
    // clip comes before background so the fill follows the rounded corners, and the border reuses
    // the same corner radius so the outline matches the fill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(colors.cardBackground)
            .border(MacTokens.Border.thin, colors.cardBorder, RoundedCornerShape(MacTokens.Corner.lg))
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(DiscoverTokens.Dimension.d40)
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(colors.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(glyph = DiscoverGlyphs.symbol(icon), size = MacTokens.IconSize.lg, tint = colors.accent)
        }
        // weight(1f) gives the text column all leftover width, so the button and chevron stay at
        // the trailing edge however short the title is.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(text = title, color = colors.primaryText, style = MacType.cardTitle)
            Text(text = subtitle, color = colors.secondaryText, style = MacType.callout)
        }
        // The button appears only when both actionTitle and action are non-null; passing just one
        // of them shows no button and no placeholder space.
        if (actionTitle != null && action != null) {
            SolidButton(
                label = actionTitle,
                onClick = action,
                modifier = Modifier.semantics { contentDescription = actionTitle },
                kind = SolidButtonKind.Prominent,
                size = SolidButtonSize.Small,
            )
        }
        // The chevron is independent of the action button; by default both can appear side by
        // side.
        if (showsChevron) {
            MacGlyph(glyph = MacGlyphs.chevronRight, size = MacTokens.IconSize.sm, tint = colors.secondaryText)
        }
    }
}
