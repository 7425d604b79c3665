package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics

/**
 * Inline destructive confirmation card: [message] beside (or above, when narrow) Cancel and a
 * destructive [confirmTitle] button. Escape cancels. [dialogTitle], when given, names the card for
 * accessibility.
 */
@Composable
fun OrgoInlineConfirmation(
    message: String,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    dialogTitle: String? = null,
) {
    val colors = Mac.colors
    val focus = remember { FocusRequester() }
    // Focus is requested once on entry so Escape works without the user clicking the card first.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val density = LocalDensity.current
    Layout(
        content = {
            Text(text = message, style = HubSheetType.body, color = colors.primaryText)
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                SolidButton("Cancel", onCancel, size = SolidButtonSize.Compact)
                SolidButton(confirmTitle, onConfirm, kind = SolidButtonKind.Destructive, size = SolidButtonSize.Compact)
            }
        },
        modifier = modifier.fillMaxWidth()
            .semantics { if (dialogTitle != null) paneTitle = dialogTitle }
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .focusRequester(focus)
            .onPreviewKeyEvent {
                // Only key-down triggers, so one press cancels once. Returning true consumes
                // Escape so ancestors don't also react to it.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    onCancel()
                    true
                } else {
                    false
                }
            }
            .focusable()
            .padding(MacTokens.Spacing.base),
    ) { measurables, constraints ->
        val messagePlaceable = measurables[0]
        // Children arrive in content order: the message text, then the button row.
        val buttonsPlaceable = measurables[1]
        // Zero minimums let each child measure smaller than the card while keeping the max width.
        val unconstrained = constraints.copy(minWidth = 0, minHeight = 0)
        val buttons = buttonsPlaceable.measure(unconstrained)
        val spacing = with(density) { MacTokens.Spacing.lg.roundToPx() }
        val stackSpacing = with(density) { MacTokens.Spacing.md.roundToPx() }
        val minMessageWidth = with(density) { HubSheetTokens.Dimension.d280.roundToPx() }
        val fullWidth = constraints.maxWidth
        // Width left for the message beside the buttons. With a 600 px card, 180 px buttons and 16
        // px spacing, the message gets 404 px. That must reach the minimum for the side-by-side
        // layout.
        val messageWidth = fullWidth - buttons.width - spacing
        // Buttons sit beside the message while it keeps its minimum width, otherwise below it.
        if (messageWidth >= minMessageWidth) {
            val message = messagePlaceable.measure(unconstrained.copy(maxWidth = messageWidth))
            val height = maxOf(message.height, buttons.height)
            layout(fullWidth, height) {
                // Both children are centered vertically on the taller one.
                message.place(0, (height - message.height) / 2)
                buttons.place(fullWidth - buttons.width, (height - buttons.height) / 2)
            }
        } else {
            // Stacked, the message may use the full width.
            val message = messagePlaceable.measure(unconstrained)
            val height = message.height + stackSpacing + buttons.height
            layout(fullWidth, height) {
                message.place(0, 0)
                // Buttons stay right-aligned below the message.
                buttons.place(fullWidth - buttons.width, message.height + stackSpacing)
            }
        }
    }
}
