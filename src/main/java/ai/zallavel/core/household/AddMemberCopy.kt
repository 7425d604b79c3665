package ai.zallavel.core.household

/** The words of adding a member: the invite link, what gets shared, and why an invite can't be made. */
object AddMemberCopy {
    /** Where an invite code is opened. */
    private const val JOIN_BASE = "https://vendor.example/join/"

    fun inviteLink(code: String): String = JOIN_BASE + code

    /** The message the Share button copies: the code and its link. */
    fun shareMessage(code: String): String =
        "Join my ZallaVel household. Open ZallaVel and enter the invite code $code, or open ${inviteLink(code)}"

    /** The line under the code on the Done step. */
    fun shareLine(name: String): String = "Send this to $name. The code works once."

    /**
     * Why an invite can't be created on this standing, or null when it can. An unknown standing
     * is left to the server.
     */
    fun inviteRefusal(standing: HouseholdStanding?): String? = when {
        standing == null -> null
        !standing.isHouseholdOwner -> "Only the household owner can add members."
        !standing.canCreateInvite -> "Inviting members comes with the ${TierCapability.HouseholdInvites.lowestTier.planPhrase}."
        standing.openMemberSeats == 0 -> "Every user spot is taken. Add more users to invite someone."
        else -> null
    }

    fun inviteFailed(message: String): String = "Couldn't create the invite: $message"

    fun plexInviteSent(email: String): String = "Plex invite sent to $email."
}
