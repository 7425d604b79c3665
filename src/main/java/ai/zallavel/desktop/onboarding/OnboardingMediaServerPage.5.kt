package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.integrations.JellyfinGlyphs
import ai.zallavel.desktop.integrations.JellyfinLabel
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/**
 * The status line for the media server activation. Idle, working and active
 * states use the ink colour; only a failed activation is shown in the error
 * colour. When idle, nothing is shown to the household owner.
 */
@Composable
private fun ActivationLine(activation: Activation, isOwner: Boolean) {
    val colors = Mac.colors
    val copyStyle = OnboardingType.callout

    // The failed case has no fixed text: it shows the message carried by the activation, with an
    // error glyph.
    when (activation) {
        // This if has no else, so for the owner the idle case draws nothing.
        Activation.Idle -> if (!isOwner) {
            Text("Your household owner chooses the household’s media server.", color = colors.ink(0.8f), style = copyStyle)
        }
        // The spinner and text are centred vertically so the small spinner lines up with the
        // callout text.
        Activation.Working -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        ) {
            OnboardingSpinner(OnboardingTokens.smallSpinner)
            Text(
                "Making Jellyfin your household’s media server and copying your watched history",
                color = colors.ink(0.8f),
                style = copyStyle,
            )
        }
        Activation.Active -> Text("Jellyfin is now your household’s media server.", color = colors.ink(0.8f), style = copyStyle)
        is Activation.Failed -> JellyfinLabel(
            activation.message,
            JellyfinGlyphs.xmarkOctagonFill,
            copyStyle,
            colors.errorText,
        )
    }
}
