package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
private fun PlexDeviceCodeRow(
    code: String,
    timeRemaining: String,
    copied: Boolean,
    onCopy: () -> Unit,
    onOpenLink: () -> Unit,
) {
    IntegrationContentRow {
        Box(Modifier.width(PlexCardTokens.pinIconColumn), contentAlignment = Alignment.Center) {
            MacGlyph(PlexGlyphs.numberSquareFill, MacTokens.IconSize.md, color = Mac.colors.accent)
        }
        IntegrationIdentBlock(
            title = code,
            subtitle = "Open plex.tv/link and enter this PIN · expires in $timeRemaining",
            modifier = Modifier.weight(1f),
        )
        // The label reads "Copied!" for as long as the caller keeps copied true.
        SolidButton(
            onClick = onCopy,
            title = if (copied) "Copied!" else "Copy PIN",
            size = SolidButtonSize.Compact,
        )
        SolidButton(
            onClick = onOpenLink,
            title = "Open plex.tv/link",
            kind = SolidButtonKind.Prominent,
            size = SolidButtonSize.Compact,
        )
    }
}

@Composable
private fun PlexServerPicker(
    options: List<Pair<String, String>>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    IntegrationContentRow {
        MacPopUpButton(
            options = options,
            selectedId = selectedId,
            onSelect = { id ->
                // Picking the server that is already selected is not a change.
                if (id != selectedId) onSelect(id)
            },
        )
    }
}

@Composable
fun PlexInactiveCard(media: MediaServices, navigator: SettingsPaneNavigator, jellyfin: JellyfinConfig) {
    IntegrationCard {
        PlexCardHeading(inUse = false) {
            MacLozenge("Not in use", color = Mac.colors.tertiaryText)
        }
        // Falls back to a generic name when the configured server has none.
        val server = jellyfin.serverName ?: "Jellyfin"
        Text(
            "$server is the household’s media server, so ZallaVel makes no Plex requests. " +
                "Plex keeps running and nothing in it has changed.",
            color = Mac.colors.tertiaryText,
            style = MacType.subheadline,
        )
        // Non-owners get the explanation only, with no way to switch back.
        if (media.household.isHouseholdOwner) {
            PlexSwitchBackRow(media, jellyfin)
        }
    }
}

/** The one switch-back control on Plex's whole surface, drawn only on the owner's device. */
@Composable
private fun PlexSwitchBackRow(media: MediaServices, config: JellyfinConfig) {
    // State held by remember lives only while this row stays in the composition; leaving it resets
    // confirmation, progress and error.
    var confirming by remember { mutableStateOf(false) }
    var switching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    MacGroupDivider()
    IntegrationContentRow {
        IntegrationIdentBlock(
            title = "Switch back to Plex",
            subtitle = "Restores Plex for everyone in the household and removes your media server from every device.",
            modifier = Modifier.weight(1f),
        )
        if (switching) {
            MacActivityIndicator.Small()
        } else {
            SolidButton(
                onClick = { confirming = true },
                title = "Switch back to Plex",
                kind = SolidButtonKind.Destructive,
                size = SolidButtonSize.Compact,
            )
        }
    }
    // A failure message stays under the row until the next confirmed attempt clears it.
    error?.let { MacCaption(it, color = Mac.colors.danger) }
    if (confirming) {
        MacGroupDivider()
        PlexInlineConfirmation(
            onCancel = { confirming = false },
            confirmTitle = "Switch back",
        ) {
            // Set before launching so the spinner replaces the destructive button at once and a
            // second switch can't be started from it while one is running.
            switching = true
            // Drops a message left by an earlier failed attempt before the new one starts.
            error = null
            media.scope.launch {
                // Restored clears any earlier message and Failed shows its own; either way
                // switching ends afterwards, so the button comes back for another try.
                error = when (val result = SwitchToPlexService.switchBack(media, config)) {
                    is SwitchBackResult.Restored -> null
                    is SwitchBackResult.Failed -> result.message
                }
                switching = false
            }
            // This runs as soon as the switch is launched, not when it finishes, so the
            // confirmation closes while the spinner stands in for the button.
            confirming = false
        }
    }
}

/** Cancel and confirm buttons shown in place before a destructive action runs. */
@Composable
private fun PlexInlineConfirmation(
    onCancel: () -> Unit,
    confirmTitle: String,
    onConfirm: () -> Unit,
) {
    IntegrationTrailingActions {
        Row(horizontalArrangement = Arrangement.spacedBy(PlexCardTokens.confirmationButtonSpacing)) {
            SolidButton(
                onClick = onCancel,
                title = "Cancel",
                size = SolidButtonSize.Compact,
            )
            SolidButton(
                onClick = onConfirm,
                title = confirmTitle,
                kind = SolidButtonKind.Prominent,
                size = SolidButtonSize.Compact,
            )
        }
    }
}
