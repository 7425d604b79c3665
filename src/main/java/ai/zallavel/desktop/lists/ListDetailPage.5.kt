package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

// Small pill badge with a glyph and a count of items left out.
@Composable
private fun LeftOutBadge(count: Int) {
    // Read the palette once so the background, glyph tint and text color share one theme.
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .background(ListsColors.badgeBackground(colors), CircleShape)
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xxs)
            .semantics { leftOutBadgeSemantics() },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The error tint marks the items as left out.
        MacGlyph(ListsGlyphs.minusCircleFill, size = MacTokens.IconSize.xs, tint = colors.iconError)
        // The count is shown as given, with no clamping or plural form, so zero reads "0 left
        // out"; maxLines = 1 keeps the pill on one line.
        Text(text = "$count left out", color = colors.primaryText, maxLines = 1, style = MacType.captionSemibold)
    }
}
