package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Thin wrapper over IntegrationPlainButton. Title and trailing are both optional and forwarded
 * unchanged.
 */
@Composable
fun IntegrationCompactButton(
    onClick: () -> Unit,
    title: String? = null,
    trailing: ImageVector? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
) = IntegrationPlainButton(
    title = title,
    trailing = trailing,
    contentDescription = contentDescription,
    enabled = enabled,
    onClick = onClick,
)

/**
 * Differs from a plain titled button only by passing destructive = true.
 */
@Composable
fun IntegrationDestructiveButton(
    title: String,
    onClick: () -> Unit,
) = IntegrationPlainButton(
    title = title,
    destructive = true,
    onClick = onClick,
)

@Composable
fun IntegrationPrimaryButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: SolidButtonSize = SolidButtonSize.Standard,
    enabled: Boolean = true,
    leading: ImageVector? = null,
) {
    // Only the enabled state gets the prominent SolidButton. Modifier, size and leading are passed
    // to both branches so the button keeps the same layout when it toggles.
    if (enabled) {
        SolidButton(
            label = title,
            modifier = modifier,
            kind = SolidButtonKind.Prominent,
            size = size,
            leading = leading,
            onClick = onClick,
        )
    } else {
        // A disabled primary action falls back to the plain button look.
        IntegrationPlainButton(
            title = title,
            modifier = modifier,
            size = size,
            leading = leading,
            enabled = false,
            onClick = onClick,
        )
    }
}
