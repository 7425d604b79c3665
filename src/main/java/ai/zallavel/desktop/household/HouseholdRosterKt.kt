package ai.zallavel.desktop.household

import ai.zallavel.core.net.PendingInvite
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

@Composable
private fun InvitePane(
    pane: PaneContext,
    invite: PendingInvite,
) {
    // Keyed on the invite code, so switching to another invite starts with both flags cleared.
    val copied = remember(invite.code) { mutableStateOf(false) }
    val shared = remember(invite.code) { mutableStateOf(false) }

    // Clear the copied/shared feedback two seconds after either is set.
    LaunchedEffect(copied.value, shared.value) {
        // Clearing the flags relaunches this effect with both false, and this check ends it there.
        // Setting the other flag during the wait restarts the two-second delay.
        if (copied.value || shared.value) {
            delay(2_000)
            copied.value = false
            shared.value = false
        }
    }

    Column {
        PaneHeader(
            pane = pane,
            glyphName = "envelope",
            isMe = false,
            name = invite.name,
            editable = false,
            chips = {},
        )

        PaneRow(label = "Invite code") {
            invitePaneCodeRow(invite = invite, scope = this)
        }

        PaneRow(label = "Slot") {}

        PaneDivider()

        PaneHint("Revoking frees that spot immediately. The link stops working for anyone who still has it.")

        // While a revoke of this invite awaits confirmation, the confirm strip takes the footer's
        // place.
        if (pane.confirmation == RowConfirmation.Revoke(invite.id)) {
            val title = "Revoke ${invite.name}"
            val sentence = "Remove ${invite.name} from your household? They won't be able to add new items."
            // The same lambda is kept across recompositions until the invite, pane or title
            // changes.
            val perform = remember(invite, pane, title) {
                {
                    pane.state.revokeInvite(invite.id) { message ->
                        invitePaneRevokeResult(pane, title, message)
                    }
                }
            }
            ConfirmStrip(pane = pane, sentence = sentence, title = title, perform = perform)
        } else {
            PaneFooter { invitePaneFooter(invite, copied, shared, pane) }
        }
    }
}
