package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.household.MemberServerAccess
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Household-page UI for MemberServerAccess: a member's server-access status with
// invite controls, and a checklist of members who still need access.

const val UNKNOWN_MEMBER = "Household member"

private const val PLEX_SIGN_IN_NOTE =
    "Sign in to Plex under Settings > Integrations to send invites from this PC."

private const val PLEX_EMAIL_NOTE =
    "Enter their Plex email. Plex sends them an invite to your library."

@Composable
fun MemberServerAccessSection(
    state: HouseholdPageState,
    household: HouseholdInfo,
    member: Member,
    memberName: String,
) {
    val colors = Mac.colors
    val access = MemberServerAccess.of(state.mediaServer, state.extras[member.userId])
    // No summary means this access state has nothing to show, so the whole section is skipped.
    val summary = access.summary ?: return
    // Plex invites can only be sent once a Plex session is signed in.
    val plexSignInMissing = access.isPlex && !state.plex.canInvite

    // Each piece of state is keyed on the member, so switching to another member resets the form,
    // message and sending flag.
    val askingPlexEmail = remember(member.userId) { mutableStateOf(false) }
    val emailDraft = remember(member.userId) { mutableStateOf("") }
    val message = remember(member.userId) { mutableStateOf<String?>(null) }
    val messageIsError = remember(member.userId) { mutableStateOf(false) }
    val sending = remember(member.userId) { mutableStateOf(false) }

    // Every outcome of a send goes through here, and clearing sending re-enables the buttons.
    fun report(text: String, isError: Boolean) {
        message.value = text
        messageIsError.value = isError
        sending.value = false
    }

    // Send a Plex invite after checking that the sender is the household owner and
    // that the email isn't already linked to another member.
    fun invitePlex(email: String) {
        // The trimmed address is the one validated, checked for duplicates, sent and recorded.
        val address = email.trim()
        val blocked: String? =
            when {
                !state.model.isHouseholdOwner ->
                    "Only the household owner can give a member access."
                !MemberServerAccess.isValidEmail(address) ->
                    "Enter the email address their Plex account uses."
                else -> {
                    // The member's own stored email is excluded, so re-sending to it is not
                    // blocked. The match ignores case.
                    val alreadyLinked =
                        state.extras.entries.firstOrNull { (userId, extras) ->
                            userId != member.userId &&
                                extras.plexInviteEmail?.equals(address, ignoreCase = true) == true
                        }
                    if (alreadyLinked != null) {
                        val otherName =
                            household.members.firstOrNull { it.userId == alreadyLinked.key }?.name
                                ?: UNKNOWN_MEMBER
                        MemberServerAccess.linkedToAnotherMember(otherName)
                    } else {
                        null
                    }
                }
            }
        if (blocked != null) {
            report(blocked, isError = true)
            return
        }

        // The email form closes as soon as the send starts, so the result appears in the message
        // row instead.
        sending.value = true
        askingPlexEmail.value = false
        // This is set only after inviteFriend returns. A failure after that point is in
        // recordPlexShare, so the user is told the invite went out but was not saved.
        var shared = false
        state.write(
            onError = { error ->
                report(
                    if (shared) MemberServerAccess.sharedButNotRecorded(address)
                    else MemberServerAccess.plexSendFailed(error),
                    isError = true,
                )
            },
            onSuccess = { report(MemberServerAccess.plexSent(address), isError = false) },
        ) {
            // Send first, and only record the email once Plex accepts the invite.
            state.plex.inviteFriend(address)
            // This must stay between the invite and the record call, or the failure message will
            // describe the wrong step.
            shared = true
            state.actions.recordPlexShare(state.model.userId, member.userId, address)
        }
    }

    // Grant the member Jellyfin access.
    fun grantJellyfin() {
        sending.value = true
        state.write(
            onError = { error ->
                report(MemberServerAccess.jellyfinFailed(memberName, error), isError = true)
            },
            onSuccess = { report(MemberServerAccess.jellyfinGranted(memberName), isError = false) },
        ) {
            grantJellyfinAccess(state, member)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            if (access.needsAction) {
                MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.md, colors.iconWarning)
            } else {
                MacGlyph(HubGlyphs.checkmarkCircleFill, MacTokens.IconSize.md, colors.iconSuccess)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(summary, color = colors.ink(), style = MacType.calloutMedium)
                access.secondary?.let {
                    Text(it, color = colors.ink(0.8f), style = MacType.subheadline)
                }
            }
            val actionLabel = access.actionLabel
            // The action is hidden while the email form is open and while Plex is not signed in,
            // where the sign-in note replaces it.
            if (actionLabel != null && !askingPlexEmail.value && !plexSignInMissing) {
                QuietPaneButton(actionLabel, {
                    // An old result is cleared so it does not sit beside the new attempt.
                    message.value = null
                    when {
                        // Already shared, so re-send to the same email.
                        access is MemberServerAccess.PlexShared -> invitePlex(access.email)
                        access.isPlex -> {
                            emailDraft.value = ""
                            askingPlexEmail.value = true
                        }
                        else -> grantJellyfin()
                    }
                }, enabled = !sending.value)
            }
        }

        if (askingPlexEmail.value) {
            Text(PLEX_EMAIL_NOTE, style = MacType.subheadline, color = colors.ink(0.8f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            ) {
                HouseholdTextField(
                    value = emailDraft.value,
                    onValueChange = { emailDraft.value = it },
                    placeholder = "name@example.com",
                    description = "Their Plex email",
                    modifier = Modifier.weight(1f),
                )
                SolidButton(
                    "Send",
                    onClick = { invitePlex(emailDraft.value) },
                    kind = SolidButtonKind.Prominent,
                    size = SolidButtonSize.Small,
                    enabled = !sending.value && emailDraft.value.isNotBlank(),
                )
                SolidButton(
                    "Cancel",
                    onClick = { askingPlexEmail.value = false },
                    size = SolidButtonSize.Small,
                )
            }
        }

        // Plex needs a signed-in session before it can send an invite.
        if (plexSignInMissing && access.actionLabel != null) {
            Text(
                PLEX_SIGN_IN_NOTE,
                style = MacType.subheadline,
                color = colors.ink(0.8f),
            )
        }

        message.value?.let { text ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                if (messageIsError.value) {
                    MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.sm, colors.iconWarning)
                }
                Text(text, style = MacType.subheadline, color = if (messageIsError.value) colors.errorText else colors.iconSuccess)
            }
        }
    }
}

