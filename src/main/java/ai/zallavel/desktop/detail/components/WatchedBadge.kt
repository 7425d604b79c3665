package ai.zallavel.desktop.detail.components

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.DetailComponentColors
import ai.zallavel.desktop.theme.DetailComponentGlyphs
import ai.zallavel.desktop.theme.DetailComponentTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

/**
 * A capsule badge with an eye glyph and the label "Watched" in white on the watched status colour.
 */
@Composable
fun WatchedBadge(modifier: Modifier = Modifier) {
    val width = DetailComponentTokens.CapsuleBadge
    // clearAndSetSemantics drops the semantics of the glyph and the Text, so assistive tech
    // announces one "Watched" instead of each child separately.
    Row(
        modifier = modifier
            .clearAndSetSemantics { contentDescription = "Watched" }
            .background(DetailComponentColors.statusWatched(Mac.colors), CircleShape)
            .padding(horizontal = width.smallHorizontalPadding, vertical = width.smallVerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            DetailComponentGlyphs.eyeFill,
            MacTokens.IconSize.micro,
            MacColors.white,
        )
        Text(
            text = "Watched",
            color = MacColors.white,
            style = MacType.captionSemibold,
        )
    }
}
