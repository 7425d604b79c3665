package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

// Confirmation sheet: a popup that shows a title and message with confirm and cancel
// actions. Escape cancels and Enter confirms.
@Composable
fun ListsConfirmationSheet(
    title: String,
    message: String,
    confirm: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = Mac.colors
    val placement = remember { FullWindowPlacement }
    // The popup must be focusable to receive key events, and any dismiss request counts as cancel.
    Popup(
        popupPositionProvider = placement,
        onDismissRequest = onCancel,
        properties = PopupProperties(
            focusable = true,
        ),
        onKeyEvent = remember(onCancel, onConfirm) {
            { event: KeyEvent ->
                when {
                    // Only key-down is handled, so each press fires at most once; key-up of the
                    // same key would otherwise run the action again.
                    event.type != KeyEventType.KeyDown -> false
                    event.key == Key.Escape -> {
                        onCancel()
                        // Returning true consumes the key so it does not also reach handlers
                        // outside the popup.
                        true
                    }
                    event.key == Key.Enter -> {
                        onConfirm()
                        true
                    }
                    else -> false
                }
            }
        },
    ) {
        ListsConfirmationSheetContent(
            colors = colors,
            onCancel = onCancel,
            title = title,
            message = message,
            confirm = confirm,
            onConfirm = onConfirm,
            destructive = destructive,
        )
    }
}
