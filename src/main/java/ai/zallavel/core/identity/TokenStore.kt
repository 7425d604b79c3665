package ai.zallavel.core.identity

/**
 * The server session token of this install, sealed at rest, with the time
 * it expires.
 */
class TokenStore(
    private val store: KeyValueStore,
    private val sealer: SecretSealer,
) {

    /** A session token and its expiry in epoch milliseconds. */
    data class Token(val value: String, val expiresAt: Long)

    /** The stored token; null when none is stored or it no longer opens. */
    fun read(): Token? {
        val value = store.getString(KEY_TOKEN, null)?.let(sealer::open) ?: return null
        return Token(value, store.getLong(KEY_EXPIRES_AT, 0L))
    }

    fun write(token: Token): Boolean =
        store.edit()
            .putString(KEY_TOKEN, sealer.seal(token.value))
            .putLong(KEY_EXPIRES_AT, token.expiresAt)
            .commit()

    fun clear(): Boolean = store.edit().remove(KEY_TOKEN).remove(KEY_EXPIRES_AT).commit()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_EXPIRES_AT = "expiresAt"
    }
}