@Composable
fun MemberServerAccessChecklist(
    state: HouseholdPageState,
    household: HouseholdInfo,
    onSelect: (String) -> Unit,
) {
    val colors = Mac.colors
    val isOwner = state.model.isHouseholdOwner
    val pending = MemberServerAccess.membersNeedingAccess(household, isOwner, state.mediaServer, state.extras)
    // Returning here also keeps the first() call below from running on an empty list.
    if (pending.isEmpty()) return
    // The heading's Plex or Jellyfin wording comes from the first pending entry only.
    val plex = pending.first().second.isPlex

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.md, colors.iconWarning)
            Text(
                MemberServerAccess.checklistHeading(pending.size, plex),
                style = MacType.calloutSemibold,
                color = colors.ink(),
            )
        }
        PaneHint("Watch Now needs it.")
        // Only the user ID is used here. Each row selects that member through onSelect.
        for ((userId, _) in pending) {
            val name = household.members.firstOrNull { it.userId == userId }?.name ?: UNKNOWN_MEMBER
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, style = MacType.callout, color = colors.ink())
                Spacer(Modifier.weight(1f))
                QuietPaneButton("Show", onClick = { onSelect(userId) })
            }
        }
    }
}

/** Gives [member] a Jellyfin user on the household's server; the owner is the page model's user. */
private suspend fun grantJellyfinAccess(state: HouseholdPageState, member: Member) {
    state.actions.grantJellyfinAccess(state.model.userId, member.userId)
}

/** Shows the outcome of a send in the section's message row and re-enables its buttons. */
internal fun report(
    messageDelegate: MutableState<String?>,
    failedDelegate: MutableState<Boolean>,
    workingDelegate: MutableState<Boolean>,
    text: String,
    failed: Boolean,
) {
    messageDelegate.value = text
    failedDelegate.value = failed
    workingDelegate.value = false
}
