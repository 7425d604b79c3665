package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Turning the setting on without a folder asks for a folder instead.
private fun toggleChanged(
            enabled: Boolean,
            renamed: String?,
            pickFolder: () -> Unit,
            onEnabledChange: (Boolean) -> Unit,
        ) {
            // The toggle is not reported as on here: with no folder chosen yet, turning it on only
            // opens the picker. Turning it off always reaches onEnabledChange, with or without a
            // folder.
            if (enabled && renamed == null) {
                pickFolder()
            } else {
                onEnabledChange(enabled)
            }
        }

@Composable
private fun TitleAndNote(
    colors: MacPalette,
    title: String,
    note: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
    ) {
        Text(
            text = title,
            color = colors.primaryText,
            style = MacType.bodyBold,
        )
        PaneNote(note)
    }
}

@Composable
private fun RowScope.FolderWellRow(
    path: String?,
    clearLabel: String,
    onChange: () -> Unit,
    onClear: () -> Unit,
) {
    // weight(1f) gives the path whatever width the buttons leave, so the buttons keep their
    // natural size. Weight is only available through the RowScope receiver.
    MiddleTruncatedPath(
        path = path,
        modifier = Modifier.weight(1f),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiquidGlassTextButton(label = "Change", accessibilityLabel = "Change folder location", onClick = onChange)
        // clearLabel is lowercased because it sits mid-sentence in the spoken label.
        LiquidGlassTextButton(
            label = "Clear",
            accessibilityLabel = "Stop moving ${clearLabel.lowercase()}. The folder and its files stay as they are.",
            onClick = onClear,
        )
    }
}

@Composable
private fun RowScope.FolderStatusRow(
    isSubOn: Boolean,
    subLabel: String,
    colors: MacPalette,
    onChange: () -> Unit,
) {
    Text(
        text = if (isSubOn) {
            "No folder chosen. Renamed files stay where they are."
        } else {
            "Turn on $subLabel to choose a folder."
        },
        modifier = Modifier.weight(1f),
        color = if (isSubOn) colors.secondaryText else colors.tertiaryText,
        style = MacType.caption,
    )
    // The button stays disabled until the sub-setting is on, matching the tertiary hint text.
    LiquidGlassTextButton(
        label = "Select Folder",
        accessibilityLabel = if (isSubOn) {
            "Choose a folder"
        } else {
            "Turn on $subLabel to choose a folder"
        },
        enabled = isSubOn,
        onClick = onChange,
    )
}
