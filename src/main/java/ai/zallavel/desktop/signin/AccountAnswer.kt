package ai.zallavel.desktop.signin

/**
 * What asking the edge for the account said:
 *  - [Done] is the server answering with a value.
 *  - [Refused] is the server answering with a refusal.
 *  - [Offline] is the question going unanswered.
 */
sealed interface AccountAnswer<out T> {
    /** The host answered with a value. */
    data class Done<T>(val value: T) : AccountAnswer<T>

    /** The host refused. [message] is the wording to show. */
    data class Refused(val message: String) : AccountAnswer<Nothing>

    /** Nothing answered. */
    data object Offline : AccountAnswer<Nothing>
}
