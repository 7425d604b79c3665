package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.household.PlexInviter
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import kotlin.jvm.internal.Ref

private fun doneStepSetShared(shared: MutableState<Boolean>, z: Boolean) {
    shared.value = z
}

// Pops the pane and reports the invite only the first time the wizard finishes.
private fun pushAddMemberFinish(
    finished: Ref.BooleanRef,
    navigator: SettingsPaneNavigator,
    onFinish: (PendingInvite) -> Unit,
    invite: PendingInvite,
) {
    // The flag is set before pop and onFinish run, so a second finish, even one triggered from
    // inside those calls, does nothing.
    if (!finished.element) {
        finished.element = true
        navigator.pop(); onFinish(invite)
    }
}

@Composable
private fun pushAddMemberContent(
    model: HouseholdModel, actions: HouseholdActions, mediaServer: ActiveMediaServer, plex: PlexInviter,
    finished: Ref.BooleanRef,
    navigator: SettingsPaneNavigator,
    onFinish: (PendingInvite) -> Unit,
) {
    // Finishing goes through pushAddMemberFinish so the shared flag guards every call.
    AddMemberWizard(
        model = model, actions = actions, mediaServer = mediaServer, plex = plex,
        onFinish = { invite -> pushAddMemberFinish(finished, navigator, onFinish, invite) },
    )
}

private fun progressDotsDescription(current: Int, total: Int, receiver: SemanticsPropertyReceiver) {
    // current is zero-based, so current 0 with total 3 reads "Step 1 of 3".
    receiver.contentDescription = "Step ${current + 1} of $total"
}

private fun stepColumnHeading(receiver: SemanticsPropertyReceiver) {
    // Marks this column's title as a heading for accessibility services.
    receiver.heading()
}

@Composable
private fun nameStepContent(wizard: AddMemberWizardState) {
    val name = wizard.memberName
    val colors = Mac.colors
    LabeledField("Display Name", name, { wizard.memberName = it }, "Enter a name")
    CenteredNote("You can change this anytime from the household settings.", colors.tertiaryText)
}

@Composable
private fun plexEmailStepContent(
    wizard: AddMemberWizardState,
    colors: ai.zallavel.desktop.theme.MacPalette,
) {
    // The email field and its note appear only while Plex linking is kept.
    if (!wizard.skipPlex) {
        LabeledField("Email Address", wizard.plexEmail, { wizard.plexEmail = it }, "name@example.com")
        CenteredNote(
            "They don't need an existing Plex account. Plex will email them an invite.",
            colors.tertiaryText,
        )
    }
    // Wording and colour both follow skipPlex, and orange marks the unlinked case.
    CenteredNote(
        if (wizard.skipPlex)
            "Not linked: removing them from your household later leaves their Plex " +
                "access alone. You can link their Plex account later from your household list."
        else
            "Linked: removing them from your household later removes their Plex access too.",
        if (wizard.skipPlex) colors.signalOrangeText else colors.tertiaryText,
    )
    SkipChoice(wizard.skipPlex, "Add without linking a Plex account", wizard::toggleSkipPlex)
}

@Composable
private fun jellyfinStepContent(
    wizard: AddMemberWizardState,
    colors: ai.zallavel.desktop.theme.MacPalette,
) {
    CenteredNote(
        if (wizard.giveJellyfin)
            "Linked: removing them from your household later disables their Jellyfin user."
        else
            "No Jellyfin user: they can use ZallaVel but not watch in Jellyfin. " +
                "You can give them one later from your household list.",
        if (wizard.giveJellyfin) colors.tertiaryText else colors.signalOrangeText,
    )
    // The checkbox shows the inverse of giveJellyfin, so checking it means no Jellyfin user, and
    // any toggle flips giveJellyfin.
    SkipChoice(!wizard.giveJellyfin, "Add without a Jellyfin user") {
        wizard.giveJellyfin = !wizard.giveJellyfin
    }
}
