package ai.zallavel.desktop.household

/** What the detail pane is showing: a member or a pending invite. */
internal sealed class RosterSelection {
    /**
     * Matched by user id against the roster's members.
     */
    data class Member(val userId: String) : RosterSelection()

    /**
     * Matched by id against pending invites.
     */
    data class Invite(val id: String) : RosterSelection()
}
