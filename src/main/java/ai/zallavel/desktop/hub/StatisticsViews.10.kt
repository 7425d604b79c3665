package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A titled reset action with a full-width destructive button. With enabled false, the button is
 * shown but cannot be clicked.
 */
@Composable
private fun ResetBlock(
    title: String,
    detail: String,
    buttonTitle: String,
    glyph: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Text(title, style = HubSheetType.bodySemibold, color = colors.primaryText)
        Text(detail, style = HubSheetType.callout, color = colors.tertiaryText)
        SolidButton(
            label = buttonTitle,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            kind = SolidButtonKind.Destructive,
            size = SolidButtonSize.Small,
            enabled = enabled,
            leading = glyph,
        )
    }
}

/**
 * Shows content and, only while isPresented is true, an inline confirmation below it.
 */
@Composable
private fun InlineConfirmation(
    isPresented: Boolean,
    onDismiss: () -> Unit,
    message: String,
    confirm: String,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        content()
        // The confirmation is added below the content rather than replacing it, so the content
        // stays visible while asking.
        if (isPresented) {
            OrgoInlineConfirmation(
                message = message,
                confirmTitle = confirm,
                onCancel = onDismiss,
                // Confirming also dismisses the confirmation.
                onConfirm = remember(onConfirm, onDismiss) {
                    {
                        // onConfirm runs before onDismiss, so if it throws, the confirmation stays
                        // shown.
                        onConfirm()
                        onDismiss()
                    }
                },
            )
        }
    }
}
