package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.material3.Text

/**
 * Offers to switch the household back to Plex. The action is confirmed
 * inline with its consequence instead of being applied on one click.
 */
@Composable
private fun PlexSwitchBackRow(media: MediaServices, config: JellyfinConfig) {
    val colors = Mac.colors
    val switchingBack = remember { mutableStateOf(false) }
    val confirmSwitchBack = remember { mutableStateOf(false) }
    // Null means no error. Any non-null text is shown under the button.
    val switchBackError: MutableState<String?> = remember { mutableStateOf(null as String?) }
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while a switch runs or the confirmation is open, so repeated clicks
                // can't start a second switch or stack prompts.
                IntegrationPrimaryButton(label = "Switch Back to Plex\u2026", onClick = { confirmSwitchBack.value = true }, size = SolidButtonSize.Compact, enabled = !switchingBack.value && !confirmSwitchBack.value)
                if (switchingBack.value) {
                    IntegrationSpinner(PlexCardTokens.smallSpinner)
                }
            }
            val errorMessage = switchBackError.value
            if (errorMessage != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
                    MacGlyph(name = PlexGlyphs.xmarkOctagon, size = MacTokens.IconSize.sm, tint = colors.errorText)
                    Text(text = errorMessage, color = colors.errorText, style = MacType.subheadline)
                }
            }
        }
        // Cancel clears this flag, which re-enables the button.
        if (confirmSwitchBack.value) {
            // Keyed on media and config so the handler is rebuilt when either changes rather than
            // keeping the first ones it captured. The state holders need no key because remember
            // keeps them the same objects across recompositions.
            val onConfirm = remember(media, config) {
                {
                    // Receives the state holders themselves, not their current values.
                    switchBackToPlex(media, switchingBack, switchBackError, config, confirmSwitchBack)
                }
            }
            PlexInlineConfirmation(message = "Switch the household back to Plex? Every iPhone opens Watch Now in Plex again, and where everyone stopped in Jellyfin comes along. Nothing in Jellyfin changes.", confirmTitle = "Switch to Plex", onCancel = { confirmSwitchBack.value = false }, onConfirm = onConfirm)
        }
    }
}
