package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Private composable helpers: the text list inside the integration details disclosure,
// an empty semantics hook, and the inline confirmation row with its cancel and confirm buttons.

@Composable
private fun IntegrationDetailsDisclosureLines(lines: List<String>, colors: MacPalette) {
    // An empty list produces a Column with no children. Lines are shown in the order given, with
    // no trimming or deduplication.
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        lines.forEach { line ->
            Text(
                text = line,
                modifier = Modifier.fillMaxWidth(),
                color = colors.secondaryText,
                style = MacType.caption
            )
        }
    }
}

/**
 * Returns Unit without setting any property, so a semantics block that calls it leaves the node's
 * semantics unchanged.
 */
private fun SemanticsPropertyReceiver.SwitchHighlightListSemantics() = Unit

@Composable
private fun JellyfinInlineConfirmationRow(
    onCancel: () -> Unit,
    confirmTitle: String,
    onConfirm: () -> Unit,
    destructive: Boolean
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        IntegrationPlainButton(onClick = onCancel, title = "Cancel")
        // The confirm button always follows Cancel in the row. When destructive is true it uses
        // the Destructive style, and otherwise Prominent.
        SolidButton(
            label = confirmTitle,
            onClick = onConfirm,
            kind = if (destructive) SolidButtonKind.Destructive else SolidButtonKind.Prominent,
            size = SolidButtonSize.Compact
        )
    }
}
