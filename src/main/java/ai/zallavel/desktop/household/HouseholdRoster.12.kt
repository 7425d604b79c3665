package ai.zallavel.desktop.household

import ai.zallavel.core.household.AddMemberCopy
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.desktop.requests.HelpTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
private fun MemberActions(
    isSameAccount: Boolean,
    name: String,
    pane: PaneContext,
    member: Member,
) {
    // Transfer is offered only when the row is not the same account, so nobody can transfer
    // ownership to themselves. Remove is always shown.
    if (!isSameAccount) {
        HelpTooltip("Transfer household ownership to $name") {
            MemberTransferTip(pane, member)
        }
    }
    HelpTooltip("Remove $name from household") {
        MemberRemoveTip(pane, member)
    }
}

@Composable
private fun InviteCodeText(invite: PendingInvite) {
    Text(
        invite.code,
        color = Mac.colors.ink(),
        style = MacType.mono,
    )
}

@Composable
private fun RowScope.InviteCodeSelection(invite: PendingInvite) {
    // This lets the code be selected and copied by hand, separately from the copy buttons.
    SelectionContainer {
        InviteCodeText(invite)
    }
}

private fun reportRowError(pane: PaneContext, title: String, error: String) {
    // Each call replaces any earlier row error, so only the latest one is shown, e.g. "Revoke
    // failed: timeout".
    pane.state.rowActionError = "$title failed: $error"
}

@Composable
private fun CopyInviteButton(invite: PendingInvite, copied: MutableState<Boolean>) {
    // The click handler is kept across recompositions and rebuilt only when the invite or flag
    // state object changes.
    QuietPaneButton(
        if (copied.value) "Copied" else "Copy Link",
        onClick = remember(invite, copied) {
            {
                HouseholdPageState.copyToClipboard(AddMemberCopy.inviteLink(invite.code))
                copied.value = true
            }
        },
    )
}

@Composable
private fun ShareInviteButton(invite: PendingInvite, shared: MutableState<Boolean>) {
    // This writes the share message to the clipboard rather than sharing it, so its done label
    // also reads "Copied".
    QuietPaneButton(
        if (shared.value) "Copied" else "Share",
        onClick = remember(invite, shared) {
            {
                HouseholdPageState.copyToClipboard(AddMemberCopy.shareMessage(invite.code))
                shared.value = true
            }
        },
    )
}

@Composable
private fun RevokeInviteButton(pane: PaneContext, invite: PendingInvite) {
    // Revoke does not act right away. It asks the pane to confirm, keyed by the invite id, before
    // anything is sent.
    QuietPaneButton(
        "Revoke Invite",
        onClick = remember(pane, invite) {
            { pane.ask(RowConfirmation.Revoke(invite.id)) }
        },
        true,
    )
}

@Composable
private fun InviteActions(
    invite: PendingInvite,
    copied: MutableState<Boolean>,
    shared: MutableState<Boolean>,
    pane: PaneContext,
) {
    HelpTooltip("Copy invite link") {
        CopyInviteButton(invite, copied)
    }
    HelpTooltip("Share invite link") {
        ShareInviteButton(invite, shared)
    }
    HelpTooltip("Revoke invite") {
        RevokeInviteButton(pane, invite)
    }
}

/**
 * Screen readers announce this as "Confirm " plus the title.
 */
private fun Modifier.confirmDescription(title: String): Modifier =
    semantics {
        contentDescription = "Confirm $title"
    }
