package ai.zallavel.core.identity

import java.util.UUID

/**
 * What this client tells the server about itself: a client id made once and
 * kept in [store], the app version and the platform word.
 */
class ClientInfo(
    val identity: InstallIdentity,
    private val store: KeyValueStore,
    val appVersion: String,
    val platform: String,
) {

    val clientId: String by lazy {
        store.getString(KEY_CLIENT_ID, null) ?: UUID.randomUUID().toString().also {
            store.edit().putString(KEY_CLIENT_ID, it).commit()
        }
    }

    /** This install's device id, the same as [clientId]. */
    val deviceId: String get() = clientId

    private companion object {
        const val KEY_CLIENT_ID = "clientId"
    }
}
