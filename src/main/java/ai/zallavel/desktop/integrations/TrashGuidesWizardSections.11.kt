package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// Draws a single bullet point row, with its text and an optional "(required)" marker.
@Composable
fun BulletPoint(text: String, isRequired: Boolean = false) {
    val colors = Mac.colors
    // Top alignment keeps the bullet level with the first line when the text wraps onto several
    // lines.
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "\u2022",
            color = colors.primaryText,
            style = MacType.body,
        )
        Text(
            text = text,
            color = colors.secondaryText,
            style = MacType.callout,
        )
        // The marker sits after the text in the same row, styled with the error color and caption
        // type.
        if (isRequired) {
            Text(
                text = "(required)",
                color = colors.errorText,
                style = MacType.caption,
            )
        }
    }
}
