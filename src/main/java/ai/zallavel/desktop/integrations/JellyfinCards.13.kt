package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Row content for editing the remote address: field, save and, once an address is set, clear.
@Composable
private fun RowScope.JellyfinRemoteAddressRowContent(
    remote: String?,
    scope: CoroutineScope,
    media: MediaServices,
    config: JellyfinConfig,
    text: MutableState<String>,
    saving: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    IntegrationLeadIcon(
        symbol = MacGlyphs.globe,
        style = if (remote != null) {
            IntegrationLeadIconStyle.Success
        } else {
            IntegrationLeadIconStyle.Normal
        },
    )
    Box(Modifier.weight(1f)) {
        val rowText = text.value
        // These handlers are remembered so the field and buttons get the same lambda across
        // recompositions; a new one is made only when a listed key changes.
        val onTextChanged = remember(text) { { input: String -> onRemoteAddressChanged(text, input) } }
        val onConfirm = remember(scope, media, config, text) {
            { submitRemoteAddress(text, scope, saving, failure, media, config) }
        }
        JellyfinTextField(
            value = rowText,
            onValueChange = onTextChanged,
            placeholder = "https address members can reach",
            label = "Remote address",
            onConfirm = onConfirm,
        )
    }
    if (saving.value) {
        IntegrationSpinner()
    }
    val onSavePressed = remember(scope, media, config, text) {
        { saveRemoteAddressPressed(text, scope, saving, failure, media, config) }
    }
    // Disabled while a save runs, which blocks a second submit, and when the field is blank or
    // whitespace only.
    IntegrationPrimaryButton(
        title = "Save",
        onPress = onSavePressed,
        size = SolidButtonSize.Compact,
        enabled = !saving.value && !text.value.isBlank(),
    )
    // Clear appears only when a saved address exists, since there is nothing to remove otherwise.
    if (remote != null) {
        val onClearPressed = remember(scope, media, config, text) {
            { saveRemoteAddress(scope, saving, failure, media, config, text, value = "") }
        }
        IntegrationPlainButton(
            onPress = onClearPressed,
            title = "Clear",
            enabled = !saving.value,
        )
    }
}

/**
 * Status pill on the sign-in card.
 */
@Composable
private fun JellyfinSignInCardStatus(
    saved: JellyfinConnection?,
    colors: MacPalette,
    link: MutableState<JellyfinLinkState>,
) {
    // With a saved connection the pill shows the live link state; without one it shows a grey dot
    // at 60% alpha.
    if (saved != null) {
        JellyfinLinkBadge(link.value)
    } else {
        IntegrationStatusBadge(
            text = "Not connected",
            indicator = IntegrationBadgeIndicator.Dot(colors.secondaryText.copy(alpha = 0.6f)),
            textColor = colors.secondaryText,
        )
    }
}

private fun JellyfinSignInCardDisconnectConfirmed(
    saved: JellyfinConnection,
    scope: CoroutineScope,
    disconnectError: MutableState<String?>,
    media: MediaServices,
    disconnectNote: MutableState<String?>,
    confirmDisconnect: MutableState<Boolean>,
) {
    disconnectJellyfin(scope, disconnectError, media, disconnectNote, saved)
    // The confirmation flag is reset after the disconnect call returns, closing the prompt.
    confirmDisconnect.value = false
}

private fun JellyfinSignInCardSwitchChanged(
    confirmingSwitch: MutableState<Boolean>,
    value: Boolean,
) {
    confirmingSwitch.value = value
}

@Composable
private fun RowScope.JellyfinSignInCardContent(
    colors: MacPalette,
    navigator: SettingsPaneNavigator,
    media: MediaServices,
    generation: MutableIntState,
) {
    IntegrationLeadIcon(
        symbol = MacGlyphs.infoCircle,
        style = IntegrationLeadIconStyle.Normal,
    )
    Text(
        text = "No Jellyfin server connected",
        color = colors.secondaryText,
        style = MacType.body,
        modifier = Modifier.weight(1f),
    )
    val onSignInPressed = remember(navigator, media) {
        { openJellyfinSignIn(navigator, media, generation) }
    }
    IntegrationPrimaryButton(
        title = "Sign In",
        onPress = onSignInPressed,
        size = SolidButtonSize.Compact,
    )
}
