package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.OrgoPageHeader
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

/**
 * A modal sheet with a shadowed, clickable, rounded panel, a page header and a content area.
 */
@Composable
fun MacSheet(
    title: String,
    onClose: () -> Unit,
    width: Dp = MacTokens.Modal.mediumWidth,
    height: Dp = MacTokens.Modal.mediumHeight,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    // One shape serves both shadow and clip so their corners line up.
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Height is capped at the main window height minus xl spacing, so a taller request shrinks to
    // that limit and a shorter one is kept. The shadow comes before the clip so it is not clipped
    // away.
    Column(
        modifier = Modifier
            .size(width, height.coerceAtMost(MacTokens.Window.mainHeight - MacTokens.Spacing.xl))
            .macShadow(colors.shadow, MacTokens.Shadow.radiusLarge, MacTokens.Shadow.yLarge, shape)
            .clip(shape)
            .macBackground(colors)
            // Takes clicks on the panel itself without showing an indication.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        OrgoPageHeader(
            title = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MacTokens.Modal.padding, vertical = MacTokens.Spacing.md),
        ) {
            // Nothing else in the sheet calls onClose; clicks on the panel do nothing.
            MacModalCloseButton(onClose)
        }
        // The weight gives the content all the height left below the header. There is no top
        // padding because the header's vertical padding already sets that gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(
                    start = MacTokens.Modal.padding,
                    end = MacTokens.Modal.padding,
                    bottom = MacTokens.Modal.padding,
                ),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
