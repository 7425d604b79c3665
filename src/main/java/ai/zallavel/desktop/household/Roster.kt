package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.PendingInvite

/**
 * Who is in the household, and what the people in it are called. Ownership is decided here only, so
 * callers read these fields rather than re-asking who is an owner.
 */
internal class Roster(household: HouseholdInfo, viewerIsOwner: Boolean) {
    /** The viewer's own user id. */
    val selfId = household.userId

    val all = household.members
    val pending = household.liveInvites

    /** A row is an owner's when the server says so, or when it is the viewer's own row and the viewer owns. */
    private val isOwnerRow = { member: Member ->
        member.isOwner || (member.userId == selfId && viewerIsOwner)
    }

    /**
     * Every member lands in exactly one of owners and others.
     */
    val owners = all.filter(isOwnerRow)
    val others = all.filterNot(isOwnerRow)

    /** Only owners, with no other members and no pending invites. */
    val isOwnerAlone = others.isEmpty() && pending.isEmpty() && owners.isNotEmpty()

    /**
     * Uses the same rule as the owners/others split, so the answers agree.
     */
    fun isOwner(member: Member) = isOwnerRow(member)

    /**
     * What to call a person. The server's name is taken trimmed when there is one; otherwise the viewer is
     * "You" and anyone else a generic label.
     */
    fun name(member: Member): String =
        member.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (member.userId == selfId) "You" else "Household member"

    /**
     * Keep a selection that still points at a member or invite; otherwise fall back to the first member,
     * then the first invite.
     */
    fun effective(selection: RosterSelection?): RosterSelection? =
        when (selection) {
            is RosterSelection.Member -> selection.takeIf { target -> all.any { it.userId == target.userId } }
            is RosterSelection.Invite -> selection.takeIf { target -> pending.any { it.id == target.id } }
            // An unknown or absent selection falls back to the first member, then the first
            // invite. It is null when both lists are empty.
            null -> null
        } ?: all.firstOrNull()?.let { RosterSelection.Member(it.userId) }
            ?: pending.firstOrNull()?.let { RosterSelection.Invite(it.id) }
}
