package ai.zallavel.core.identity

import java.util.UUID

/**
 * Who this install acts as: the signed-in account, or else an anonymous
 * install id made once and kept in [store].
 */
class InstallIdentity(private val store: KeyValueStore) {

    /** This install's anonymous id, made on first use. */
    val installId: String by lazy {
        store.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
            store.edit().putString(KEY_INSTALL_ID, it).commit()
        }
    }

    /** The signed-in account's id; null while anonymous. Kept across launches. */
    var accountId: String?
        get() = store.getString(KEY_ACCOUNT_ID, null)
        set(value) {
            store.edit().putString(KEY_ACCOUNT_ID, value).commit()
        }

    /** The id requests and per-user data go under. */
    val currentUserId: String get() = accountId ?: installId

    private companion object {
        const val KEY_INSTALL_ID = "installId"
        const val KEY_ACCOUNT_ID = "accountId"
    }
}
