package ai.zallavel.desktop.household

/**
 * Pending inline confirmation for a row action: transferring to or removing a
 * member, or revoking an invite.
 */
internal sealed class RowConfirmation {
    /**
     * Each variant holds only the id of the member or invite it targets.
     */
    data class Transfer(val userId: String) : RowConfirmation()
    data class Remove(val userId: String) : RowConfirmation()
    data class Revoke(val inviteId: String) : RowConfirmation()
}
