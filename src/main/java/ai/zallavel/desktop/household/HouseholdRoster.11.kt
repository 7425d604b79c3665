package ai.zallavel.desktop.household

import ai.zallavel.core.household.AgeRatings
import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.RequestLimits
import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.household.allows
import ai.zallavel.core.net.Member
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.theme.HouseholdGlyphs
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// The lambda bodies and small composables behind the owner and member panes.
// Members used here and declared elsewhere in this file:
//
// @Composable fun ValueText(text: String)
// fun itemsPhrase(count: Int): String
// private fun itemsValue(count: Int): String
// private fun memberPaneStanding(standingDelegate: State<HouseholdStanding>): HouseholdStanding

@Composable
private fun OwnerRowBadge(isMe: Boolean, member: Member) {
    // The You chip needs both the viewer's own row and a non-blank name, while the Owner chip
    // always shows.
    if (isMe && !member.name.isNullOrBlank()) HouseholdChip(ChipKind.You)
    HouseholdChip(ChipKind.Owner, HouseholdGlyphs.crown)
}

@Composable
private fun RowScope.OwnerRowValue(pane: PaneContext, member: Member) {
    ValueText(itemsValue(pane.items(member)))
}

@Composable
private fun RowScope.OwnerSummaryRow(householdItems: Int, people: Int) {
    // An empty household shows "None yet" instead of a zero count with a people total.
    ValueText(
        if (householdItems == 0)
            "None yet"
        else
            "${itemsPhrase(householdItems)} from $people people",
    )
}

private fun HouseholdCapability(standingDelegate: State<HouseholdStanding>, cap: TierCapability): Boolean =
    memberPaneStanding(standingDelegate).allows(cap)

@Composable
private fun HouseholdAccountBadge(isSameAccount: Boolean) {
    if (isSameAccount) HouseholdChip(ChipKind.SameAccount)
}

/**
 * Max-age picker. -1 stands for "no limit" and is stored as `null`.
 */
@Composable
private fun RowScope.MemberMaxAgeControl(member: Member, state: HouseholdPageState) {
    // Null maps to -1 so "no limit" has a selectable value, and choosing -1 writes null back, so
    // -1 itself is never stored.
    OrgoOptionPicker(
        options = AgeRatings.memberOptions,
        selectedValue = member.maxAge ?: -1,
        onSelected = { value -> state.setMaxAge(member, value.takeIf { it != -1 }) },
    )
}

/**
 * Request-limit picker, offering the options for the member's current limit.
 * -1 stands for "unlimited" and is stored as `null`.
 */
@Composable
private fun RowScope.MemberRequestLimitControl(member: Member, state: HouseholdPageState) {
    val options = RequestLimits.options(member.requestLimit)
    // As with max age, -1 and null convert in both directions.
    OrgoOptionPicker(
        options = options,
        selectedValue = member.requestLimit ?: -1,
        onSelected = { value -> state.setRequestLimit(member, value.takeIf { it != -1 }) },
    )
}

@Composable
private fun RowScope.MemberRowValue(pane: PaneContext, member: Member) {
    ValueText(itemsValue(pane.items(member)))
}

/** Reports a failed row action under its title. */
private fun reportRowActionFailure(state: HouseholdPageState, title: String, message: String) {
    // Each failure replaces the previous message, for example "Remove Member failed: <message>".
    state.rowActionError = "$title failed: $message"
}

@Composable
private fun TransferOwnershipAction(pane: PaneContext, member: Member) {
    // This only opens a confirmation keyed by user id. Nothing changes until it is confirmed.
    QuietPaneButton("Transfer Ownership", { pane.ask(RowConfirmation.Transfer(member.userId)) })
}

@Composable
private fun RemoveMemberAction(pane: PaneContext, member: Member) {
    QuietPaneButton("Remove Member", { pane.ask(RowConfirmation.Remove(member.userId)) }, destructive = true)
}
