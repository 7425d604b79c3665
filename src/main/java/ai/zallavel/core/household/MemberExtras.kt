package ai.zallavel.core.household

/** What the household's member profiles add to a roster entry. */
data class MemberExtras(
    /** The icon name the member picked, or null for the default. */
    val icon: String?,
    /** The email their Plex library share went to, once recorded. */
    val plexInviteEmail: String?,
)
