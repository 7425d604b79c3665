package ai.zallavel.core.secure

/**
 * API keys of the connected services (Radarr, Sonarr, Prowlarr, ...),
 * one per connection id, kept in a [SecureStore].
 */
class ApiKeyStore(private val secure: SecureStore) {

    fun get(id: String): String? = secure.get(KEY_PREFIX + id)

    fun set(id: String, apiKey: String) = secure.set(KEY_PREFIX + id, apiKey)

    fun remove(id: String) = secure.remove(KEY_PREFIX + id)

    private companion object {
        const val KEY_PREFIX = "apikey."
    }
}
