package ai.zallavel.desktop.integrations

/**
 * The state of the stored API key for a server, as one value.
 *
 * Only [Stored] carries the key string.
 */
sealed interface ArrStoredKey {
    /** Still reading from the store. */
    data object Reading : ArrStoredKey

    /** Nothing saved. */
    data object Missing : ArrStoredKey

    /** Saved; carries the [key]. */
    data class Stored(val key: String) : ArrStoredKey

    /** No connection to look a key up for. */
    data object NoConnection : ArrStoredKey

    /** Whether a key is saved. */
    val isSaved: Boolean
        get() = this is Stored
}
