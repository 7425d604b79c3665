package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Inline confirmation panel: a card with a clipped rounded background and padding around its content.
@Composable
fun JellyfinInlineConfirmation(
    message: String,
    confirmTitle: String,
    destructive: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    val colors = Mac.colors
    // Clip comes before background so the fill is rounded; padding comes after so content sits
    // inside the fill.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Text(
                text = message,
                style = MacTokens.Typography.footnote(),
                color = colors.labelSecondary
            )
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), modifier = Modifier.fillMaxWidth()) {
                // The cancel label is fixed, not passed in. Both buttons have fixed widths, so any
                // spare row width stays empty after them.
                MacSecondaryButton(title = "Annuler", onClick = onCancel, modifier = Modifier.width(132.dp))
                // The confirm button is always destructive-styled; `destructive` only sets
                // prominence and width, 184.dp when true, 204.dp otherwise.
                MacDestructiveButton(
                    title = confirmTitle,
                    onClick = onConfirm,
                    prominent = destructive,
                    modifier = Modifier.width(if (destructive) 184.dp else 204.dp)
                )
            }
        }
    }
}
