package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import javax.swing.JFileChooser

private fun chooseFolder(): String? {
    val fileChooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        isMultiSelectionEnabled = false
    }

    // Null parent means the dialog has no owner window, and the call blocks until the user closes
    // it.
    val result = fileChooser.showOpenDialog(null)
    // Cancel, closing the dialog or an error all give null, so callers must treat null as no
    // folder chosen.
    return if (result == JFileChooser.APPROVE_OPTION) {
        fileChooser.selectedFile?.path
    } else null
}

@Composable
private fun ConfigurationInfoSection(
    serverType: ArrServerType,
) {
    Column(
        modifier = Modifier.elevatedBox(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)
    ) {
        Text(
            text = "Configuration:",
            color = Mac.colors.primaryText,
            style = MacType.bodySemibold
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)
        ) {
            BulletPoint("Select best quality profile from your existing profiles")
            BulletPoint("Default root folder for organized content")
            // The language line appears only for Sonarr servers.
            if (serverType == ArrServerType.SONARR) {
                BulletPoint("Language preferences (if available)")
            }
        }
    }
}
