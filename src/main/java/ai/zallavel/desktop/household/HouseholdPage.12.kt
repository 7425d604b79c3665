package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.desktop.requests.HelpTooltip
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Must be called inside a Column. planlessSeats switches layouts: the header, Add user button and
 * capacity meter appear only when it is false.
 */
@Composable
private fun ColumnScope.MembersAndInvitesCardContent(
    planlessSeats: Boolean,
    state: HouseholdPageState,
    household: HouseholdInfo,
    selection: HouseholdSelection,
    current: HouseholdStanding,
    total: Int,
    openPlans: () -> Unit,
    addMember: () -> Unit,
    used: Int,
    pending: Int,
    atCapacity: Boolean,
    colors: MacPalette,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        if (!planlessSeats) MembersHeader()
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            if (planlessSeats) {
                // Without a plan the row only names the seats on hand and links to the plans.
                PlanlessSeatsRow(seatSummary = current.seatSummary, onOpenPlans = openPlans)
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Seat summary, with any purchased extra seats noted beside it.
                    Text(
                        current.seatSummary,
                        color = colors.ink(0.80f),
                        style = MacType.callout,
                    )
                    // Kept hidden at zero so "(0 added)" never appears.
                    if (current.purchasedMemberSeats > 0)
                        Text(
                            "(${current.purchasedMemberSeats} added)",
                            color = colors.ink(0.80f),
                            style = MacType.subheadline,
                        )
                    // The weighted spacer pushes the help tooltip and button to the trailing edge.
                    Spacer(Modifier.weight(1f))
                    // Only the tooltip text depends on atCapacity; the button stays enabled either
                    // way.
                    HelpTooltip(
                        if (atCapacity)
                            "Every user spot is taken: add users below"
                        else "Invite someone to your household",
                    ) {
                        Button(onClick = addMember) { Text("Add user") }
                    }
                }
                // Pending invites count toward the meter alongside used seats, measured against
                // total.
                CapacityMeter(used, pending, total, atCapacity)
            }
            // Seat packs are offered only when the tier includes invites and purchases are allowed.
            if (
                current.includes(TierCapability.HouseholdInvites)
                    && current.entitlement.purchaseUiAllowed
            ) SeatPacksBlock(state, total, used + pending)
        }
        // remember keyed on selection keeps the same lambda across recompositions, so the
        // checklist is not handed a new callback on every pass; it is rebuilt only when selection
        // changes.
        val onShelfAction = remember(selection) { { memberId: String -> selection.select(memberId) } }
        MemberServerAccessChecklist(
            state = state,
            household = household,
            onShelfAction = onShelfAction,
        )
        RosterInspector(
            state = state,
            household = household,
            canCreateInvite = current.canCreateInvite,
            total = total,
            selection = selection,
            openPlans = openPlans,
            addMember = addMember,
        )
    }
}
