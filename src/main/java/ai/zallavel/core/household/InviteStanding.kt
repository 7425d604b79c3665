package ai.zallavel.core.household

/** What became of the invite an account joined a household with. */
enum class InviteStanding {
    /** The owner removed the account, or took the invite back. */
    REMOVED,

    /** The account left the household itself. */
    LEFT,

    /** The membership the invite gave still stands. */
    STANDS,
    ;

    companion object {
        /** The standing for the server's invite [status]; null for a status it doesn't know. */
        fun of(status: String): InviteStanding? = when (status.lowercase()) {
            "removed", "revoked" -> REMOVED
            "left" -> LEFT
            "accepted", "pending" -> STANDS
            else -> null
        }
    }
}
