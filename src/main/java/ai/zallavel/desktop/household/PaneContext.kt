package ai.zallavel.desktop.household

import ai.zallavel.core.household.MemberExtras
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member

/** Everything a member/invite pane needs that isn't the member itself. */
internal class PaneContext(
    val state: HouseholdPageState,
    val household: HouseholdInfo,
    val roster: Roster,
    val canCreateInvite: Boolean,
    val totalSeats: Int,
    val confirmation: RowConfirmation?,
    val nameTaken: String?,
    val ask: (RowConfirmation) -> Unit,
    val cancel: () -> Unit,
    val setNameTaken: (String?) -> Unit,
    val openPlans: () -> Unit,
    val addMember: () -> Unit,
) {
    /**
     * A member with no entry in itemCounts counts as zero items, never null.
     */
    fun items(member: Member): Int = state.itemCounts[member.userId] ?: 0
    /**
     * Null when the member has no extras entry or that entry has no icon.
     */
    fun icon(member: Member): String? = state.extras[member.userId]?.icon
}
