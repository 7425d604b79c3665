package ai.zallavel.core.household

/** Shares the owner's Plex library with a member by email, and takes the share back. */
interface PlexInviter {
    /** True when a Plex session is signed in, so invites can be sent. */
    val canInvite: Boolean

    /** Sends a Plex friend invite that shares the library with [email]. Throws on failure. */
    suspend fun inviteFriend(email: String)

    /** Removes the library share of [email]. True when a share was removed. */
    suspend fun revokeLibraryShare(email: String): Boolean
}
