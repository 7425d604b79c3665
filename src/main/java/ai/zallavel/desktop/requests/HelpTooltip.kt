/*
 * Shows hover help for any control: TooltipArea wraps the caller's content and, while the pointer
 * rests on it, pops up the help text set in the caption style on a rounded menu-surface bubble.
 */
package ai.zallavel.desktop.requests

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * Wraps [content] so that hovering it shows [help] in a menu-surface bubble at most the prose
 * measure wide. TooltipArea is experimental in Compose Foundation, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HelpTooltip(help: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Read once here, so the bubble and its text use the same theme colours as the screen that
    // places the tooltip.
    val colors = Mac.colors
    // The caller's modifier sizes the hover area around the content, not the bubble. Inside the
    // bubble, background comes before padding, so the fill covers the padding too, and the width
    // cap applies to the whole bubble.
    TooltipArea(
        tooltip = {
            Text(
                text = help,
                modifier = Modifier
                    .clip(RoundedCornerShape(MacTokens.Corner.sm))
                    .background(colors.menuSurface)
                    .widthIn(max = MacTokens.Dimension.d400)
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
                color = colors.primaryText,
                style = MacType.caption,
            )
        },
        modifier = modifier,
        content = content,
    )
}
