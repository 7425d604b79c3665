package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

@Composable
fun RosterInspector(
    state: HouseholdPageState,
    household: HouseholdInfo,
    canCreateInvite: Boolean,
    totalSeats: Int,
    selection: HouseholdSelection,
    openPlans: () -> Unit,
    addMember: () -> Unit,
) {
    val colors = Mac.colors
    // Roster is built again on every recomposition and is not remembered, so it always reflects
    // the current household and ownership.
    val roster = Roster(household, state.model.isHouseholdOwner)
    // The pane and the reset effect follow this value, not the raw selection, so both always agree
    // on which row is shown.
    val effective = roster.effective(selection.selection)
    var confirmation by remember { mutableStateOf<RowConfirmation?>(null) }
    var nameTaken by remember { mutableStateOf<String?>(null) }

    // Any move to a different row drops the pending confirmation, the row error and the name-taken note.
    LaunchedEffect(effective) {
        confirmation = null
        state.setRowActionError(null)
        nameTaken = null
    }

    // Both arm and dismiss clear the row error, so an error from an earlier action never stays
    // beside a new or cancelled confirmation.
    val pane = PaneContext(
        state = state,
        household = household,
        roster = roster,
        canCreateInvite = canCreateInvite,
        totalSeats = totalSeats,
        confirmation = confirmation,
        nameTaken = nameTaken,
        arm = {
            state.setRowActionError(null)
            confirmation = it
        },
        dismiss = {
            state.setRowActionError(null)
            confirmation = null
        },
        setNameTaken = { nameTaken = it },
        onOpenPlans = openPlans,
        onAddMember = addMember,
    )

    val stroke = MacTokens.Border.base
    val column = HouseholdTokens.rosterColumn
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (roster.isOwnerAlone) Modifier else Modifier.heightIn(min = HouseholdTokens.field))
            .drawBehind {
                // A hairline divides the roster column from the pane.
                if (!roster.isOwnerAlone) {
                    // The divider sits at the roster column width, measured from the row's start.
                    val x = column.toPx()
                    drawLine(colors.separator, Offset(x, 0f), Offset(x, size.height), stroke.toPx())
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // An owner alone has no roster column, only the pane.
        if (!roster.isOwnerAlone) {
            RosterColumn(
                state = state,
                roster = roster,
                effective = effective,
                onSelect = { selection.selection = it },
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(
                    // An owner alone gets a bare column with no side or bottom padding.
                    start = if (roster.isOwnerAlone) 0.dp else MacTokens.Spacing.base,
                    top = MacTokens.Spacing.mdPlus,
                    end = if (roster.isOwnerAlone) 0.dp else MacTokens.Spacing.base,
                    bottom = if (roster.isOwnerAlone) 0.dp else MacTokens.Spacing.mdPlus,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The empty check comes first, so an empty roster shows the empty state whatever the
            // selection holds.
            when {
                // With no members and no pending invites the pane shows the empty state.
                roster.all.isEmpty() && roster.pending.isEmpty() -> MembersEmptyState(pane)
                effective is RosterSelection.Invite -> {
                    // When the selected invite is no longer among the pending ones, nothing is
                    // drawn in the pane rather than failing.
                    val invite = roster.pending.firstOrNull { it.id == effective.id }
                    if (invite != null) InvitePane(pane, invite)
                }
                effective is RosterSelection.Member -> {
                    // The selected member may have left the household; a missing match leaves the
                    // pane blank.
                    val member = roster.all.firstOrNull { it.userId == effective.userId }
                    if (member != null) {
                        if (roster.isOwner(member)) OwnerPane(pane, member) else MemberPane(pane, member)
                    }
                }
            }
        }
    }
}

private const val HouseholdIconsEnvelope = "envelope"
