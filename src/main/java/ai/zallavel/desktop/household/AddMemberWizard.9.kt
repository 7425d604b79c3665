package ai.zallavel.desktop.household

import ai.zallavel.core.household.AddMemberCopy
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// This file shows part of the household wizard's top-level composables: the done step's
// content for a newly created invite, including its Jellyfin note and Plex invite status.
// It uses these members, which are declared in other parts of the file:
//   fun CenteredNote(text: String, color: Color)
//   fun ColumnScope.DoneStepInviteCard(colors: MacPalette, invite: PendingInvite, sharedDelegate: MutableState<Boolean>, copiedDelegate: MutableState<Boolean>)
/**
 * Content of the Done step.
 *   - The created invite, shown in a settings card (only when an invite exists).
 *   - When Jellyfin access is granted: a centred note on connecting with Swiftfin.
 *   - When Plex is available and not skipped: a green check with the "invite sent" line,
 *     or the orange error text when the Plex invite failed.
 */
@Composable
private fun DoneStepContent(
    wizard: AddMemberWizardState,
    colors: MacPalette,
    sharedDelegate: MutableState<Boolean>,
    copiedDelegate: MutableState<Boolean>,
) {
    // With no invite, no card is drawn, and the step may show only the notes below.
    wizard.createdInvite?.let { invite ->
        SettingsCard(
            modifier = Modifier.widthIn(max = HouseholdTokens.wizardControl),
        ) {
            DoneStepInviteCard(colors, invite, sharedDelegate, copiedDelegate)
        }
    }

    // This note depends only on Jellyfin access and shows whether or not Plex is in use.
    if (wizard.grantsJellyfin) {
        CenteredNote(
            "Once they have joined: install Swiftfin on their iPhone, add your server, choose Quick Connect, and type the code it shows into ZallaVel under Settings > Jellyfin.",
            colors.secondaryText,
        )
    }

    // Skipping Plex hides both the success line and the error line.
    if (wizard.plexAvailable && !wizard.skipPlex) {
        // Read once into a local, so the null check and the Text below see the same value and the
        // check smart-casts it to String.
        val error = wizard.plexInviteError
        // An error outranks the sent flag, so if both are set only the orange row shows. With
        // neither set, no Plex line appears at all.
        if (wizard.plexInviteSent && error == null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(
                    HubGlyphs.checkmarkCircleFill,
                    MacTokens.IconSize.md,
                    MacColors.systemGreen,
                )
                // Trimmed so spaces around the typed address do not show in the confirmation.
                Text(
                    text = AddMemberCopy.plexInviteSent(wizard.plexEmail.trim()),
                    color = colors.secondaryText,
                    style = MacType.callout,
                )
            }
        } else if (error != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(
                    MacGlyphs.exclamationTriangleFill,
                    MacTokens.IconSize.md,
                    MacColors.systemOrange,
                )
                Text(
                    text = error,
                    color = colors.signalOrangeText,
                    style = MacType.callout,
                )
            }
        }
    }
}
