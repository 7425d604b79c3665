package ai.zallavel.core.secure

/**
 * Keychain-like storage for secrets, keyed by account name within one
 * service.
 */
interface SecureStore {

    fun get(key: String): String?

    fun set(key: String, value: String)

    fun remove(key: String)
}
