package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Preview handlers run before the focused child sees the key, so Enter or keypad Enter submits
 * even while focus is inside a text field.
 */
private fun Modifier.onEnterKey(onSubmit: () -> Unit): Modifier =
    this.onPreviewKeyEvent { event ->
        val matches =
            (event.key == Key.Enter || event.key == Key.NumPadEnter) &&
                event.type == KeyEventType.KeyDown
        // Only KeyDown matches, so one press calls onSubmit once and not again on release.
        if (matches) {
            onSubmit()
            // Returning true consumes the event, so the focused child never also handles this
            // Enter.
            true
        } else {
            // Other keys, and Enter's key-up, pass through unhandled.
            false
        }
    }

@Composable
fun PaneFormFooter(
    hint: String?,
    actionTitle: String,
    enabled: Boolean,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        FormFooterDivider()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // Pushes the optional hint and the action button to the trailing edge.
            Spacer(Modifier.weight(1f))
            // With no hint nothing is emitted, so spacedBy adds no extra gap before the button.
            if (hint != null) {
                Text(hint, style = MacType.callout, color = Mac.colors.secondaryText)
            }
            SolidButton(
                label = actionTitle,
                onClick = onAction,
                kind = SolidButtonKind.Prominent,
                enabled = enabled,
            )
        }
    }
}

@Composable
fun ThemeDivider() {
    HorizontalDivider(
        thickness = MacTokens.Border.base,
        color = NamingFoldersColors.themeDivider(Mac.colors),
    )
}

@Composable
fun FormFooterDivider() {
    HorizontalDivider(
        thickness = MacTokens.Border.base,
        color = Mac.colors.wash(0.10f),
    )
}
