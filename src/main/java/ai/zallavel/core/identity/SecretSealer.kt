package ai.zallavel.core.identity

/**
 * Seals secrets (tokens, API keys) so they are never stored in the clear.
 */
interface SecretSealer {

    /** Returns a sealed, printable form of [plaintext]. */
    fun seal(plaintext: String): String

    /** Reopens a value from [seal]; null when it cannot be opened here. */
    fun open(packed: String): String?
}
