package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Lays out a message beside (single line) or above its confirm and cancel buttons.
@Composable
fun ListsInlineConfirmation(
    message: String,
    confirm: String,
    cancel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    destructive: Boolean = true,
    singleLine: Boolean = true
) {
    val colors = Mac.colors
    // Wrapped once so both layouts show the same buttons.
    val action = @Composable {
        listsInlineConfirmationButtons(
            cancel = cancel,
            onCancel = onCancel,
            confirm = confirm,
            onConfirm = onConfirm,
            destructive = destructive
        )
    }
    // Clipping comes before the background so the fill gets rounded corners, and padding comes
    // after it so the spacing sits inside the card.
    val surface = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(MacTokens.Corner.md))
        .background(colors.cardBackgroundElevated)
        .padding(MacTokens.Spacing.md)
    if (singleLine) {
        Row(
            modifier = surface,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)
        ) {
            // The weight makes the message take whatever width the buttons leave, so the buttons
            // keep their natural size at the end of the row and a long message wraps instead of
            // pushing them out.
            Text(
                text = message,
                color = colors.primaryText,
                style = MacType.body,
                modifier = Modifier.weight(1f)
            )
            action()
        }
    } else {
        Column(
            modifier = surface,
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = message, color = colors.primaryText, style = MacType.body)
            action()
        }
    }
}
