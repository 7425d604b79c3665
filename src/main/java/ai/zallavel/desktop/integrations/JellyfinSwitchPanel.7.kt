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

// Lays out the confirmation message and its buttons in a row when the available width allows,
// and in a column otherwise.
@Composable
private fun BoxWithConstraintsScope.JellyfinInlineConfirmationContent(
    message: String,
    colors: MacPalette,
    onCancel: () -> Unit,
    confirmTitle: String,
    onConfirm: () -> Unit,
    destructive: Boolean,
) {
    // Shared by both layouts so the stacked and inline forms always show the same buttons.
    val buttons = @Composable {
        JellyfinInlineConfirmationButtons(
            onCancel = onCancel,
            confirmTitle = confirmTitle,
            onConfirm = onConfirm,
            destructive = destructive,
        )
    }
    // Reserves d280 for the message, matching its minimum width in the row, and another d280 for
    // the buttons and spacing.
    val minimumInlineWidth = MacTokens.Dimension.d280 + MacTokens.Dimension.d280

    if (maxWidth >= minimumInlineWidth) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the message the width left after the buttons, and the minimum keeps it
            // from narrowing below d280.
            Text(
                text = message,
                color = colors.primaryText,
                style = MacType.body,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = MacTokens.Dimension.d280),
            )
            buttons()
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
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
                // Takes the free width so the buttons sit at the end edge.
                Spacer(Modifier.weight(1f))
                buttons()
            }
        }
    }
}
