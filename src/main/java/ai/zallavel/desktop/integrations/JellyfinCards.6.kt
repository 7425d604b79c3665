package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Where the Jellyfin server is reachable from outside the network Orgo is on — a public
 * hostname or URL.
 */
@Composable
fun JellyfinRemoteAddressRow(
    media: MediaServices,
    config: JellyfinConfig,
) {
    val colors = Mac.colors
    val scope = rememberCoroutineScope()
    // Editable text resets whenever a different server is configured.
    val text = remember(config.serverId) { mutableStateOf(config.remoteUrl.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val remote = config.remoteUrl
    fun save() {
        scope.launch {
            saving.value = true
            // Clears the previous error so a retry does not show a stale failure.
            failure.value = null
            // Trimmed so surrounding spaces are never stored; blank input becomes null, which
            // clears the remote address rather than saving an empty one.
            media.upsertJellyfinConfig(config.copy(remoteUrl = text.value.trim().takeIf { it.isNotEmpty() }))
                .fold(
                    onSuccess = { media.refreshJellyfinSnapshot() },
                    onFailure = { failure.value = JellyfinText.APPEARANCE_FAILURE },
                )
            // Reset on both success and failure. The snapshot is refreshed only when the upsert
            // succeeds.
            saving.value = false
        }
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        SelectionContainer {
            // Shows the saved value from config, not the edited text.
            Text(text = remote.orEmpty(), style = MacType.body.copy(color = colors.textPrimary))
        }
        IntegrationContentRow(IntegrationContentRowStyle.Filled) {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                singleLine = true,
                placeholder = { Text(text = JellyfinText.REMOTE_ADDRESS_PLACEHOLDER, style = MacType.callout) },
                colors = macTextFieldColors(),
                modifier = Modifier.weight(1f),
            )
            IntegrationControlLabel(
                label = JellyfinText.APPEARANCE_SAVE,
                tone = IntegrationControlTone.Commit,
                background = IntegrationControlBackground.None,
                onClick = ::save,
                enabled = !saving.value && text.value.trim() != remote.orEmpty(),
            )
        }
        if (failure.value != null) {
            JellyfinLabel(
                failure.value.orEmpty(),
                JellyfinGlyphs.xmarkOctagon,
                MacType.subheadline,
                colors.errorText,
            )
        }
    }
}

/** Jellyfin account sign-in card. */
@Composable
fun JellyfinSignInCard(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
) = JellyfinSignInCard(media, navigator, null, null)
