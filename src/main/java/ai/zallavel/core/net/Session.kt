package ai.zallavel.core.net

/** Who this install is to the server right now. */
data class Session(
    /** An account is signed in (not just the anonymous install). */
    val signedIn: Boolean,
    val accountEmail: String?,
    /** The id requests go under: the account id, else the install id. */
    val userId: String?,
    /** Server-side migrations still to run before sign-in may go ahead. */
    val pendingMigrations: Int,
)
