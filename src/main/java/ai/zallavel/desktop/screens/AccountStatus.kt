package ai.zallavel.desktop.screens

/**
 * What the account screen shows is going on with sign-in.
 */
sealed interface AccountStatus {
    /**
     * The resting state: nothing is in flight and there is no failure to show.
     */
    data object Idle : AccountStatus

    /** Sign-in is getting ready and nothing has opened yet. */
    data object Preparing : AccountStatus

    /** A sign-in or sign-out is in flight. */
    data object Working : AccountStatus

    /** Failed, with the message to show. */
    data class Failed(val message: String) : AccountStatus
}
