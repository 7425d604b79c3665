package ai.zallavel.core.secure

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.identity.SecretSealer

/**
 * A [SecureStore] kept in a [KeyValueStore], each value sealed by [sealer].
 * A value that no longer opens (sealed by another account or machine)
 * reads as absent.
 */
class SealedSecureStore(
    private val store: KeyValueStore,
    private val sealer: SecretSealer,
) : SecureStore {

    override fun get(key: String): String? = store.getString(key, null)?.let(sealer::open)

    override fun set(key: String, value: String) {
        check(store.edit().putString(key, sealer.seal(value)).commit()) { "Could not store the secret $key" }
    }

    override fun remove(key: String) {
        store.edit().remove(key).commit()
    }
}
