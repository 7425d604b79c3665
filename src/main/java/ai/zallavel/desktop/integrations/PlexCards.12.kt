package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Content of the inline confirmation's BoxWithConstraints: message and buttons side by side
// when there is room for two d280 columns, otherwise stacked with the buttons right-aligned.
@Composable
private fun BoxWithConstraintsScope.PlexInlineConfirmationContent(
    colors: MacPalette,
    message: String,
    buttons: @Composable () -> Unit,
) {
    // The threshold is two d280 widths so that the message can keep its d280 minimum and still
    // leave about d280 for the buttons.
    if (maxWidth >= MacTokens.Dimension.d280 + MacTokens.Dimension.d280) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the message whatever width the buttons leave, and the d280 minimum
            // stops it from shrinking to a sliver.
            Text(
                text = message,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = MacTokens.Dimension.d280),
                color = colors.primaryText,
                style = MacType.body,
            )
            buttons()
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = message,
                color = colors.primaryText,
                style = MacType.body,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted Spacer takes up the leftover width, which pushes the buttons to the
                // right edge.
                Spacer(Modifier.weight(1f))
                buttons()
            }
        }
    }
}
