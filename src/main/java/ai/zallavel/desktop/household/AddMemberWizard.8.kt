package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.core.household.AddMemberCopy
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun DoneStep(
    st: HouseholdPageState,
    invite: PendingInvite,
    colors: MacPalette,
    onAddAnother: () -> Unit,
    onDone: () -> Unit,
) {
    // Each button keeps its own flag so only the pressed one switches to "Copied". Nothing shown
    // sets either back to false. Because remember has no key, a different invite shown while this
    // step stays composed keeps the old flags.
    var copied by remember { mutableStateOf(false) }
    var shared by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        contentAlignment = Alignment.Center,
    ) {
        // Success banner sits above the invite card.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(MacTokens.Spacing.xl))
            OkBanner("${invite.name} added to your household!")
            Spacer(Modifier.height(MacTokens.Spacing.xl))
            // weight(1f) gives this column the height left below the banner and its spacers, so
            // the card is centred in that remaining space rather than in the whole window.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                SettingsCard {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Invite Link", color = colors.secondaryText, style = MacType.callout)
                        Text(
                            text = invite.code,
                            color = colors.ink(),
                            style = MacType.mono.copy(fontSize = HouseholdTokens.codeText, fontWeight = MacType.bodyBold.fontWeight),
                        )
                        Text(
                            text = AddMemberCopy.shareLine(invite.name),
                            color = colors.tertiaryText,
                            style = MacType.callout,
                            textAlign = TextAlign.Center,
                        )
                        // Both actions write to the clipboard, not to a share sheet, which is why
                        // the Share button's label also turns to "Copied" after a click.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                        ) {
                            // Share is the prominent action; Copy keeps the default kind.
                            SolidButton(
                                label = if (shared) "Copied" else "Share",
                                onClick = {
                                    HouseholdPageState.copyToClipboard(AddMemberCopy.shareMessage(invite.code))
                                    shared = true
                                },
                                leading = HouseholdGlyphs.squareAndArrowUp,
                                kind = SolidButtonKind.Prominent,
                                size = SolidButtonSize.Small,
                            )
                            // This copies AddMemberCopy.inviteLink(invite.code), while Share
                            // copies AddMemberCopy.shareMessage(invite.code), so the two buttons
                            // put different text on the clipboard from the same code.
                            SolidButton(
                                label = if (copied) "Copied" else "Copy Code",
                                onClick = { HouseholdPageState.copyToClipboard(AddMemberCopy.inviteLink(invite.code)); copied = true },
                                leading = MacGlyphs.docOnDoc,
                                size = SolidButtonSize.Small,
                            )
                        }
                    }
                }
            }
        }
    }
}
