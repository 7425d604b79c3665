package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DisconnectButton(onClick: () -> Unit) {
    IntegrationDestructiveButton(
        label = "Disconnect",
        onClick = onClick,
    )
}

@Composable
private fun NoServerRow(
    onAdd: () -> Unit,
) {
    IntegrationContentRow(style = IntegrationContentRowStyle.Empty) {
        EmptyRowText("No server connected yet")
        // Fixed gap keeps the button off the text.
        Spacer(Modifier.width(12.dp))
        IntegrationPrimaryButton(
            label = "Add server",
            onClick = onAdd,
        )
    }
}

/**
 * Declared on RowScope because Modifier.weight exists only inside a Row; weight 1f gives the text
 * the leftover width, so long text wraps rather than pushing the button out.
 */
@Composable
private fun RowScope.EmptyRowText(
    text: String,
) {
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        style = MacType.body,
        color = Mac.colors.secondaryText,
    )
}
