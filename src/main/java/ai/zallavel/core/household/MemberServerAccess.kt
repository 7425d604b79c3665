package ai.zallavel.core.household

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.HouseholdInfo

/**
 * Whether a member can watch from the household's media server, and the one action that gives
 * them access: a Plex library share by email, or a Jellyfin user.
 */
sealed class MemberServerAccess {
    /** The status line, or null when there is nothing to show. */
    abstract val summary: String?
    open val secondary: String? get() = null
    /** The action's button label, or null when there is none. */
    abstract val actionLabel: String?
    /** True while the member can't watch yet. */
    abstract val needsAction: Boolean
    abstract val isPlex: Boolean

    /** Plex is the server and the member's library share went to [email]. */
    data class PlexShared(val email: String) : MemberServerAccess() {
        override val summary get() = "Has your Plex library"
        override val secondary get() = "Shared with $email"
        override val actionLabel get() = "Send Again"
        override val needsAction get() = false
        override val isPlex get() = true
    }

    /** Plex is the server and no share is recorded for the member. */
    data object PlexNotShared : MemberServerAccess() {
        override val summary get() = "No Plex access yet"
        override val secondary get() = "Share your library with their Plex account."
        override val actionLabel get() = "Invite on Plex"
        override val needsAction get() = true
        override val isPlex get() = true
    }

    /** Jellyfin is the server: access is a Jellyfin user, which the action gives. */
    data object Jellyfin : MemberServerAccess() {
        override val summary get() = "Watches through a Jellyfin user"
        override val actionLabel get() = "Grant Jellyfin User"
        override val needsAction get() = false
        override val isPlex get() = false
    }

    /** No media server is set up for the household. */
    data object NoServer : MemberServerAccess() {
        override val summary: String? get() = null
        override val actionLabel: String? get() = null
        override val needsAction get() = false
        override val isPlex get() = false
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /** The access of a member with [extras] on [server]. */
        fun of(server: ActiveMediaServer, extras: MemberExtras?): MemberServerAccess = when (server) {
            is ActiveMediaServer.Jellyfin -> Jellyfin
            is ActiveMediaServer.Plex ->
                extras?.plexInviteEmail?.takeIf { it.isNotBlank() }?.let(::PlexShared) ?: PlexNotShared
            else -> NoServer
        }

        fun isValidEmail(email: String): Boolean = EMAIL.matches(email)

        fun linkedToAnotherMember(name: String): String = "That email is already linked to $name."

        fun sharedButNotRecorded(email: String): String =
            "Plex shared your library with $email, but the share couldn't be saved. Send it again to save it."

        fun plexSendFailed(error: String): String = "Couldn't send the Plex invite: $error"

        fun plexSent(email: String): String = "Plex invite sent to $email."

        fun jellyfinFailed(name: String, error: String): String = "Couldn't give $name a Jellyfin user: $error"

        fun jellyfinGranted(name: String): String = "$name has a Jellyfin user now."

        /**
         * The members (by user id) the owner still has to give access, in roster order. Only the
         * owner can give access, so anyone else gets an empty list; the owner and this account's
         * own devices ("device-" ids) are never listed.
         */
        fun membersNeedingAccess(
            household: HouseholdInfo,
            isOwner: Boolean,
            server: ActiveMediaServer,
            extras: Map<String, MemberExtras>,
        ): List<Pair<String, MemberServerAccess>> {
            if (!isOwner) return emptyList()
            return household.otherMembers
                .filter { !it.isOwner && !it.userId.startsWith("device-") }
                .map { it.userId to of(server, extras[it.userId]) }
                .filter { it.second.needsAction }
        }

        /** "2 members need Plex access". */
        fun checklistHeading(count: Int, plex: Boolean): String {
            val who = if (count == 1) "1 member needs" else "$count members need"
            return if (plex) "$who Plex access" else "$who a Jellyfin user"
        }
    }
}
