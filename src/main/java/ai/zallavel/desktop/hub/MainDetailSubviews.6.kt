package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * The detail-view subviews of the desktop main window.
 *
 * Icons come from the [HubGlyphs] map.
 */

// region Cross-view shared primitives (intra-file only)

// region WelcomeView

// Faint tint of the primary icon colour (light palette) or the on-fill colour (dark palette).
private fun MacPalette.primaryWash(): Color = (if (isLight) HubColors.iconPrimaryLight else onFill)
    .copy(alpha = 0.05f)

@Composable
fun WelcomeView(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    // Fills the whole detail area, so the vertical and horizontal centering places the icon and
    // both texts in its middle, with sm spacing between items.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon uses the same secondary colour as the hint text below.
        MacGlyph(
            HubGlyphs.sparklesTvFill,
            HubTokens.Dimension.emptyStateIcon,
            colors.secondaryText,
        )
        Text("Drop Media Files Here", style = HubType.title2Bold, color = colors.primaryText, textAlign = TextAlign.Center)
        // The explicit line break fixes where the hint wraps, and TextAlign.Center keeps both
        // lines centred under the title.
        Text(
            "Drag and drop movies, TV shows, or folders here\nto automatically identify and rename them.",
            style = HubType.body,
            color = colors.secondaryText,
            textAlign = TextAlign.Center,
        )
    }
}

// endregion
