package ai.zallavel.desktop.discover

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics

// Circular badge with a checkmark or plus glyph, depending on the watchlist state.
@Composable
internal fun RequestBadge(
    isInWatchlist: Boolean,
    highlighted: Boolean,
) {
    val colors = Mac.colors
    // The same ink serves as glyph tint and, at 15% alpha, as the background.
    val ink = DiscoverColors.posterCardInfoInk(colors)
    // Background and glyph tint switch on the same highlighted flag, so the accent fill always
    // pairs with onFill and the faint ink circle with full-strength ink.
    Box(
        modifier = Modifier
            .size(DiscoverTokens.Dimension.d32)
            .clip(CircleShape)
            .background(if (highlighted) colors.accentFill else ink.copy(alpha = 0.15f))
            // Hides the badge from accessibility services.
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = if (isInWatchlist) MacGlyphs.checkmark else MacGlyphs.plus,
            size = MacTokens.IconSize.sm,
            tint = if (highlighted) colors.onFill else ink,
        )
    }
}
