package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.LocalMacPalette
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Final wizard step: a summary card with the member's name, the household invite and the
 * Jellyfin or Plex link status, followed by the submit error, if any.
 */
@Composable
private fun ConfirmationStep(wizard: AddMemberWizardState) {
    val colors = LocalMacPalette.current
    // Read once into a local so the null check below smart-casts it. A property of another object
    // would not smart-cast.
    val error = wizard.errorMessage

    SettingsCard(
        modifier = Modifier.widthIn(max = HouseholdTokens.wizardControl),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows the trimmed name rather than the raw input.
            SummaryRow(
                icon = HouseholdGlyphs.person,
                label = "Name",
                value = wizard.trimmedName,
            )
            SettingsRowDivider()
            SummaryRow(
                icon = MacGlyphs.envelope,
                label = "Household Invite",
                value = "Invite link will be generated",
            )
            SettingsRowDivider()
            // Only one media row is shown. Jellyfin wins when it is active, and Plex is never
            // summarised then. Among the Plex cases, an unavailable Plex outranks skipPlex, so a
            // skipped Plex on a device without it reads as unavailable.
            if (wizard.jellyfinActive) {
                SummaryRow(
                    icon = HouseholdGlyphs.playRectangleOnRectangle,
                    label = "Jellyfin",
                    value = if (wizard.giveJellyfin) "Their own user" else "Not linked",
                )
                // The orange text marks the unlinked case as a warning. The linked case uses the
                // muted tertiary colour.
                Text(
                    if (wizard.giveJellyfin) {
                        "Linked: removing them from your household later disables their Jellyfin user."
                    } else {
                        "No Jellyfin user: they can use ZallaVel but not watch in Jellyfin. You can give them one later from your household list."
                    },
                    style = MacType.callout,
                    color = if (wizard.giveJellyfin) colors.tertiaryText else colors.signalOrangeText,
                )
            } else if (!wizard.plexAvailable) {
                SummaryRow(
                    icon = HouseholdGlyphs.playTv,
                    label = "Plex Library",
                    value = "Not linked",
                )
                Text(
                    "Plex is not available on this device, so this member is not linked to a Plex account.",
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            } else if (wizard.skipPlex) {
                SummaryRow(
                    icon = HouseholdGlyphs.playTv,
                    label = "Plex Library",
                    value = "Not linked",
                )
                Text(
                    "Not linked: removing them from your household later leaves their Plex access alone. " +
                        "You can link their Plex account later from your household list.",
                    style = MacType.callout,
                    color = colors.signalOrangeText,
                )
            } else {
                // Trimmed here so the summary shows the address without stray surrounding spaces.
                SummaryRow(
                    icon = HouseholdGlyphs.playTv,
                    label = "Plex Invite",
                    value = wizard.plexEmail.trim(),
                )
                Text(
                    "Linked: removing them from your household later removes their Plex access too.",
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            }
        }
    }

    // Emitted after the card as a sibling, not inside it, so the error sits outside the summary in
    // the caller's layout.
    if (error != null) {
        Text(
            error,
            style = MacType.callout,
            color = colors.ink(),
            textAlign = TextAlign.Center,
        )
    }
}
