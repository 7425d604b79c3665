package ai.zallavel.desktop.household

import ai.zallavel.core.household.AddMemberCopy
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip

@Composable
private fun NameStep(wizard: AddMemberWizardState) {
    StepColumn(
        icon = HouseholdGlyphs.personBadgePlus,
        tint = MacColors.systemBlue,
        title = "Add a Household Member",
        body = "Give your new member a name. This shows on items they add to the watchlist.",
    ) {
        Mac.TextField(
            value = wizard.name,
            onValueChange = { wizard.name = it },
            placeholder = "Name",
        )
    }
}

@Composable
private fun PlexEmailStep(wizard: AddMemberWizardState) {
    val colors = Mac.colors
    // The server name is read once per wizard instance.
    val server = remember(wizard) {
        wizard.plex.serverName
    }
    // The same cached value feeds both the body and the bold span, so the emphasised text always
    // matches what the body contains.
    StepColumn(
        icon = HouseholdGlyphs.playTv,
        tint = MacColors.systemOrange,
        title = "Share Your Plex Library",
        body = AddMemberCopy.plexBody(server),
        bold = server,
    ) {
        Mac.TextField(
            value = wizard.email,
            onValueChange = { wizard.email = it },
            placeholder = AddMemberCopy.PlEX_EMAIL_PLACEHOLDER,
            leadingIcon = Glyph.Person,
            contentType = ContentType.EmailAddress,
        )
        // The warning appears only while Plex is not ready; the email field stays editable either
        // way.
        if (!wizard.plexReady) {
            Text(AddMemberCopy.PlEX_SIGNIN_NEEDED, color = colors.systemOrange, style = Type.caption2())
        }
    }
}

@Composable
private fun JellyfinStep(wizard: AddMemberWizardState) {
    val colors = Mac.colors
    StepColumn(
        icon = HouseholdGlyphs.playRectangleOnRectangle,
        tint = HouseholdTokens.signalPurple,
        title = "Their Jellyfin User",
        body = "ZallaVel creates their own Jellyfin user, with your libraries and nothing else. No password: they sign in to Swiftfin on their iPhone with Quick Connect, and your PC approves it.",
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MacRadius.md))
                .background(colors.separator.copy(alpha = 0.28f)),
        ) {
            // Each toggle addresses its library by position, so the order of wizard.libraries must
            // not change between drawing the rows and a toggle firing.
            wizard.libraries.forEachIndexed { index, library ->
                LibraryToggleRow(
                    name = library.name,
                    enabled = library.enabled,
                    onToggle = { wizard.setLibraryEnabled(index, it) },
                )
            }
        }
        Text(AddMemberCopy.PIN_HINT, color = colors.tertiaryLabel, style = Type.caption2())
    }
}
