package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

@Composable
private fun PlexConnectedRow(
    name: String,
    initialsSource: String,
    subtitle: String,
    onRefresh: () -> Unit,
    onDisconnect: () -> Unit,
    serverPicker: (@Composable () -> Unit)?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
            Avatar(initials = plexInitials(initialsSource), size = IntegrationAvatarSize.Small)
            // The weight lets the text take the leftover width, which pushes the two buttons to
            // the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = colors.textPrimary, style = MacTypography.h2)
                Text(subtitle, color = colors.textSecondary, style = MacTypography.bodySmall)
            }
            PlexRefreshButton(onClick = onRefresh)
            DestructiveButton(label = "Disconnect", onClick = onDisconnect)
        }
        // When no picker is given, nothing is added below the row, so no extra spacing appears.
        serverPicker?.invoke()
    }
}

@Composable
private fun PlexRefreshButton(onClick: () -> Unit) {
    TooltipArea(
        tooltip = {
            TooltipSurface {
                Text(
                    "Re-sync servers + preferences (not auth)",
                    color = colors.textPrimary,
                    style = MacTypography.bodySmall,
                    modifier = Modifier.padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
                )
            }
        },
    ) {
        SecondaryButton(
            label = "Refresh",
            onClick = onClick,
            leadingIcon = IntegrationMaterialIcons.Refresh,
        )
    }
}

// First letters of the first two words, or the first two characters when there is only one word.
private fun plexInitials(name: String): String {
    // Splitting on single spaces leaves empty strings for repeated spaces, so they are filtered
    // out before words are counted.
    val parts = name.split(" ").filter { it.isNotEmpty() }
    // For example, "Living Room" gives "LR" and "plex" gives "PL". An empty name gives an empty
    // string.
    return if (parts.size >= 2) "${parts[0].take(1)}${parts[1].take(1)}".uppercase() else name.take(2).uppercase()
}

@Composable
private fun PlexDeviceCodeRow(
    code: String,
    timeRemaining: String,
    copied: Boolean,
    onCopy: () -> Unit,
    onOpenLink: () -> Unit,
) {
    IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(code, color = colors.textPrimary, style = MacTypography.body.copy(fontFamily = FontFamily.Monospace))
            Text("Valid for $timeRemaining", color = colors.textTertiary, style = MacTypography.label)
        }
        PlexDeviceActionButton(
            enabled = true,
            icon = if (copied) IntegrationMaterialIcons.Check else IntegrationMaterialIcons.ContentCopy,
            contentDescription = if (copied) "Copied" else "Copy device code",
            onClick = onCopy,
        )
        PlexDeviceActionButton(
            enabled = true,
            icon = IntegrationMaterialIcons.OpenInNew,
            contentDescription = "Open plex.tv/link",
            onClick = onOpenLink,
        )
    }
}
